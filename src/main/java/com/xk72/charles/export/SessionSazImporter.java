/*
 * Builds Transactions from a Fiddler archive in two passes. importSession first reads every
 * matching zip entry into memory, grouped by session number. It then turns each group that has a
 * request into a Transaction via readTransaction. readTransaction splits the raw messages with
 * parseMessage, which de-chunks bodies through dechunk and indexOf. It derives the URL with
 * HarImporter.setUrl and reads timing attributes from the metadata with timer. Whether a response
 * is present decides COMPLETE or FAILED.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a Fiddler session archive: a zip with raw/NN_c.txt (the request as sent), raw/NN_s.txt
 * (the response) and optionally raw/NN_m.xml (timers) per session.
 */
public class SessionSazImporter extends AbstractSessionImporter implements SessionImporter {

    /**
     * The extension is not tied to the letter, so an entry such as raw/1_c.xml also matches.
     */
    private static final Pattern ENTRY = Pattern.compile("raw/(\\d+)_([csm])\\.(txt|xml)");

    @Override
    public Session importSession(File file, Session session) {
        if (session == null) {
            session = new Session();
        }
        // A TreeMap keeps sessions in numeric order, so 2 comes before 10; each value holds the
        // request, response and metadata bytes at indexes 0, 1 and 2.
        TreeMap<Integer, byte[][]> parts = new TreeMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Backslashes are turned into slashes before matching, so entry names written with
                // either separator match.
                Matcher m = ENTRY.matcher(entry.getName().replace('\\', '/'));
                if (m.matches()) {
                    byte[][] p = parts.computeIfAbsent(Integer.valueOf(m.group(1)), k -> new byte[3][]);
                    try (InputStream in = zip.getInputStream(entry)) {
                        // 'c', 's' and 'm' map to slots 0, 1 and 2; a second entry for the same
                        // slot overwrites the first.
                        p["csm".indexOf(m.group(2))] = in.readAllBytes();
                    }
                }
            }
        } catch (IOException e) {
            throw AbstractExporter.<RuntimeException>rethrow(e);
        }
        for (byte[][] p : parts.values()) {
            // Groups without a request, such as a lone metadata file, are skipped.
            if (p[0] != null) {
                session.addTransaction(readTransaction(p[0], p[1], p[2]));
            }
        }
        return session;
    }

    private Transaction readTransaction(byte[] request, byte[] response, byte[] meta) {
        Transaction t = new Transaction();
        List<Object> req = parseMessage(request);
        HttpFields reqHeader = (HttpFields) req.get(0);
        t.setRequestHeader(reqHeader);
        t.setRequestBody((byte[]) req.get(1));
        t.setMethod(reqHeader.getRequestMethod());
        t.setProtocolVersion(reqHeader.getRequestProtocolVersion());
        // A request line without a target is treated as /.
        String target = reqHeader.getRequestString() == null ? "/" : reqHeader.getRequestString();
        // CONNECT carries host:port, e.g. example.com:443, which becomes host example.com, port
        // 443 and an empty path.
        if ("CONNECT".equals(t.getMethod())) {
            t.setProtocol("https");
            HarImporter.setUrl(t, "https://" + target);
        } else if (target.contains("://")) {
            HarImporter.setUrl(t, target);
        } else {
            // Origin-form targets take the host from reqHeader.getHost(); e.g. h:8080 and /a?b=1
            // give host h, port 8080, path /a and query b=1.
            HarImporter.setUrl(t, "http://" + reqHeader.getHost() + target);
        }
        if (response != null) {
            List<Object> resp = parseMessage(response);
            t.setResponseHeader((HttpFields) resp.get(0));
            t.setResponseBody((byte[]) resp.get(1));
            // Bodies are stored as parsed; their decoded flags are not set here.
            t.setStatus(ProxyEventStatus.COMPLETE);
        } else {
            t.setStatus(ProxyEventStatus.FAILED);
        }
        if (meta != null) {
            // The timers are pulled out with regular expressions rather than an XML parser.
            String xml = new String(meta, StandardCharsets.UTF_8);
            t.setStartTime(timer(xml, "ClientConnected"));
            t.setRequestBeginTime(timer(xml, "ClientBeginRequest"));
            t.setRequestCompleteTime(timer(xml, "ClientDoneRequest"));
            t.setResponseBeginTime(timer(xml, "ServerBeginResponse"));
            t.setEndTime(timer(xml, "ClientDoneResponse"));
        }
        return t;
    }

    /** A timer attribute of the session's metadata, e.g. ClientBeginRequest="2011-05-01T10:00:00.1234567+08:00". */
    private Date timer(String xml, String name) {
        // Only the first attribute with that name is used.
        Matcher m = Pattern.compile(name + "=\"([^\"]+)\"").matcher(xml);
        try {
            // A value whose year part is 0001 is treated as unset and gives null, as does one that
            // parseTime rejects with IllegalArgumentException.
            return m.find() && !m.group(1).startsWith("0001") ? parseTime(m.group(1)) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The header and the body (de-chunked) of a raw message. */
    private static List<Object> parseMessage(byte[] raw) {
        // The header ends at the first blank line; without one, the whole message is header and
        // there is no body.
        int end = indexOf(raw, new byte[]{'\r', '\n', '\r', '\n'});
        int bodyStart = end < 0 ? raw.length : end + 4;
        // ISO-8859-1 maps each byte to exactly one char, so header bytes decode without error.
        String[] lines = new String(raw, 0, end < 0 ? raw.length : end, StandardCharsets.ISO_8859_1).split("\r\n");
        HttpFields header = new HttpFields();
        header.setFirstLine(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // Lines with no colon after the first character are dropped, and values are
                // trimmed.
                header.addField(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
            }
        }
        // A message that ends right at the blank line gets a null body, not an empty one.
        byte[] body = bodyStart < raw.length ? Arrays.copyOfRange(raw, bodyStart, raw.length) : null;
        if (body != null && header.isChunked()) {
            body = dechunk(body);
        }
        List<Object> result = new ArrayList<>();
        result.add(header);
        result.add(body);
        return result;
    }

    private static byte[] dechunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            // The search runs on a copy of the rest of the body, so eol is relative to pos.
            int eol = indexOf(Arrays.copyOfRange(body, pos, body.length), new byte[]{'\r', '\n'});
            if (eol < 0) {
                break;
            }
            // Chunk extensions after ';' are ignored and the size is hexadecimal, e.g. 1a;x=y
            // means 26 bytes.
            String size = new String(body, pos, eol, StandardCharsets.ISO_8859_1).split(";")[0].trim();
            int n;
            try {
                n = Integer.parseInt(size, 16);
            } catch (NumberFormatException e) {
                // A size line that is not hex returns the body as it came, chunk markers included.
                return body;
            }
            pos += eol + 2;
            if (n == 0) {
                break;
            }
            // A short final chunk copies only the bytes present. For 4 CRLF Wiki CRLF 0 CRLF CRLF,
            // pos goes 0, 3, 9, the 0 chunk then ends the loop, the result is Wiki, and any
            // trailers are ignored.
            out.write(body, pos, Math.min(n, body.length - pos));
            // The extra 2 skips the CRLF after the chunk data.
            pos += n + 2;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        // Plain search; -1 when the pattern is absent or longer than data.
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
