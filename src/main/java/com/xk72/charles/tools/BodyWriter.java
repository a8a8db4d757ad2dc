package com.xk72.charles.tools;

import java.io.IOException;

/**
 * Receives a response body chunk by chunk for the mirror.
 */
interface BodyWriter {

    void write(byte[] bytes, int length) throws IOException;

    void close() throws IOException;
}
