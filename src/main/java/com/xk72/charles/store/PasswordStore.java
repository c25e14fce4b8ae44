package com.xk72.charles.store;

/** Saved passwords by key (a file path, for instance). read gives null when none is saved. */
public interface PasswordStore {
    char[] read(String key) throws CharlesPasswordStoreException;

    /**
     * A null password removes the saved one; the caller keeps its own array.
     */
    void write(String key, char[] password) throws CharlesPasswordStoreException;
}
