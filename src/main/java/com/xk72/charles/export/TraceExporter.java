/*
 * Writes each transaction of a TransactionSource as a metadata block followed by its raw request
 * and response bytes, in the form SessionTraceImporter reads back. export builds the block with
 * line, which leaves out null values and turns dates into formatTime text. It serialises headers
 * with headerBytes first, because their byte lengths go into the block, and writes the parts with
 * write. The importer relies on the block's lengths and on the order of the parts, so the two
 * classes must change together.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSource;
import com.xk72.proxy.http.HttpFields;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * Writes a plain-text trace: per transaction a block of "Name: value" lines, an empty line, then
 * the request and the response as they went on the wire (header block, then body). The lengths
 * in the block say where each part ends, so binary bodies come back intact.
 */
public class TraceExporter extends AbstractExporter {

    /**
     * Starts every block; SessionTraceImporter checks only this prefix.
     */
    static final String MARK = "=== ";

    @Override
    public String getExtension() {
        return "trace";
    }

    @Override
    public String getDescription() {
        return "HTTP 跟踪文件";
    }

    @Override
    public void export(TransactionSource source, OutputStream stream) {
        try {
            for (Transaction t : (List<Transaction>) source.getTransactions()) {
                // Headers are serialised before the block is built because the block records their
                // byte counts.
                byte[] reqHeader = headerBytes(t.getRequestHeader());
                byte[] respHeader = headerBytes(t.getResponseHeader());
                // The rest of the first line is t's toString, which the importer ignores.
                StringBuilder meta = new StringBuilder(MARK).append(t).append("\r\n");
                line(meta, "Status", t.getStatus() == null ? null : t.getStatus().name());
                line(meta, "Method", t.getMethod());
                line(meta, "Protocol-Version", t.getProtocolVersion());
                line(meta, "Scheme", t.getProtocol());
                line(meta, "Host", t.getHost());
                // Port and the other int values are written even when -1, since line skips only
                // null.
                line(meta, "Port", t.getPort());
                line(meta, "Path", t.getPath());
                line(meta, "Query", t.getQuery());
                line(meta, "Remote-Address", t.getRemoteAddress() == null ? null : t.getRemoteAddress().getHostAddress());
                line(meta, "Remote-Port", t.getActualPort());
                line(meta, "Client-Address", t.getClientAddress() == null ? null : t.getClientAddress().getHostAddress());
                line(meta, "Client-Port", t.getClientPort());
                line(meta, "Start-Time", t.getStartTime());
                line(meta, "Request-Begin-Time", t.getRequestBeginTime());
                line(meta, "Request-Complete-Time", t.getRequestCompleteTime());
                line(meta, "Response-Begin-Time", t.getResponseBeginTime());
                line(meta, "End-Time", t.getEndTime());
                line(meta, "DNS-Duration", t.getDnsDuration());
                line(meta, "Connect-Duration", t.getConnectDuration());
                line(meta, "SSL-Duration", t.getSslDuration());
                line(meta, "SSL-Protocol", t.getSslProtocol());
                line(meta, "Cipher-Suite", t.getCipherSuite());
                line(meta, "ALPN-Protocol", t.getAlpnProtocol());
                line(meta, "Tunnel", t.isTunnel());
                line(meta, "Kept-Alive", t.getKeptAlive());
                line(meta, "WebSocket", t.getWebSocket());
                line(meta, "Notes", t.getNotes());
                line(meta, "Exception", t.getException() == null ? null : t.getException().getMessage());
                // Sizes go out on one line as three numbers separated by spaces, the form the
                // importer splits.
                line(meta, "Request-Sizes", t.getRequestHandshakeSize() + " " + t.getRequestHeaderSize() + " " + t.getRequestSize());
                line(meta, "Response-Sizes", t.getResponseHandshakeSize() + " " + t.getResponseHeaderSize() + " " + t.getResponseSize());
                line(meta, "Request-Body-Decoded", t.isRequestBodyDecoded());
                line(meta, "Response-Body-Decoded", t.isResponseBodyDecoded());
                // -1 marks an absent part, so the importer returns null instead of reading bytes.
                line(meta, "Request-Header-Length", reqHeader == null ? -1 : reqHeader.length);
                line(meta, "Request-Body-Length", t.getRequestBody() == null ? -1 : t.getRequestBody().length);
                line(meta, "Response-Header-Length", respHeader == null ? -1 : respHeader.length);
                line(meta, "Response-Body-Length", t.getResponseBody() == null ? -1 : t.getResponseBody().length);
                // The empty line ends the block; the raw parts follow with no separators, and
                // their lengths alone mark the boundaries.
                meta.append("\r\n");
                stream.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                write(stream, reqHeader);
                write(stream, t.getRequestBody());
                write(stream, respHeader);
                write(stream, t.getResponseBody());
                // An extra CRLF after the last body, which the importer skips as an empty line.
                stream.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The stream is flushed but left open for the caller.
            stream.flush();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    private static void line(StringBuilder sb, String name, Object value) {
        if (value != null) {
            String s = value instanceof Date ? AbstractSessionImporter.formatTime((Date) value) : value.toString();
            // CR and LF become spaces so a value such as multi-line notes cannot end the block
            // early; a, CR, LF, b becomes a, two spaces, b.
            sb.append(name).append(": ").append(s.replace("\r", " ").replace("\n", " ")).append("\r\n");
        }
    }

    private static void write(OutputStream stream, byte[] bytes) throws IOException {
        if (bytes != null) {
            stream.write(bytes);
        }
    }

    /** The header as on the wire: first line, fields, empty line. */
    private static byte[] headerBytes(HttpFields header) {
        if (header == null) {
            return null;
        }
        // A null first line becomes an empty line, which the importer reads back as null.
        StringBuilder sb = new StringBuilder(header.getFirstLine() == null ? "" : header.getFirstLine()).append("\r\n");
        for (int i = 0; i < header.getFieldCount(); i++) {
            sb.append(header.getFieldName(i)).append(": ").append(header.getFieldValue(i)).append("\r\n");
        }
        // The UTF-8 encoding here matches the importer's decoding; e.g. GET / HTTP/1.1 with one
        // field Host: h gives 27 bytes, the length written to the block.
        return sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
