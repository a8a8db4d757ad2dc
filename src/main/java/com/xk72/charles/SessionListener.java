/*
 * Callbacks for sessions a session file manager creates, imports, or opens; an opened session also
 * comes with the file it was read from.
 */
package com.xk72.charles;

import com.xk72.charles.model.Session;

import java.io.File;

public interface SessionListener {

    void sessionCreated(Session session);

    void sessionImported(Session session);

    void sessionOpened(Session session, File file);
}
