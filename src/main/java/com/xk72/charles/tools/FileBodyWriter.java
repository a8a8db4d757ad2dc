/*
 * Writes body chunks through a buffer into a file that is created or truncated when the writer is
 * made; close flushes the buffer and closes the file.
 */
package com.xk72.charles.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a whole body into a file.
 */
final class FileBodyWriter implements BodyWriter {

    private final OutputStream out;

    FileBodyWriter(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public void write(byte[] bytes, int length) throws IOException {
        out.write(bytes, 0, length);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
