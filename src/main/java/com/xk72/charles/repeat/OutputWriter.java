package com.xk72.charles.repeat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file's content for StreamCopier.writeFile.
 */
public interface OutputWriter {
    void write(OutputStream out) throws IOException;
}
