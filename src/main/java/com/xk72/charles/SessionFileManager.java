package com.xk72.charles;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Opens, imports and saves session files; listeners hear of each session it creates or loads.
 */
public interface SessionFileManager {

    void addListener(SessionListener listener);

    void removeListener(SessionListener listener);

    Session createSession();

    Collection<Session> importSessions(List<File> files) throws IOException;

    Session importSession(File file) throws IOException;

    /** Returns false when the file's extension names no export format. */
    boolean exportSession(Session session, File file) throws IOException;
}
