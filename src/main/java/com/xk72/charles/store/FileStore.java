package com.xk72.charles.store;

import java.io.File;
import java.io.IOException;

/** Copies of user files (certificates, for instance) kept by alias. */
public interface FileStore {
    /** Stores a copy of the file and returns its new alias. */
    String addFile(File file) throws IOException;

    /** The stored copy, or null if there is none. */
    File getFile(String alias);

    /**
     * An unknown alias is ignored by DirectoryFileStore.
     */
    void removeFile(String alias);

    /**
     * DirectoryFileStore gives an empty array, never null.
     */
    String[] getAliases();
}
