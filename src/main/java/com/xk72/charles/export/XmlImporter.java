/*
 * Rebuilds a Session from an XML document by walking it tag by tag with a StAX reader, the
 * counterpart of XmlExporter. importSession checks the root element and calls readTransaction once
 * for each child. readTransaction sets the scalar fields from attributes, then reads the notes,
 * exception, request and response children, with headers and body nested inside the messages. Each
 * reading loop stops when nextTag reaches the enclosing end tag, so every step must leave the
 * reader on the end tag of what it read. Absent attributes become null or a fixed default.
 */
package com.xk72.charles.export;

import com.xk72.charles.lib.CharsetUtils;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Reads the XML session files XmlExporter writes (.chlsx, .xml). */
public class XmlImporter extends AbstractSessionImporter implements SessionImporter {

    @Override
    public Session importSession(File file, Session session) throws IOException {
        // With no session given, a new one is made; otherwise the read transactions are appended
        // to the given session.
        if (session == null) {
            session = new Session();
        }
        try (InputStream in = new FileInputStream(file)) {
            XMLInputFactory factory = XMLInputFactory.newFactory();
            // With DTD support off, a DOCTYPE in the file is not processed.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader r = factory.createXMLStreamReader(in);
            // nextTag moves from the document start to the first start element, skipping
            // whitespace and comments, so the root name can be checked.
            r.nextTag();
            if (!"charles-session".equals(r.getLocalName())) {
                throw new IOException("不是 XML 会话文件: " + file.getName());
            }
            // nextTag returns START_ELEMENT for each child and END_ELEMENT at the closing root
            // tag, which ends the loop. Every child is read as a transaction whatever its name.
            while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
                session.addTransaction(readTransaction(r));
            }
        } catch (XMLStreamException | IllegalArgumentException e) {
            throw new IOException("无效的 XML 会话文件: " + e.getMessage(), e);
        }
        return session;
    }

    private static int intAttr(XMLStreamReader r, String name, int def) {
        String v = r.getAttributeValue(null, name);
        // A present but non-numeric value throws NumberFormatException, which importSession turns
        // into an IOException.
        return v == null ? def : Integer.parseInt(v);
    }

    private static Long longAttr(XMLStreamReader r, String name) {
        String v = r.getAttributeValue(null, name);
        // A Long object is returned, so an absent attribute stays null and is kept apart from 0.
        return v == null ? null : Long.valueOf(v);
    }

    private static Boolean boolAttr(XMLStreamReader r, String name) {
        String v = r.getAttributeValue(null, name);
        // Boolean.valueOf gives true only for true in any letter case; every other present value
        // reads as false.
        return v == null ? null : Boolean.valueOf(v);
    }

    private Transaction readTransaction(XMLStreamReader r) throws XMLStreamException {
        Transaction t = new Transaction();
        String status = r.getAttributeValue(null, "status");
        // The name must match an enum constant exactly, as the exporter writes it with name().
        t.setStatus(status == null ? null : ProxyEventStatus.valueOf(status));
        t.setMethod(r.getAttributeValue(null, "method"));
        t.setProtocolVersion(r.getAttributeValue(null, "protocolVersion"));
        t.setProtocol(r.getAttributeValue(null, "protocol"));
        t.setHost(r.getAttributeValue(null, "host"));
        // An absent port reads as -1, and so do actualPort and clientPort.
        t.setPort(intAttr(r, "port", -1));
        t.setActualPort(intAttr(r, "actualPort", -1));
        t.setPath(r.getAttributeValue(null, "path"));
        t.setQuery(r.getAttributeValue(null, "query"));
        t.setRemoteAddress(parseAddress(r.getAttributeValue(null, "remoteAddress")));
        t.setClientAddress(parseAddress(r.getAttributeValue(null, "clientAddress")));
        t.setClientPort(intAttr(r, "clientPort", -1));
        t.setStartTime(parseTime(r.getAttributeValue(null, "startTime")));
        t.setRequestBeginTime(parseTime(r.getAttributeValue(null, "requestBeginTime")));
        t.setRequestCompleteTime(parseTime(r.getAttributeValue(null, "requestCompleteTime")));
        t.setResponseBeginTime(parseTime(r.getAttributeValue(null, "responseBeginTime")));
        t.setEndTime(parseTime(r.getAttributeValue(null, "endTime")));
        t.setDnsDuration(longAttr(r, "dnsDuration"));
        t.setConnectDuration(longAttr(r, "connectDuration"));
        t.setSslDuration(longAttr(r, "sslDuration"));
        t.setSslProtocol(r.getAttributeValue(null, "sslProtocol"));
        t.setCipherSuite(r.getAttributeValue(null, "cipherSuite"));
        t.setAlpnProtocol(r.getAttributeValue(null, "alpnProtocol"));
        // tunnel is a primitive flag, so an absent or null attribute becomes false, while
        // keptAlive and webSocket keep null.
        t.setTunnel(Boolean.TRUE.equals(boolAttr(r, "tunnel")));
        t.setKeptAlive(boolAttr(r, "keptAlive"));
        t.setWebSocket(boolAttr(r, "webSocket"));
        // Children come after all attributes are read, so protocolVersion is already set when a
        // header is built below.
        while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
            String name = r.getLocalName();
            if (name.equals("notes")) {
                t.setNotes(r.getElementText());
            } else if (name.equals("exception")) {
                // Only the text comes back, so the restored exception is always a ProxyException
                // with that text as its message.
                t.setException(new ProxyException(r.getElementText()));
            } else if (name.equals("request") || name.equals("response")) {
                boolean request = name.equals("request");
                // Absent sizes read as a handshake size of 0 and a header size of -1; an absent
                // bodySize leaves the transaction's own size untouched.
                int handshake = intAttr(r, "handshakeSize", 0);
                int headerSize = intAttr(r, "headerSize", -1);
                Long size = longAttr(r, "bodySize");
                HttpFields header = null;
                BodyContent body = null;
                while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
                    if (r.getLocalName().equals("header")) {
                        // The header type follows the transaction's protocolVersion: HTTP/2.0 gets
                        // Http2Fields and any other value gets HttpFields.
                        header = "HTTP/2.0".equals(t.getProtocolVersion()) ? new Http2Fields() : new HttpFields();
                        header.setFirstLine(r.getAttributeValue(null, "firstLine"));
                        // Each loop turn starts on a field start tag. The field is read from its
                        // attributes, then the nextTag below moves onto its end tag, which an
                        // empty element still produces. The loop ends on the closing header tag.
                        while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
                            header.addField(r.getAttributeValue(null, "name"), r.getAttributeValue(null, "value"));
                            r.nextTag();
                        }
                    } else {
                        // Any child other than header is read as the body, and a later body
                        // replaces an earlier one.
                        boolean decoded = Boolean.TRUE.equals(boolAttr(r, "decoded"));
                        String charset = r.getAttributeValue(null, "charset");
                        boolean base64 = "base64".equals(r.getAttributeValue(null, "encoding"));
                        // getElementText leaves the reader on the body's end tag, as the enclosing
                        // loop needs.
                        String text = r.getElementText();
                        // The MIME decoder also accepts base64 split by line breaks; plain text is
                        // turned back into bytes with the charset named in the attribute.
                        body = new BodyContent(base64 ? Base64.getMimeDecoder().decode(text) : CharsetUtils.toBytes(charset, text), decoded);
                    }
                }
                if (request) {
                    t.setRequestHeader(header);
                    t.setRequestHandshakeSize(handshake);
                    t.setRequestHeaderSize(headerSize);
                    // A message without a body element keeps whatever body and decoded flag the
                    // new transaction starts with.
                    if (body != null) {
                        t.setRequestBody(body.body);
                        t.setRequestBodyDecoded(body.decoded);
                    }
                    if (size != null) {
                        t.setRequestSize(size);
                    }
                } else {
                    t.setResponseHeader(header);
                    t.setResponseHandshakeSize(handshake);
                    t.setResponseHeaderSize(headerSize);
                    if (body != null) {
                        t.setResponseBody(body.body);
                        t.setResponseBodyDecoded(body.decoded);
                    }
                    if (size != null) {
                        t.setResponseSize(size);
                    }
                }
            } else {
                // An unknown child is consumed with getElementText, which leaves the reader on its
                // end tag so the loop can go on.
                r.getElementText();
            }
        }
        return t;
    }
}
