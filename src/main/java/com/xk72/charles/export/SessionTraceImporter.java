/*
 * Rebuilds Transactions from the mixed text-and-bytes trace that TraceExporter writes.
 * importSession reads each block's lines with readLine into a name-to-value map. readTransaction
 * then maps those values onto a Transaction and reads the four raw parts with read, taking their
 * lengths from the map. parseHeader turns header bytes back into fields. Lines and raw bytes come
 * from one DataInputStream, so each step leaves the stream exactly where the next one starts.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Reads the plain-text traces TraceExporter writes. */
public class SessionTraceImporter extends AbstractSessionImporter implements SessionImporter {

    @Override
    public Session importSession(File file, Session session) throws IOException {
        if (session == null) {
            session = new Session();
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            String line;
            while ((line = readLine(in)) != null) {
                // Empty lines between blocks are skipped, such as the CRLF TraceExporter writes
                // after each transaction's last body.
                if (line.isEmpty()) {
                    continue;
                }
                // Anything other than a block start is rejected, so a file of another kind fails
                // at its first non-empty line.
                if (!line.startsWith(TraceExporter.MARK)) {
                    throw new IOException("不是 HTTP 跟踪文件: " + file.getName());
                }
                Map<String, String> meta = new HashMap<>();
                // The block ends at the first empty line or at end of file; a repeated name keeps
                // its last value, and lines without ": " after the first character are ignored.
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(": ");
                    if (colon > 0) {
                        meta.put(line.substring(0, colon), line.substring(colon + 2));
                    }
                }
                // readTransaction consumes the raw parts right after the block, so the next
                // readLine starts after the last body.
                session.addTransaction(readTransaction(in, meta));
            }
        } catch (NumberFormatException e) {
            // Bad numbers anywhere in a block become an IOException carrying the parser's message.
            throw new IOException("无效的 HTTP 跟踪文件: " + e.getMessage(), e);
        }
        return session;
    }

    /** A CRLF- or LF-ended UTF-8 line, or null at the end of the file. */
    private static String readLine(DataInputStream in) throws IOException {
        // Bytes are read one at a time with no look-ahead, so the stream stays at the byte after
        // the newline for the readFully calls that follow. The line is decoded as UTF-8 only once
        // complete, so multi-byte characters are not split.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                // A last line without a newline is still returned; null comes only when nothing
                // was read.
                return buf.size() == 0 ? null : buf.toString(StandardCharsets.UTF_8);
            }
            buf.write(b);
        }
        String s = buf.toString(StandardCharsets.UTF_8);
        // Only one trailing CR is stripped, so both CRLF and LF endings work.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] read(DataInputStream in, Map<String, String> meta, String name) throws IOException {
        // -1, whether written or used as the default for a missing name, gives null; 0 gives an
        // empty array.
        int length = Integer.parseInt(meta.getOrDefault(name, "-1"));
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        try {
            in.readFully(bytes);
        } catch (EOFException e) {
            // A file cut short inside a part fails the whole import.
            throw new IOException("HTTP 跟踪文件不完整", e);
        }
        return bytes;
    }

    private static int num(Map<String, String> meta, String name) {
        // Absent names give -1; a non-integer value throws NumberFormatException, which
        // importSession reports as an IOException.
        return Integer.parseInt(meta.getOrDefault(name, "-1"));
    }

    private Transaction readTransaction(DataInputStream in, Map<String, String> meta) throws IOException {
        Transaction t = new Transaction();
        String status = meta.get("Status");
        // The enum name must match exactly; an absent status stays null.
        t.setStatus(status == null ? null : ProxyEventStatus.valueOf(status));
        t.setMethod(meta.get("Method"));
        t.setProtocolVersion(meta.get("Protocol-Version"));
        t.setProtocol(meta.get("Scheme"));
        t.setHost(meta.get("Host"));
        t.setPort(num(meta, "Port"));
        t.setPath(meta.get("Path"));
        t.setQuery(meta.get("Query"));
        t.setRemoteAddress(parseAddress(meta.get("Remote-Address")));
        t.setActualPort(num(meta, "Remote-Port"));
        t.setClientAddress(parseAddress(meta.get("Client-Address")));
        t.setClientPort(num(meta, "Client-Port"));
        t.setStartTime(parseTime(meta.get("Start-Time")));
        t.setRequestBeginTime(parseTime(meta.get("Request-Begin-Time")));
        t.setRequestCompleteTime(parseTime(meta.get("Request-Complete-Time")));
        t.setResponseBeginTime(parseTime(meta.get("Response-Begin-Time")));
        t.setEndTime(parseTime(meta.get("End-Time")));
        // Durations are null when absent, which keeps unknown apart from 0.
        t.setDnsDuration(meta.containsKey("DNS-Duration") ? Long.valueOf(meta.get("DNS-Duration")) : null);
        t.setConnectDuration(meta.containsKey("Connect-Duration") ? Long.valueOf(meta.get("Connect-Duration")) : null);
        t.setSslDuration(meta.containsKey("SSL-Duration") ? Long.valueOf(meta.get("SSL-Duration")) : null);
        t.setSslProtocol(meta.get("SSL-Protocol"));
        t.setCipherSuite(meta.get("Cipher-Suite"));
        t.setAlpnProtocol(meta.get("ALPN-Protocol"));
        // Tunnel defaults to false when absent, while Kept-Alive and WebSocket stay null.
        t.setTunnel(Boolean.parseBoolean(meta.get("Tunnel")));
        t.setKeptAlive(meta.containsKey("Kept-Alive") ? Boolean.valueOf(meta.get("Kept-Alive")) : null);
        t.setWebSocket(meta.containsKey("WebSocket") ? Boolean.valueOf(meta.get("WebSocket")) : null);
        t.setNotes(meta.get("Notes"));
        if (meta.get("Exception") != null) {
            // Only the message is restored, wrapped in a ProxyException whatever the original
            // exception type.
            t.setException(new ProxyException(meta.get("Exception")));
        }
        t.setRequestBodyDecoded(Boolean.parseBoolean(meta.get("Request-Body-Decoded")));
        t.setResponseBodyDecoded(Boolean.parseBoolean(meta.get("Response-Body-Decoded")));
        // HTTP/2.0 selects Http2Fields for both headers.
        boolean http2 = "HTTP/2.0".equals(t.getProtocolVersion());
        // The four parts must be read in the exporter's order: request header, request body,
        // response header, response body.
        t.setRequestHeader(parseHeader(read(in, meta, "Request-Header-Length"), http2));
        t.setRequestBody(read(in, meta, "Request-Body-Length"));
        t.setResponseHeader(parseHeader(read(in, meta, "Response-Header-Length"), http2));
        t.setResponseBody(read(in, meta, "Response-Body-Length"));
        if (meta.containsKey("Request-Sizes")) {
            // Sizes are three space-separated numbers, e.g. 0 120 5321 gives handshake 0, headers
            // 120 and body 5321.
            String[] sizes = meta.get("Request-Sizes").split(" ");
            t.setRequestHandshakeSize(Integer.parseInt(sizes[0]));
            t.setRequestHeaderSize(Integer.parseInt(sizes[1]));
            t.setRequestSize(Long.parseLong(sizes[2]));
        }
        if (meta.containsKey("Response-Sizes")) {
            String[] sizes = meta.get("Response-Sizes").split(" ");
            t.setResponseHandshakeSize(Integer.parseInt(sizes[0]));
            t.setResponseHeaderSize(Integer.parseInt(sizes[1]));
            t.setResponseSize(Long.parseLong(sizes[2]));
        }
        return t;
    }

    private static HttpFields parseHeader(byte[] bytes, boolean http2) {
        if (bytes == null) {
            return null;
        }
        HttpFields fields = http2 ? new Http2Fields() : new HttpFields();
        // split drops trailing empty strings, so the blank line ending the header disappears; a
        // header written as just two CRLFs gives no lines at all and a null first line.
        String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\r\n");
        fields.setFirstLine(lines.length == 0 || lines[0].isEmpty() ? null : lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // Values are trimmed, so the space TraceExporter writes after the colon is
                // removed.
                fields.addField(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
            }
        }
        return fields;
    }
}
