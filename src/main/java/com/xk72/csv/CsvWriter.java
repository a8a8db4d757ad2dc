package com.xk72.csv;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes comma-separated rows (RFC 4180): a field holding a comma, quote or line break is quoted,
 * with quotes doubled. Null is an empty field.
 */
public class CsvWriter {

    private final PrintWriter out;
    private boolean lineStarted;

    public CsvWriter(Writer writer) {
        this.out = writer instanceof PrintWriter ? (PrintWriter) writer : new PrintWriter(writer);
    }

    public void writeField(Object value) {
        if (lineStarted) {
            out.write(',');
        }
        lineStarted = true;
        if (value == null) {
            return;
        }
        String s = value.toString();
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            out.write('"');
            out.write(s.replace("\"", "\"\""));
            out.write('"');
        } else {
            out.write(s);
        }
    }

    public void writeEmptyField() {
        writeField(null);
    }

    public void endLine() {
        out.write("\r\n");
        lineStarted = false;
    }

    /** Flushes what was written; the underlying stream stays open. */
    public void finish() {
        out.flush();
    }
}
