package com.renleto.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

/**
 * Reads one session file format. Transactions are added to the given session, or to a new one
 * when it is null; the session is returned.
 */
public interface SessionImporter {

    Session importSession(File file, Session session) throws IOException;
}
