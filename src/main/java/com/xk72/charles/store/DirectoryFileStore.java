package com.xk72.charles.store;

import com.xk72.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/** A FileStore in one folder; the alias is the stored file's name. */
public class DirectoryFileStore implements FileStore {
    private final File directory;

    public DirectoryFileStore(File directory) {
        this.directory = directory;
    }

    @Override
    public String addFile(File file) throws IOException {
        // Checked before copying, so the failure names the directory.
        if (!IOUtils.canWrite(directory)) {
            throw new IOException("无法写入目录: " + directory);
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A random name that keeps the extension: "root.pem" becomes "<uuid>.pem". Because of dot
        // > 0, ".pem" and "pem" get none.
        String alias = UUID.randomUUID() + (dot > 0 ? name.substring(dot) : "");
        IOUtils.copy(file, new File(directory, alias));
        return alias;
    }

    @Override
    public File getFile(String alias) {
        File file = resolve(alias);
        // Null also when the alias names a directory.
        return file != null && file.isFile() ? file : null;
    }

    @Override
    public void removeFile(String alias) {
        File file = resolve(alias);
        if (file != null) {
            // The result of delete is ignored, so an unknown alias is a no-op.
            file.delete();
        }
    }

    @Override
    public String[] getAliases() {
        String[] names = directory.list();
        // list gives null when the folder is missing or unreadable.
        return names != null ? names : new String[0];
    }

    /** Aliases are plain names; anything with a path separator is refused. */
    private File resolve(String alias) {
        // A leading dot is also refused, which keeps out ".." and hidden files.
        if (alias == null || alias.isEmpty() || alias.contains("/") || alias.contains("\\") || alias.startsWith(".")) {
            return null;
        }
        return new File(directory, alias);
    }
}
