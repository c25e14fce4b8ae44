package com.xk72.charles;

import com.xk72.charles.model.Session;

import java.io.File;

/**
 * Told by the file manager when a session is created, imported or opened from a file.
 */
public interface SessionListener {

    void sessionCreated(Session session);

    void sessionOpened(Session session);

    void sessionFileOpened(Session session, File file);
}
