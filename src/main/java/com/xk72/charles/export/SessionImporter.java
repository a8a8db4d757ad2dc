package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public interface SessionImporter {

    /** Reads the file into the given session, or into a new one when it is null, and returns it. */
    Session importSession(File file, Session session) throws IOException;
}
