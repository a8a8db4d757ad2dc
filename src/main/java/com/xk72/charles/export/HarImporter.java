/*
 * Turns a HAR log into Transactions added to a Session. importSession parses the file as UTF-8
 * JSON and hands each object of log.entries to readEntry, which fills method, URL, headers,
 * bodies, sizes, status and timing from the entry's request, response and timings objects. The str
 * and num helpers map absent or JSON-null members to null and -1, and sizes or durations of -1 are
 * left unset. A malformed shape is wrapped in an IOException carrying the parser's message and
 * passed to rethrow; entries read before the failure stay in the session. setUrl is also used by
 * SessionSazImporter.
 */
package com.xk72.charles.export;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/** Reads an HTTP Archive (HAR 1.2). Bodies in a HAR are decoded. */
public class HarImporter extends AbstractSessionImporter implements SessionImporter {

    @Override
    public Session importSession(File file, Session session) {
        // A null session gets a fresh one; the returned session is the same object the entries
        // were added to.
        if (session == null) {
            session = new Session();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // A missing log or entries member makes getAsJsonObject or getAsJsonArray return null,
            // so the next call or the loop throws NullPointerException; a member of the wrong type
            // throws ClassCastException or IllegalStateException; all of these land in the second
            // catch.
            JsonArray entries = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("log").getAsJsonArray("entries");
            for (JsonElement entry : entries) {
                session.addTransaction(readEntry(entry.getAsJsonObject()));
            }
        } catch (IOException e) {
            throw AbstractExporter.<RuntimeException>rethrow(e);
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | NullPointerException | ClassCastException e) {
            throw AbstractExporter.<RuntimeException>rethrow(new IOException("无效的 HAR 文件: " + e.getMessage(), e));
        }
        return session;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // An absent or JSON-null member gives null; a number or boolean comes back as its text.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // -1 marks an absent value, so callers test for >= 0 before using it.
        return e == null || e.isJsonNull() ? -1 : e.getAsLong();
    }

    private Transaction readEntry(JsonObject entry) {
        Transaction t = new Transaction();
        JsonObject request = entry.getAsJsonObject("request");
        JsonObject response = entry.getAsJsonObject("response");
        String httpVersion = str(request, "httpVersion");
        t.setProtocolVersion(httpVersion);
        t.setMethod(str(request, "method"));
        setUrl(t, str(request, "url"));

        // The request fields are built before the body is read, so body() can take the charset
        // from them.
        HttpFields req = headers(request, httpVersion);
        // When getFile is empty the request target becomes "/", e.g. GET / HTTP/1.1.
        req.setFirstLine(t.getMethod() + " " + (t.getFile().isEmpty() ? "/" : t.getFile()) + " " + httpVersion);
        t.setRequestHeader(req);
        JsonObject postData = request.getAsJsonObject("postData");
        // The request side looks up the base64 marker under _encoding, while the response side
        // uses encoding.
        if (postData != null && postData.has("text")) {
            t.setRequestBody(body(postData, "_encoding", req));
            t.setRequestBodyDecoded(true);
        }
        // num is called twice, and the cast to int is reached only for a non-negative size.
        if (num(request, "headersSize") >= 0) {
            t.setRequestHeaderSize((int) num(request, "headersSize"));
        }
        // bodySize is kept only when a body was actually set, so an entry without text leaves the
        // request size untouched.
        if (num(request, "bodySize") >= 0 && t.hasRequestBody()) {
            t.setRequestSize(num(request, "bodySize"));
        }

        int status = (int) num(response, "status");
        JsonObject content = response.getAsJsonObject("content");
        HttpFields resp = headers(response, httpVersion);
        // A response is attached only when there is a positive status, at least one header or body
        // text; otherwise the transaction has no response header.
        if (status > 0 || resp.getFieldCount() > 0 || (content != null && content.has("text"))) {
            String statusText = str(response, "statusText");
            if (status > 0) {
                // The status line uses the response's own httpVersion, e.g. status 200 with
                // statusText OK gives HTTP/1.1 200 OK, and an empty statusText drops the trailing
                // space; with status 0 or -1 no first line is set.
                resp.setFirstLine(str(response, "httpVersion") + " " + status + (statusText == null || statusText.isEmpty() ? "" : " " + statusText));
            }
            t.setResponseHeader(resp);
            if (content != null && content.has("text")) {
                t.setResponseBody(body(content, "encoding", resp));
                t.setResponseBodyDecoded(true);
            }
            if (num(response, "headersSize") >= 0) {
                t.setResponseHeaderSize((int) num(response, "headersSize"));
            }
            if (num(response, "bodySize") >= 0 && t.hasResponseBody()) {
                t.setResponseSize(num(response, "bodySize"));
            }
        }
        String charlesStatus = str(entry, "_status");
        // An explicit _status wins; otherwise a positive HTTP status counts as COMPLETE and
        // anything else, including -1 for a missing status, as FAILED.
        t.setStatus(charlesStatus != null ? ProxyEventStatus.valueOf(charlesStatus) : status > 0 ? ProxyEventStatus.COMPLETE : ProxyEventStatus.FAILED);
        t.setRemoteAddress(parseAddress(str(entry, "serverIPAddress")));
        t.setNotes(str(entry, "comment"));

        // times follow from the start and the timings
        Date start = parseTime(str(entry, "startedDateTime"));
        JsonObject timings = entry.getAsJsonObject("timings");
        if (start != null && timings != null) {
            // blocked is clamped to 0 at once because it only shifts the later times, while dns,
            // connect and ssl keep -1 so they can become null durations below.
            long blocked = Math.max(0, num(timings, "blocked")), dns = num(timings, "dns"), connect = num(timings, "connect");
            long ssl = num(timings, "ssl");
            t.setDnsDuration(dns >= 0 ? dns : null);
            t.setConnectDuration(connect >= 0 ? connect : null);
            t.setSslDuration(ssl >= 0 ? ssl : null);
            // at walks forward through the phases: blocked 5, dns -1, connect 20, send 1, wait
            // 100, receive 10 give request begin at start+25, request complete at +26, response
            // begin at +126 and end at +136. ssl is not added; it only feeds its own duration.
            long at = start.getTime();
            t.setStartTime(start);
            t.setRequestBeginTime(new Date(at += blocked + Math.max(0, dns) + Math.max(0, connect)));
            t.setRequestCompleteTime(new Date(at += Math.max(0, num(timings, "send"))));
            t.setResponseBeginTime(new Date(at += Math.max(0, num(timings, "wait"))));
            t.setEndTime(new Date(at + Math.max(0, num(timings, "receive"))));
        } else {
            // Without a start or without timings, only the start time is stored and the phase
            // times stay unset.
            t.setStartTime(start);
        }
        return t;
    }

