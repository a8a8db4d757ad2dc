/*
 * Writes the transactions of a TransactionSource as one HAR 1.2 JSON document, using Gson's
 * JsonWriter with UTF-8 and two-space indentation. export writes the log wrapper and calls entry
 * for each transaction in the source's order. entry builds the timings, request, response and
 * extra fields, using headers for the header arrays and content for the bodies. Pages and cookies
 * are written as empty arrays and cache as an empty object. The writer is flushed but not closed,
 * so the stream stays open for the caller to close.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonWriter;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSource;
import com.xk72.proxy.http.HttpFields;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/** Writes an HTTP Archive (HAR 1.2). Bodies are written decoded, as the format wants. */
public class HarExporter extends AbstractExporter {

    @Override
    public String getExtension() {
        return "har";
    }

    @Override
    public String getDescription() {
        return "HTTP 存档";
    }

    @Override
    public void export(TransactionSource source, OutputStream stream) {
        try {
            JsonWriter out = new JsonWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
            out.setIndent("  ");
            out.beginObject().name("log").beginObject();
            out.name("version").value("1.2");
            out.name("creator").beginObject().name("name").value("Charles Proxy").name("version").value("4").endObject();
            out.name("pages").beginArray().endArray();
            out.name("entries").beginArray();
            for (Transaction t : (List<Transaction>) source.getTransactions()) {
                entry(out, t);
            }
            out.endArray();
            out.endObject().endObject();
            // Needed because OutputStreamWriter buffers characters; without the flush, the end of
            // the JSON could stay unwritten.
            out.flush();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    private static long ms(Date from, Date to) {
        // Returns -1 when either time is missing. A negative span, where the end precedes the
        // start, is clamped to 0.
        return from == null || to == null ? -1 : Math.max(0, to.getTime() - from.getTime());
    }

    private static long orMinusOne(Long value) {
        return value == null ? -1 : value;
    }

    private static void entry(JsonWriter out, Transaction t) throws IOException {
        // Missing durations become -1, the value HAR uses for a timing that is unknown.
        long dns = orMinusOne(t.getDnsDuration()), connect = orMinusOne(t.getConnectDuration()), ssl = orMinusOne(t.getSslDuration());
        long send = ms(t.getRequestBeginTime(), t.getRequestCompleteTime());
        long wait = ms(t.getRequestCompleteTime(), t.getResponseBeginTime());
        long receive = ms(t.getResponseBeginTime(), t.getEndTime());
        long blocked = ms(t.getStartTime(), t.getRequestBeginTime());
        if (blocked >= 0) {
            // Blocked is the wait before the request begins, less DNS and connect time, and stays
            // -1 when a time is missing. For example, a start at 0 ms and a request begin at 120
            // ms, with dns 20 and connect 50, give blocked 50.
            blocked = Math.max(0, blocked - Math.max(0, dns) - Math.max(0, connect));
        }
        // The total is the sum of the phases, with -1 counted as 0, and ssl is not added. With
        // blocked 50, dns 20, connect 50, send 5, wait 200 and receive 30, the time is 355.
        long time = Math.max(0, blocked) + Math.max(0, dns) + Math.max(0, connect) + Math.max(0, send) + Math.max(0, wait) + Math.max(0, receive);

        out.beginObject();
        // A missing start time is written as the epoch, so the field still holds a valid time.
        out.name("startedDateTime").value(AbstractSessionImporter.formatTime(t.getStartTime() != null ? t.getStartTime() : new Date(0)));
        out.name("time").value(time);
        // Starts as the transaction's protocol or HTTP/1.1. The response status line may replace
        // it further down, for the response only.
        String httpVersion = t.getProtocolVersion() != null ? t.getProtocolVersion() : "HTTP/1.1";

        HttpFields req = t.getRequestHeader();
        out.name("request").beginObject();
        out.name("method").value(t.getMethod() != null ? t.getMethod() : "GET");
        out.name("url").value(t.toString());
        out.name("httpVersion").value(httpVersion);
        out.name("cookies").beginArray().endArray();
        headers(out, req);
        out.name("queryString").beginArray();
        if (t.getQuery() != null) {
            for (String pair : t.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                // Each pair is split at its first '=' and is not URL-decoded: "a=1&b&c=x=y" gives
                // a=1, b with an empty value, and c=x=y.
                out.beginObject().name("name").value(eq < 0 ? pair : pair.substring(0, eq)).name("value").value(eq < 0 ? "" : pair.substring(eq + 1)).endObject();
            }
        }
        out.endArray();
        byte[] body = t.getDecodedRequestBody();
        if (body != null) {
            out.name("postData").beginObject();
            out.name("mimeType").value(ContentTypeUtils.getContentType(req, ""));
            // The request uses the custom key "_encoding", where the response content uses
            // "encoding".
            content(out, body, req, "_encoding");
            out.name("params").beginArray().endArray();
            out.endObject();
        }
        out.name("headersSize").value(req == null ? -1 : t.getRequestHeaderSize());
        out.name("bodySize").value(t.hasRequestBody() ? t.getRequestSize() : 0);
        out.endObject();

        HttpFields resp = t.getResponseHeader();
        out.name("response").beginObject();
        int status = t.getResponseStatus();
        out.name("status").value(Math.max(0, status));
        String statusText = "";
        if (resp != null && resp.getFirstLine() != null) {
            String[] parts = resp.getFirstLine().split(" ", 3);
            // The status line splits into at most three parts. "HTTP/1.1 404 Not Found" gives
            // statusText "Not Found", "HTTP/1.1 200" gives an empty one, and the first part
            // becomes the response httpVersion.
            statusText = parts.length > 2 ? parts[2] : "";
            httpVersion = parts[0];
        }
        out.name("statusText").value(statusText);
        out.name("httpVersion").value(httpVersion);
        out.name("cookies").beginArray().endArray();
        headers(out, resp);
        body = t.getDecodedResponseBody();
        out.name("content").beginObject();
        out.name("size").value(body == null ? 0 : body.length);
        out.name("mimeType").value(ContentTypeUtils.getContentType(resp, ""));
        if (body != null) {
            content(out, body, resp, "encoding");
        }
        out.endObject();
        out.name("redirectURL").value(resp != null && resp.getField("Location") != null ? resp.getField("Location") : "");
        out.name("headersSize").value(resp == null ? -1 : t.getResponseHeaderSize());
        // The response body size is the recorded size when there is a body, 0 when there are
        // headers but no body, and -1 when there is no response header at all.
        out.name("bodySize").value(t.hasResponseBody() ? t.getResponseSize() : (resp == null ? -1 : 0));
        out.endObject();

        out.name("cache").beginObject().endObject();
        out.name("timings").beginObject();
        out.name("blocked").value(blocked);
        out.name("dns").value(dns);
        out.name("connect").value(connect);
        // Send, wait and receive are written as 0 when unknown, while blocked, dns, connect and
        // ssl keep -1.
        out.name("send").value(Math.max(0, send));
        out.name("wait").value(Math.max(0, wait));
        out.name("receive").value(Math.max(0, receive));
        out.name("ssl").value(ssl);
        out.endObject();
        if (t.getRemoteAddress() != null) {
            out.name("serverIPAddress").value(t.getRemoteAddress().getHostAddress());
        }
        if (t.getStatus() != null) {
            out.name("_status").value(t.getStatus().name());
        }
        if (t.getNotes() != null) {
            out.name("comment").value(t.getNotes());
        }
        out.endObject();
    }

    private static void headers(JsonWriter out, HttpFields header) throws IOException {
        out.name("headers").beginArray();
        if (header != null) {
            for (int i = 0; i < header.getFieldCount(); i++) {
                out.beginObject().name("name").value(header.getFieldName(i)).name("value").value(header.getFieldValue(i)).endObject();
            }
        }
        out.endArray();
    }

    /** "text", in base64 (marked by encodingKey) when the decoded body is not text. */
    private static void content(JsonWriter out, byte[] body, HttpFields header, String encodingKey) throws IOException {
        // decoded is passed as true, so any Content-Encoding is ignored. Text comes back only if
        // the bytes are valid in the Content-Type charset (or UTF-8), contain no control
        // characters other than tab and newline, and re-encode to the same bytes; so a body with
        // carriage returns is written as base64.
        String text = BodyContent.text(body, true, header);
        if (text != null) {
            out.name("text").value(text);
        } else {
            out.name("text").value(Base64.getEncoder().encodeToString(body));
            out.name(encodingKey).value("base64");
        }
    }
}
