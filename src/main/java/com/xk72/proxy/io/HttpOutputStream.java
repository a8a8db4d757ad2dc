package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes HTTP headers and body bytes.
 */
public class HttpOutputStream extends FilterOutputStream {

    public HttpOutputStream(OutputStream out) {
        super(out);
    }

    /** Writes the header with its closing empty line; returns its size in bytes. */
    public int writeHeader(HttpFields header) throws IOException {
        byte[] bytes = header.toString().getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes);
        return bytes.length;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