    private static HttpFields headers(JsonObject message, String httpVersion) {
        // Only the exact string HTTP/2.0 selects Http2Fields; a missing version or any other
        // spelling gets plain HttpFields.
        HttpFields fields = "HTTP/2.0".equals(httpVersion) ? new Http2Fields() : new HttpFields();
        JsonArray headers = message.getAsJsonArray("headers");
        if (headers != null) {
            for (JsonElement h : headers) {
                // Fields are added in array order, so duplicates and their order survive.
                fields.addField(str(h.getAsJsonObject(), "name"), str(h.getAsJsonObject(), "value"));
            }
        }
        return fields;
    }

    private static byte[] body(JsonObject content, String encodingKey, HttpFields header) {
        String text = str(content, "text");
        // The MIME decoder skips line breaks inside the base64 text; other text is turned back
        // into bytes with the charset BodyContent picks from the header. Callers check has("text")
        // before calling.
        return "base64".equals(str(content, encodingKey)) ? Base64.getMimeDecoder().decode(text) : text.getBytes(BodyContent.charset(header));
    }

    /** Splits scheme://host[:port]/path?query into the transaction's parts. */
    static void setUrl(Transaction t, String url) {
        // Without a scheme, or with one at index 0, the whole string is taken as path and query,
        // and protocol, host and port stay untouched.
        int scheme = url.indexOf("://");
        if (scheme > 0) {
            t.setProtocol(url.substring(0, scheme));
            url = url.substring(scheme + 3);
            int slash = url.indexOf('/');
            int q = url.indexOf('?');
            int end = slash < 0 ? (q < 0 ? url.length() : q) : (q < 0 ? slash : Math.min(slash, q));
            String authority = url.substring(0, end);
            url = url.substring(end);
            int colon = authority.lastIndexOf(':');
            // A colon counts as a port separator only when it comes after the last ']', so
            // [::1]:80 gives host [::1] and port 80, while a bare [::1] stays whole; a non-numeric
            // port throws NumberFormatException.
            if (colon > authority.lastIndexOf(']') && colon >= 0) {
                t.setHost(authority.substring(0, colon));
                t.setPort(Integer.parseInt(authority.substring(colon + 1)));
            } else {
                t.setHost(authority);
            }
        }
        int q = url.indexOf('?');
        // The example gives path /a/b and query x=1; when there is no '?', setQuery is not called.
        t.setPath(q < 0 ? url : url.substring(0, q));
        if (q >= 0) {
            t.setQuery(url.substring(q + 1));
        }
    }
}
