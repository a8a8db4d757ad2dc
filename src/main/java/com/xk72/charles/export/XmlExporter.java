/*
 * Writes every transaction of a session as one XML document through a StAX writer, in the shape
 * that XmlImporter parses back. export opens the writer and walks the transactions.
 * writeTransaction writes the scalar fields as attributes and the notes and exception as child
 * elements, then message writes the request and response with their headers and passes any body to
 * writeEntry. The writer and the header of the message being written sit in fields, so writeEntry,
 * which takes only the bytes, can reach both. bodyHeader must therefore be set before each
 * writeEntry call. Stream errors are wrapped in an IOException and passed to rethrow, and its
 * result is thrown.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSource;
import com.xk72.proxy.http.HttpFields;

import java.io.OutputStream;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a session as XML, read back by XmlImporter:
 * {@code <charles-session><transaction ...><request ...><header firstLine=".."><field name=".." value=".."/>
 * </header><body ...>..</body></request><response ...>..</response></transaction></charles-session>}.
 * Bodies go through writeEntry, so a subclass can leave them out.
 */
public class XmlExporter extends AbstractExporter {

    /**
     * Set at the start of each export call; every helper writes through it, so the helpers only
     * work inside an export.
     */
    private XMLStreamWriter out;
    /**
     * Can be null when a message has a body but no header, and is then passed to BodyContent as
     * null.
     */
    private HttpFields bodyHeader;

    @Override
    public String getExtension() {
        return "chlsx";
    }

    @Override
    public String getDescription() {
        return "XML 会话文件";
    }

    @Override
    public void export(TransactionSource source, OutputStream stream) {
        try {
            // The writer encodes in UTF-8 and the declaration below names UTF-8, so the bytes in
            // the file match what the file declares.
            out = XMLOutputFactory.newFactory().createXMLStreamWriter(stream, "UTF-8");
            out.writeStartDocument("UTF-8", "1.0");
            // Newlines are the only text written between elements; XmlImporter moves with nextTag,
            // which skips whitespace, so they do not disturb reading.
            out.writeCharacters("\n");
            out.writeStartElement("charles-session");
            // getTransactions does not declare its element type here, hence the cast; transactions
            // are written in list order.
            for (Transaction t : (List<Transaction>) source.getTransactions()) {
                writeTransaction(t);
            }
            out.writeCharacters("\n");
            out.writeEndElement();
            out.writeEndDocument();
            out.flush();
        } catch (XMLStreamException e) {
            // The IOException keeps the stream error as its cause, and the result of rethrow is
            // what gets thrown out of export.
            throw rethrow(new java.io.IOException(e.getMessage(), e));
        }
    }

    private void attr(String name, Object value) throws XMLStreamException {
        // A null value writes no attribute at all, and XmlImporter then reads null or its own
        // default, such as -1 for a port. Primitive getters are boxed and never null, so ports,
        // sizes and tunnel are always written. A Date goes through
        // AbstractSessionImporter.formatTime; anything else uses toString, so a Boolean becomes
        // true or false.
        if (value != null) {
            out.writeAttribute(name, value instanceof Date ? AbstractSessionImporter.formatTime((Date) value) : value.toString());
        }
    }

