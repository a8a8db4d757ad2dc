/*
 * Turns the file-based session export into a stream write. exportSession opens a buffered file
 * stream and passes it through writeSession to export, which subclasses implement for any
 * TransactionSource.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.TransactionSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** An export format that writes a stream: the whole session, or any set of transactions. */
public abstract class AbstractExporter extends AbstractExportFormat {

    @Override
    public void exportSession(Session session, File file) {
        // try-with-resources closes the stream, and with it flushes the buffer, whether writing
        // succeeds or fails.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            writeSession(session, out);
        } catch (IOException e) {
            // Writing throw before the call tells Java the method ends here; rethrow itself always
            // throws.
            throw AbstractExporter.<RuntimeException>rethrow(e);
        }
    }

    public void writeSession(Session session, OutputStream stream) {
        export(session, stream);
    }

    public abstract void export(TransactionSource source, OutputStream stream);

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T rethrow(Throwable t) throws T {
        // The generic cast lets a checked exception leave methods that do not declare it. The cast
        // is erased at run time, so the original IOException is thrown unchanged.
        throw (T) t;
    }
}
