/*
 * Serialises a TransactionSource to an indented JSON array. export opens a JsonWriter on the
 * stream and calls writeTransaction once per transaction. Each call writes the flat fields, then
 * times, durations, speeds and TLS details, then one nested object each for request and response.
 * message writes a message's content type and header fields, then its body through handleData.
 * Because handleData's signature does not include the header, the bodyHeader field carries it
 * across. Timing figures come from TransactionTimings, and dates from
 * AbstractSessionImporter.formatTime.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonWriter;
import com.xk72.charles.gui.transaction.viewers.protobuf.TransactionTimings;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSource;
import com.xk72.proxy.http.HttpFields;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Writes a JSON array with one object per transaction, in the form SessionJsonImporter reads.
 * Bodies go through handleData, so a subclass can leave them out.
 */
public class JsonSessionExporter extends AbstractExporter {

    /**
     * Replaced by each export call and used by every write helper, so an instance handles one
     * export at a time.
     */
    private JsonWriter out;
    /**
     * Set by message immediately before handleData, so an override of handleData can read the
     * header of the body being written.
     */
    private HttpFields bodyHeader;

    @Override
    public String getExtension() {
        return "chlsj";
    }

    @Override
    public String getDescription() {
        return "JSON 会话文件";
    }

    @Override
    public void export(TransactionSource source, OutputStream stream) {
        try {
            // The writer wraps the caller's stream and is flushed at the end rather than closed,
            // so the stream stays open; without the flush, output buffered in the
            // OutputStreamWriter could stay unwritten.
            out = new JsonWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
            out.setIndent("  ");
            out.beginArray();
            for (Transaction t : (List<Transaction>) source.getTransactions()) {
                writeTransaction(t);
            }
            out.endArray();
            out.flush();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    private void writeTransaction(Transaction t) throws IOException {
        out.beginObject();
        // The enum name is written so it can be read back by name; a null status is written as
        // JSON null.
        out.name("status").value(t.getStatus() == null ? null : t.getStatus().name());
        out.name("method").value(t.getMethod());
        out.name("protocolVersion").value(t.getProtocolVersion());
        out.name("scheme").value(t.getProtocol());
        out.name("host").value(t.getHost());
        // -1 means no explicit port and is written as null; boxing selects the Number overload,
        // which accepts null.
        out.name("port").value(t.getPort() == -1 ? null : (Integer) t.getPort());
        out.name("actualPort").value(t.getActualPort());
        out.name("path").value(t.getPath());
        out.name("query").value(t.getQuery());
        out.name("tunnel").value(t.isTunnel());
        // keptAlive and webSocket are tri-state; when null they are left out entirely rather than
        // written as null.
        if (t.getKeptAlive() != null) {
            out.name("keptAlive").value(t.getKeptAlive());
        }
        if (t.getWebSocket() != null) {
            out.name("webSocket").value(t.getWebSocket());
        }
        out.name("clientAddress").value(address(t.getClientAddress()));
        out.name("remoteAddress").value(address(t.getRemoteAddress()));
        if (t.getNotes() != null) {
            out.name("notes").value(t.getNotes());
        }
        if (t.getException() != null) {
            // Only the message is kept, or toString when the message is null.
            out.name("exception").value(t.getException().getMessage() != null ? t.getException().getMessage() : t.getException().toString());
        }

        out.name("times").beginObject();
        time("start", t.getStartTime());
        time("requestBegin", t.getRequestBeginTime());
        time("requestComplete", t.getRequestCompleteTime());
        time("responseBegin", t.getResponseBeginTime());
        time("end", t.getEndTime());
        out.endObject();

        out.name("durations").beginObject();
        out.name("total").value(TransactionTimings.getDuration(t, null));
        out.name("dns").value(t.getDnsDuration());
        out.name("connect").value(t.getConnectDuration());
        out.name("ssl").value(t.getSslDuration());
        out.name("request").value(TransactionTimings.getRequestDuration(t, null));
        out.name("latency").value(TransactionTimings.getLatency(t, null));
        out.name("response").value(TransactionTimings.getResponseDuration(t, null));
        out.endObject();

        out.name("speeds").beginObject();
        out.name("overall").value(TransactionTimings.getSpeed(t, null));
        out.name("request").value(TransactionTimings.getRequestSpeed(t, null));
        out.name("response").value(TransactionTimings.getResponseSpeed(t, null));
        out.endObject();
        out.name("totalSize").value(t.getTotalSize());

        // The ssl object appears when either value is known, and the other one is then written as
        // null.
        if (t.getSslProtocol() != null || t.getCipherSuite() != null) {
            out.name("ssl").beginObject();
            out.name("protocol").value(t.getSslProtocol());
            out.name("cipherSuite").value(t.getCipherSuite());
            out.endObject();
        }
        if (t.getAlpnProtocol() != null) {
            out.name("alpn").beginObject().name("protocol").value(t.getAlpnProtocol()).endObject();
        }

        out.name("request").beginObject();
        // Request and response share the same layout through sizes and message; only the response
        // adds status.
        sizes(t.getRequestHandshakeSize(), t.getRequestHeaderSize(), t.getRequestSize());
        message(t.getRequestHeader(), t.getRequestBody(), t.isRequestBodyDecoded(), true);
        out.endObject();

        out.name("response").beginObject();
        out.name("status").value(t.getResponseStatus());
        sizes(t.getResponseHandshakeSize(), t.getResponseHeaderSize(), t.getResponseSize());
        message(t.getResponseHeader(), t.getResponseBody(), t.isResponseBodyDecoded(), false);
        out.endObject();

        out.endObject();
    }

    private static String address(InetAddress address) {
        return address == null ? null : address.getHostAddress();
    }

    private void time(String name, Date date) throws IOException {
        out.name(name).value(AbstractSessionImporter.formatTime(date));
    }

    private void sizes(int handshake, int headers, long body) throws IOException {
        out.name("sizes").beginObject();
        out.name("handshake").value(handshake);
        out.name("headers").value(headers);
        out.name("body").value(body);
        out.endObject();
    }

    private void message(HttpFields header, byte[] body, boolean decoded, boolean request) throws IOException {
        // The Content-Type is looked up with a null default, so a message without one gets a null
        // mimeType and charset.
        String type = ContentTypeUtils.getContentType(header, null);
        // Parameters are dropped: text/html; charset=UTF-8 becomes text/html.
        out.name("mimeType").value(type == null ? null : type.split(";")[0].trim());
        // A charset is written only when the Content-Type names one, and the value written is the
        // one BodyContent resolves from the header.
        out.name("charset").value(header == null || type == null || !type.contains("charset") ? null : BodyContent.charset(header).name());
        out.name("contentEncoding").value(header == null ? null : header.getField("Content-Encoding"));
        // A null header writes no header object at all.
        if (header != null) {
            out.name("header").beginObject();
            out.name("firstLine").value(header.getFirstLine());
            out.name("headers").beginArray();
            // Fields go out as an array of name/value pairs in header order, which keeps repeated
            // names.
            for (int i = 0; i < header.getFieldCount(); i++) {
                out.beginObject().name("name").value(header.getFieldName(i)).name("value").value(header.getFieldValue(i)).endObject();
            }
            out.endArray();
            out.endObject();
        }
        if (body != null) {
            // bodyHeader must be set before handleData, which uses it to pick the text charset.
            bodyHeader = header;
            // The mark is a non-null string only for a decoded body; handleData only tests it for
            // null.
            handleData(body, decoded ? "decoded" : null, request);
        }
    }

    /**
     * Writes one body as the "body" member: text in its charset when it reads back to the same
     * bytes, else base64. decodedMark is non-null when the body is already content-decoded.
     */
    protected void handleData(byte[] data, String decodedMark, boolean request) {
        boolean decoded = decodedMark != null;
        try {
            out.name("body").beginObject();
            // BodyContent.text receives both the decoded flag and the header, so the choice
            // between text and base64 can depend on either.
            String text = BodyContent.text(data, decoded, bodyHeader);
            if (text != null) {
                out.name("text").value(text);
                // The charset is written next to the text so the original bytes can be rebuilt
                // from it.
                out.name("charset").value(BodyContent.charset(bodyHeader).name());
            } else {
                out.name("encoding").value("base64");
                // The basic encoder emits one unbroken base64 string with no line breaks.
                out.name("encoded").value(Base64.getEncoder().encodeToString(data));
            }
            // decoded is written in both branches.
            out.name("decoded").value(decoded);
            out.endObject();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }
}
