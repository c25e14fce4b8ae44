package com.xk72.charles;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Opens, imports and exports session files; the format is chosen by the file's extension.
 */
public interface SessionFileManager {

    Session createSession();

    /** Opens one file into a session and tells the listeners; null if the file yields none. */
    Session importFile(File file) throws IOException;

    Collection<Session> importFiles(List<File> files) throws IOException;

    /** False when no exporter matches the file's extension. */
    boolean exportSession(Session session, File file) throws IOException;

    void addSessionListener(SessionListener listener);

    void removeSessionListener(SessionListener listener);
}
