package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;

/** A file format a session can be saved in. */
public abstract class AbstractExportFormat {

    public abstract String getExtension();

    public abstract String getDescription();

    /** The name shown to the user. */
    public String getFormatName() {
        return getDescription();
    }

    /** Writes the session to the file. An IOException is thrown undeclared. */
    public abstract void exportSession(Session session, File file);
}
