package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads HTTP headers and lines. It never reads ahead of what it returns, so the bytes after a
 * header are left for the body.
 */
public class HttpInputStream extends FilterInputStream {
    private static final int MAX_LINE = 65536;

    private int lastHeaderSize;

    public HttpInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads one line without its CRLF (or LF); null at end of stream before any byte.
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
        int b;
        boolean any = false;
        while ((b = in.read()) != -1) {
            any = true;
            lastHeaderSize++;
            if (b == '\n') break;
            if (buf.size() > MAX_LINE) throw new IOException("HTTP 标头行过长");
            buf.write(b);
        }
        if (!any) return null;
        byte[] bytes = buf.toByteArray();
        int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads a message header: the first line and the fields up to the empty line. A request
     * header (request true) may be preceded by empty lines, which are skipped.
     *
     * @throws EOFException at end of stream before the header starts
     */
    public HttpFields readHeader(boolean request) throws IOException {
        lastHeaderSize = 0;
        String line = readLine();
        while (request && line != null && line.isEmpty()) line = readLine();
        if (line == null) throw new EOFException("连接已关闭");
        HttpFields fields = new HttpFields();
        fields.setFirstLine(line);
        String name = null;
        StringBuilder value = null;
        while (true) {
            line = readLine();
            if (line == null) throw new EOFException("HTTP 标头不完整");
            if (line.isEmpty()) break;
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
                value.append(' ').append(line.trim());
                continue;
            }
            if (name != null) fields.addField(name, value.toString());
            int colon = line.indexOf(':');
            if (colon <= 0) throw new IOException("无效的 HTTP 标头行: " + line);
            name = line.substring(0, colon).trim();
            value = new StringBuilder(line.substring(colon + 1).trim());
        }
        if (name != null) fields.addField(name, value.toString());
        return fields;
    }

    /** Bytes read by the last readHeader, including line ends. */
    public int getLastHeaderSize() {
        return lastHeaderSize;
    }

    /** Reads exactly len bytes. */
    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) throw new EOFException("正文提前结束");
            off += n;
            len -= n;
        }
    }
}
