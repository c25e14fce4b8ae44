package com.xk72.charles.store;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Passwords remembered for this run only, by file path; nothing is written to disk. */
public class FilePasswordStore implements PasswordStore {
    private final Map<String, char[]> passwords = new HashMap<>();

    @Override
    public synchronized char[] read(String key) throws CharlesPasswordStoreException {
        char[] password = passwords.get(key);
        // A copy, so callers can clear theirs without touching the stored one.
        return password == null ? null : password.clone();
    }

    @Override
    public synchronized void write(String key, char[] password) throws CharlesPasswordStoreException {
        // Null removes the entry; otherwise a copy is kept. The replaced array is zeroed, and the
        // caller's array is never held.
        char[] old = password == null ? passwords.remove(key) : passwords.put(key, password.clone());
        if (old != null) {
            Arrays.fill(old, '\0');
        }
    }
}
