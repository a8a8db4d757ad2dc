/*
 * Opens the target for reading and writing and positions the file pointer before any body bytes
 * arrive, so each later write lands at the range offset and close releases the file.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.ProxyEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a 206 body into an existing file at the offset its Content-Range header gives
 * ("bytes start-end/total"); without that header it writes from the start.
 */
final class RangeBodyWriter implements BodyWriter {

    private static final Pattern RANGE = Pattern.compile("\\s*bytes\\s+(\\d+)-\\d+/(\\d+|\\*)\\s*", Pattern.CASE_INSENSITIVE);

    private final RandomAccessFile file;

    RangeBodyWriter(ProxyEvent event, File target) throws IOException {
        file = new RandomAccessFile(target, "rw");
        String range = event.getResponseHeader().getField("Content-Range");
        Matcher m = range != null ? RANGE.matcher(range) : null;
        // A missing header, or one that doesn't match the pattern, leaves the pointer at 0.
        if (m != null && m.matches()) {
            // A known total resizes the file to it: "bytes 100-199/1000" on a 40-byte file sets
            // the length to 1000 and then seeks to 100. A total of "*" leaves the length alone but
            // still seeks.
            if (!"*".equals(m.group(2)) && file.length() != Long.parseLong(m.group(2))) {
                file.setLength(Long.parseLong(m.group(2)));
            }
            file.seek(Long.parseLong(m.group(1)));
        }
    }

    @Override
    public void write(byte[] bytes, int length) throws IOException {
        file.write(bytes, 0, length);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