    private void writeTransaction(Transaction t) throws XMLStreamException {
        out.writeCharacters("\n");
        // StAX attaches attributes only to the element just started and only before its first
        // child, so every attr call must come before notes, exception and the messages.
        out.writeStartElement("transaction");
        // The enum is written by name, because the importer rebuilds it with
        // ProxyEventStatus.valueOf.
        attr("status", t.getStatus() == null ? null : t.getStatus().name());
        attr("method", t.getMethod());
        attr("protocolVersion", t.getProtocolVersion());
        attr("protocol", t.getProtocol());
        attr("host", t.getHost());
        attr("port", t.getPort());
        attr("actualPort", t.getActualPort());
        attr("path", t.getPath());
        attr("query", t.getQuery());
        // Addresses are written as numeric text through getHostAddress, not as host names.
        attr("remoteAddress", t.getRemoteAddress() == null ? null : t.getRemoteAddress().getHostAddress());
        attr("clientAddress", t.getClientAddress() == null ? null : t.getClientAddress().getHostAddress());
        attr("clientPort", t.getClientPort());
        attr("startTime", t.getStartTime());
        attr("requestBeginTime", t.getRequestBeginTime());
        attr("requestCompleteTime", t.getRequestCompleteTime());
        attr("responseBeginTime", t.getResponseBeginTime());
        attr("endTime", t.getEndTime());
        attr("dnsDuration", t.getDnsDuration());
        attr("connectDuration", t.getConnectDuration());
        attr("sslDuration", t.getSslDuration());
        attr("sslProtocol", t.getSslProtocol());
        attr("cipherSuite", t.getCipherSuite());
        attr("alpnProtocol", t.getAlpnProtocol());
        attr("tunnel", t.isTunnel());
        attr("keptAlive", t.getKeptAlive());
        attr("webSocket", t.getWebSocket());
        if (t.getNotes() != null) {
            out.writeStartElement("notes");
            out.writeCharacters(t.getNotes());
            out.writeEndElement();
        }
        if (t.getException() != null) {
            out.writeStartElement("exception");
            // Only the text survives: the message, or toString when the message is null. The
            // importer wraps that text in a new ProxyException, so the original exception type is
            // not kept.
            out.writeCharacters(t.getException().getMessage() != null ? t.getException().getMessage() : t.getException().toString());
            out.writeEndElement();
        }
        // The request and then the response are written, each under its own element with the same
        // inner layout.
        message("request", t.getRequestHeader(), t.getRequestBody(), t.isRequestBodyDecoded(),
                t.getRequestHandshakeSize(), t.getRequestHeaderSize(), t.getRequestSize());
        message("response", t.getResponseHeader(), t.getResponseBody(), t.isResponseBodyDecoded(),
                t.getResponseHandshakeSize(), t.getResponseHeaderSize(), t.getResponseSize());
        out.writeEndElement();
    }

    private void message(String element, HttpFields header, byte[] body, boolean decoded, int handshake, int headerSize, long size) throws XMLStreamException {
        out.writeStartElement(element);
        // The three sizes are primitives, so they are written on every message even when no header
        // or body follows.
        attr("handshakeSize", handshake);
        attr("headerSize", headerSize);
        attr("bodySize", size);
        if (header != null) {
            out.writeStartElement("header");
            attr("firstLine", header.getFirstLine());
            for (int i = 0; i < header.getFieldCount(); i++) {
                // The attributes written right after writeEmptyElement belong to that empty field
                // element, and no end tag call is needed for it.
                out.writeEmptyElement("field");
                attr("name", header.getFieldName(i));
                attr("value", header.getFieldValue(i));
            }
            out.writeEndElement();
        }
        if (body != null) {
            // This must be set before writeEntry, because writeEntry chooses text or base64 from
            // this header and not from a parameter.
            bodyHeader = header;
            writeEntry(body, element, decoded);
        }
        out.writeEndElement();
    }

    /** Writes a body element: text in its charset when it reads back to the same bytes, else base64. */
    protected void writeEntry(byte[] content, String name, boolean decoded) {
        try {
            out.writeStartElement("body");
            // The decoded flag travels with the body so the importer can restore the matching
            // request or response decoded setting.
            attr("decoded", decoded);
            // A null result from BodyContent.text selects the base64 branch below.
            String text = BodyContent.text(content, decoded, bodyHeader);
            if (text != null) {
                // The charset name is written so the importer can encode the text back to bytes
                // with the same charset.
                attr("charset", BodyContent.charset(bodyHeader).name());
                out.writeCharacters(text);
            } else {
                attr("encoding", "base64");
                // The basic encoder writes no line breaks; the importer's MIME decoder accepts
                // this form as well.
                out.writeCharacters(Base64.getEncoder().encodeToString(content));
            }
            out.writeEndElement();
        } catch (XMLStreamException e) {
            throw rethrow(new java.io.IOException(e.getMessage(), e));
        }
    }
}
