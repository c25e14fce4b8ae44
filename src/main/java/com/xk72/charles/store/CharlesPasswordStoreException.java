package com.xk72.charles.store;

/**
 * A PasswordStore that cannot open, read or save; the cause holds the underlying error.
 */
public class CharlesPasswordStoreException extends Exception {
    public CharlesPasswordStoreException(String message) {
        super(message);
    }

    public CharlesPasswordStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
