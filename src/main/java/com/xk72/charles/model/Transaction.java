/*
 * Holds everything recorded about one proxied exchange: the request line and addresses, timings,
 * TLS details for the client and server sides, WebSocket frames, and each side's header and raw
 * body. Most members are plain fields with getters and setters. The derived values are the URL
 * text, the sizes and the decoded bodies. A size is the explicitly set value when there is one,
 * otherwise it is measured from the stored header or body, and the totals add handshake, header
 * and body sizes. Decoded bodies pass through decode, which reads Content-Encoding, and then
 * asString, which reads the Content-Type charset. Only the status is volatile, and only the
 * WebSocket members lock the object.
 */
package com.xk72.charles.model;

import com.xk72.net.Location;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.ssl.SSLExtension;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.proxy.websocket.WebSocketMessage$Source;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * One request and its response, as recorded or loaded. A body is kept as received: encoded by its
 * Content-Encoding unless the matching "decoded" flag is set.
 */
public class Transaction extends ModelNode implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Volatile, so a status written on one thread is seen by readers on other threads without any
     * locking.
     */
    private volatile ProxyEventStatus status;
    private String method;
    private String protocolVersion;
    private String protocol;
    private String host;
    /**
     * -1 means the URL names no port; toString then leaves the port out and toLocation passes no
     * port.
     */
    private int port = -1;
    private int actualPort = -1;
    private String path;
    private String query;
    private InetAddress clientAddress;
    private int clientPort = -1;
    private InetAddress remoteAddress;
    private Exception exception;
    private String notes;

    private Date startTime, requestBeginTime, requestCompleteTime, responseBeginTime, endTime;
    /**
     * Boxed, so each can be null where no duration was recorded.
     */
    private Long dnsDuration, connectDuration, sslDuration;

    private String sslProtocol, cipherSuite, alpnProtocol;
    private String clientSslProtocol, clientProposedSslProtocol, clientCipherSuite, clientProposedCipherSuites;
    private String clientProposedAlpnProtocols, proposedAlpnProtocols;
    private byte[] sslSessionID, proposedSslSessionID, clientSslSessionID, clientProposedSslSessionID;
    private byte sslAlert;
    private List<Certificate> clientCertificates, serverCertificates;
    private List<SSLExtension> clientProposedExtensions, clientExtensions, proposedExtensions, serverExtensions;
    /**
     * Transient, so this field and interruptableChannel are not serialized and are null after
     * deserialization until set again.
     */
    private transient Map<String, Object> connectionAttributes;
    private transient Connection interruptableChannel;

    private boolean tunnel;
    /**
     * Tri-state, so callers must check for null before unboxing, or a NullPointerException
     * follows.
     */
    private Boolean keptAlive, clientKeptAlive, webSocket;
    /**
     * Created lazily by addWebSocketMessage and changed only under this object's lock, as are the
     * four counters that method updates.
     */
    private List<WebSocketMessage> webSocketMessages;
    private int messagesSent, messagesReceived, controlFramesSent, controlFramesReceived;

    /**
     * Either header may be null; every derived getter here that reads a header checks for that.
     */
    private HttpFields requestHeader, responseHeader;
    /**
     * null means no body, as hasRequestBody and hasResponseBody report; an empty array still
     * counts as a body.
     */
    private byte[] requestBody, responseBody;
    /**
     * When true, the stored body is already plain, so decode returns it without reading
     * Content-Encoding.
     */
    private boolean requestBodyDecoded, responseBodyDecoded;
    /**
     * -1 means not set, and the getters then measure the stored header or body instead; any value
     * from 0 up overrides that.
     */
    private int requestHeaderSize = -1, responseHeaderSize = -1;
    private long requestSize = -1, responseSize = -1;
    /**
     * Default 0, so the totals add nothing for a handshake until one is set.
     */
    private int requestHandshakeSize, responseHandshakeSize;

    // --- status

    public ProxyEventStatus getStatus() { return status; }
    public void setStatus(ProxyEventStatus status) { this.status = status; }

    /** The name shown to the user; "" for null. */
    public static String getStatusName(ProxyEventStatus status) {
        if (status == null) {
            return "";
        }
        // Four constants get a localized display name; any other constant shows its enum name.
        switch (status) {
            case SENDING_REQUEST: return "正在发送请求";
            case RECEIVING_RESPONSE: return "正在接收响应";
            case COMPLETE: return "完成";
            case FAILED: return "失败";
            default: return status.name();
        }
    }

    /** Reads a status from its shown name or its constant name, in any case. */
    public static ProxyEventStatus parseStatus(String s) {
        // Tries each constant in declaration order. The display name must match exactly, while the
        // enum name may match in any case, so "complete" and "COMPLETE" both give COMPLETE. A null
        // or unmatched string reaches the throw.
        for (ProxyEventStatus status : ProxyEventStatus.values()) {
            if (getStatusName(status).equals(s) || status.name().equalsIgnoreCase(s)) {
                return status;
            }
        }
        throw new IllegalArgumentException("未知状态: " + s);
    }

    /** The response status code, or -1 when there is no response header. */
    public int getResponseStatus() {
        // Delegates to the header's own status; -1 covers any time no response header has been
        // set.
        return responseHeader != null ? responseHeader.getResponseStatus() : -1;
    }

    // --- request line and addresses

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getProtocolVersion() { return protocolVersion; }
    public void setProtocolVersion(String protocolVersion) { this.protocolVersion = protocolVersion; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    /** -1 when the URL names no port. */
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    /** The port connected to, -1 when unknown. */
    public int getActualPort() { return actualPort; }
    public void setActualPort(int actualPort) { this.actualPort = actualPort; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    public InetAddress getClientAddress() { return clientAddress; }
    public void setClientAddress(InetAddress clientAddress) { this.clientAddress = clientAddress; }
    public int getClientPort() { return clientPort; }
    public void setClientPort(int clientPort) { this.clientPort = clientPort; }
    public InetAddress getRemoteAddress() { return remoteAddress; }
    public void setRemoteAddress(InetAddress remoteAddress) { this.remoteAddress = remoteAddress; }
    public Exception getException() { return exception; }
    public void setException(Exception exception) { this.exception = exception; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    /** The path with its query, e.g. "/a/b.html?x=1". */
    public String getFile() {
        // Either part may be null: path "/a" with no query gives "/a", no path with query "x=1"
        // gives "?x=1", and both null give "". An empty query "" still adds a trailing "?".
        return (path != null ? path : "") + (query != null ? "?" + query : "");
    }

    /** The last segment of the path. */
    public String getFileName() {
        // Takes everything after the last '/': "/a/b.html" gives "b.html" and "/a/" gives "". A
        // path with no slash comes back whole, because lastIndexOf returns -1 and the substring
        // starts at 0.
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    // --- times

    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getRequestBeginTime() { return requestBeginTime; }
    public void setRequestBeginTime(Date requestBeginTime) { this.requestBeginTime = requestBeginTime; }
    public Date getRequestCompleteTime() { return requestCompleteTime; }
    public void setRequestCompleteTime(Date requestCompleteTime) { this.requestCompleteTime = requestCompleteTime; }
    public Date getResponseBeginTime() { return responseBeginTime; }
    public void setResponseBeginTime(Date responseBeginTime) { this.responseBeginTime = responseBeginTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public Long getDnsDuration() { return dnsDuration; }
    public void setDnsDuration(Long dnsDuration) { this.dnsDuration = dnsDuration; }
    public Long getConnectDuration() { return connectDuration; }
    public void setConnectDuration(Long connectDuration) { this.connectDuration = connectDuration; }
    public Long getSslDuration() { return sslDuration; }
    public void setSslDuration(Long sslDuration) { this.sslDuration = sslDuration; }

    // --- TLS

    public String getSslProtocol() { return sslProtocol; }
    public void setSslProtocol(String sslProtocol) { this.sslProtocol = sslProtocol; }
    public String getCipherSuite() { return cipherSuite; }
    public void setCipherSuite(String cipherSuite) { this.cipherSuite = cipherSuite; }
    public String getAlpnProtocol() { return alpnProtocol; }
    public void setAlpnProtocol(String alpnProtocol) { this.alpnProtocol = alpnProtocol; }
    public String getClientSslProtocol() { return clientSslProtocol; }
    public void setClientSslProtocol(String clientSslProtocol) { this.clientSslProtocol = clientSslProtocol; }
    public String getClientProposedSslProtocol() { return clientProposedSslProtocol; }
    public void setClientProposedSslProtocol(String s) { this.clientProposedSslProtocol = s; }
    public String getClientCipherSuite() { return clientCipherSuite; }
    public void setClientCipherSuite(String clientCipherSuite) { this.clientCipherSuite = clientCipherSuite; }
    public String getClientProposedCipherSuites() { return clientProposedCipherSuites; }
    public void setClientProposedCipherSuites(String s) { this.clientProposedCipherSuites = s; }
    public String getClientProposedAlpnProtocols() { return clientProposedAlpnProtocols; }
    public void setClientProposedAlpnProtocols(String s) { this.clientProposedAlpnProtocols = s; }
    public String getProposedAlpnProtocols() { return proposedAlpnProtocols; }
    public void setProposedAlpnProtocols(String s) { this.proposedAlpnProtocols = s; }
    public byte[] getSslSessionID() { return sslSessionID; }
    public void setSslSessionID(byte[] id) { this.sslSessionID = id; }
    public byte[] getProposedSslSessionID() { return proposedSslSessionID; }
    public void setProposedSslSessionID(byte[] id) { this.proposedSslSessionID = id; }
    public byte[] getClientSslSessionID() { return clientSslSessionID; }
    public void setClientSslSessionID(byte[] id) { this.clientSslSessionID = id; }
    public byte[] getClientProposedSslSessionID() { return clientProposedSslSessionID; }
    public void setClientProposedSslSessionID(byte[] id) { this.clientProposedSslSessionID = id; }
    /** The TLS alert code, 0 for none. */
    public byte getSslAlert() { return sslAlert; }
    public void setSslAlert(byte sslAlert) { this.sslAlert = sslAlert; }
    public List<Certificate> getClientCertificates() { return clientCertificates; }
    public void setClientCertificates(List<Certificate> c) { this.clientCertificates = c; }
    public List<Certificate> getServerCertificates() { return serverCertificates; }
    public void setServerCertificates(List<Certificate> c) { this.serverCertificates = c; }
    public List<SSLExtension> getClientProposedExtensions() { return clientProposedExtensions; }
    public void setClientProposedExtensions(List<SSLExtension> e) { this.clientProposedExtensions = e; }
    public List<SSLExtension> getClientExtensions() { return clientExtensions; }
    public void setClientExtensions(List<SSLExtension> e) { this.clientExtensions = e; }
    public List<SSLExtension> getProposedExtensions() { return proposedExtensions; }
    public void setProposedExtensions(List<SSLExtension> e) { this.proposedExtensions = e; }
    public List<SSLExtension> getServerExtensions() { return serverExtensions; }
    public void setServerExtensions(List<SSLExtension> e) { this.serverExtensions = e; }
    public Map<String, Object> getConnectionAttributes() { return connectionAttributes; }
    public void setConnectionAttributes(Map<String, Object> a) { this.connectionAttributes = a; }
    /** The live connection while the exchange runs; null once loaded from a file. */
    public Connection getInterruptableChannel() { return interruptableChannel; }
    public void setInterruptableChannel(Connection c) { this.interruptableChannel = c; }

    // --- connection flags and WebSocket

    public boolean isTunnel() { return tunnel; }
    public void setTunnel(boolean tunnel) { this.tunnel = tunnel; }
    /** null when unknown. */
    public Boolean getKeptAlive() { return keptAlive; }
    public void setKeptAlive(Boolean keptAlive) { this.keptAlive = keptAlive; }
    public Boolean getClientKeptAlive() { return clientKeptAlive; }
    public void setClientKeptAlive(Boolean clientKeptAlive) { this.clientKeptAlive = clientKeptAlive; }
    public Boolean getWebSocket() { return webSocket; }
    public void setWebSocket(Boolean webSocket) { this.webSocket = webSocket; }

    /**
     * Returns a copy taken under the lock, so callers can iterate while frames are added or
     * trimmed. With no frames yet, the result is a new empty list rather than null.
     */
    public synchronized List<WebSocketMessage> getWebSocketMessages() {
        return webSocketMessages == null ? new ArrayList<>() : new ArrayList<>(webSocketMessages);
    }

    /** Records one WebSocket frame and counts it as sent (from the client) or received. */
    public synchronized void addWebSocketMessage(WebSocketMessage message) {
        if (webSocketMessages == null) {
            webSocketMessages = new ArrayList<>();
        }
        webSocketMessages.add(message);
        // Any source other than CLIENT counts as received.
        boolean sent = message.getSource() == WebSocketMessage$Source.CLIENT;
        // Control frames and data messages are counted apart, so each frame raises exactly one of
        // the four counters.
        if (message.getType().isControl()) {
            if (sent) controlFramesSent++; else controlFramesReceived++;
        } else {
            if (sent) messagesSent++; else messagesReceived++;
        }
    }

    /** Drops the oldest messages beyond max (the recording limit; below 0 keeps all). */
    public synchronized void trimWebSocketMessages(int max) {
        // A negative max, a null list or a list no longer than max is left as is. Example: 10
        // frames with max 4 clear subList(0, 6) and keep the newest 4; max 0 clears all. The
        // counters are not lowered, so they still include trimmed frames.
        if (max >= 0 && webSocketMessages != null && webSocketMessages.size() > max) {
            webSocketMessages.subList(0, webSocketMessages.size() - max).clear();
        }
    }

    public int getMessagesSent() { return messagesSent; }
    public int getMessagesReceived() { return messagesReceived; }
    public int getControlFramesSent() { return controlFramesSent; }
    public int getControlFramesReceived() { return controlFramesReceived; }

    // --- request

    public HttpFields getRequestHeader() { return requestHeader; }
    public void setRequestHeader(HttpFields requestHeader) { this.requestHeader = requestHeader; }
    public byte[] getRequestBody() { return requestBody; }
    public void setRequestBody(byte[] requestBody) { this.requestBody = requestBody; }
    public boolean isRequestBodyDecoded() { return requestBodyDecoded; }
    public void setRequestBodyDecoded(boolean decoded) { this.requestBodyDecoded = decoded; }
    public boolean hasRequestBody() { return requestBody != null; }
    /**
     * Each call wraps the same array in a new stream, so reading one stream does not use up
     * another.
     */
    public InputStream getRequestBodyStream() { return requestBody == null ? null : new ByteArrayInputStream(requestBody); }
    /** The header's size on the wire; measured from the header unless set. */
    public int getRequestHeaderSize() { return requestHeaderSize >= 0 ? requestHeaderSize : headerSize(requestHeader); }
    public void setRequestHeaderSize(int size) { this.requestHeaderSize = size; }
    /** The body's size as transferred; the stored body's length unless set. */
    public long getRequestSize() { return requestSize >= 0 ? requestSize : length(requestBody); }
    public void setRequestSize(long size) { this.requestSize = size; }
    public int getRequestHandshakeSize() { return requestHandshakeSize; }
    public void setRequestHandshakeSize(int size) { this.requestHandshakeSize = size; }
    public String getRequestContentEncoding() { return contentEncoding(requestHeader); }
    /**
     * Decoding runs on every call and the result is not cached, so a gzip body is inflated again
     * each time.
     */
    public byte[] getDecodedRequestBody() { return decode(requestBody, requestBodyDecoded, requestHeader); }
    /**
     * Can differ from getRequestSize: 300 stored gzip bytes that inflate to 1200 give 1200 here
     * and, with no size set, 300 there.
     */
    public long getDecodedRequestSize() { return length(getDecodedRequestBody()); }
    public String getDecodedRequestBodyAsString() { return asString(getDecodedRequestBody(), requestHeader); }
    /**
     * Example: handshake 0, a header measured at 250 and a 1000-byte body give 1250. The body
     * counts at its stored, possibly still encoded length.
     */
    public long getTotalRequestSize() { return requestHandshakeSize + getRequestHeaderSize() + getRequestSize(); }

    // --- response

    public HttpFields getResponseHeader() { return responseHeader; }
    public void setResponseHeader(HttpFields responseHeader) { this.responseHeader = responseHeader; }
    public byte[] getResponseBody() { return responseBody; }
    public void setResponseBody(byte[] responseBody) { this.responseBody = responseBody; }
    public boolean isResponseBodyDecoded() { return responseBodyDecoded; }
    public void setResponseBodyDecoded(boolean decoded) { this.responseBodyDecoded = decoded; }
    public boolean hasResponseBody() { return responseBody != null; }
    public InputStream getResponseBodyStream() { return responseBody == null ? null : new ByteArrayInputStream(responseBody); }
    public int getResponseHeaderSize() { return responseHeaderSize >= 0 ? responseHeaderSize : headerSize(responseHeader); }
    public void setResponseHeaderSize(int size) { this.responseHeaderSize = size; }
    public long getResponseSize() { return responseSize >= 0 ? responseSize : length(responseBody); }
    public void setResponseSize(long size) { this.responseSize = size; }
    public int getResponseHandshakeSize() { return responseHandshakeSize; }
    public void setResponseHandshakeSize(int size) { this.responseHandshakeSize = size; }
    public String getResponseContentEncoding() { return contentEncoding(responseHeader); }
    /**
     * Uses the response's own header and decoded flag, so each side is decoded independently of
     * the other.
     */
    public byte[] getDecodedResponseBody() { return decode(responseBody, responseBodyDecoded, responseHeader); }
    public long getDecodedResponseSize() { return length(getDecodedResponseBody()); }
    public String getDecodedResponseBodyAsString() { return asString(getDecodedResponseBody(), responseHeader); }
    public long getTotalResponseSize() { return responseHandshakeSize + getResponseHeaderSize() + getResponseSize(); }

    public long getTotalSize() {
        // Sum of both sides' handshake, header and body sizes; with nothing recorded and no sizes
        // set it is 0.
        return getTotalRequestSize() + getTotalResponseSize();
    }

    // --- helpers

    private static int headerSize(Fields header) {
        // A null header counts as 0 bytes; otherwise the size comes from the header's text through
        // Fields.byteLength.
        return header == null ? 0 : Fields.byteLength(header.toString());
    }

    private static long length(byte[] b) {
        // A missing body counts as 0 bytes, so callers get 0 rather than an exception.
        return b == null ? 0 : b.length;
    }

    private static String contentEncoding(HttpFields header) {
        String value = header == null ? null : header.getField("Content-Encoding");
        // Trims the value and maps absent, blank and "identity" (in any case) to null, meaning
        // nothing to undo. For example, " GZIP " gives "GZIP" and "Identity" gives null. The case
        // is kept here; decode lowercases it.
        return value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("identity") ? null : value.trim();
    }

    /** Undoes gzip and deflate; a body in another or a broken encoding is returned as it is. */
    private static byte[] decode(byte[] body, boolean decoded, HttpFields header) {
        String encoding = contentEncoding(header);
        // Returns the stored array itself when there is nothing to undo: no body, already decoded,
        // or no encoding.
        if (body == null || decoded || encoding == null) {
            return body;
        }
        // Lowercased so "GZIP" and "gzip" both match; a list of codings such as "gzip, br" matches
        // neither branch and falls through to the final return.
        encoding = encoding.toLowerCase();
        try {
            if (encoding.equals("gzip") || encoding.equals("x-gzip")) {
                // A bad gzip header or truncated data surfaces as an IOException from the stream
                // and is caught below.
                return readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            } else if (encoding.equals("deflate")) {
                // zlib-wrapped as the standard says, or raw deflate as some servers send
                boolean zlib = body.length > 1 && (body[0] & 0x0f) == 8 && ((body[0] & 0xff) << 8 | (body[1] & 0xff)) % 31 == 0;
                // The test applies the zlib header rule: the low 4 bits of the first byte give
                // method 8, and the first two bytes, read as a big-endian number, divide by 31.
                // Example: 0x78 0x9C gives 8 and 30876 = 31 × 996, so zlib is true and the
                // Inflater expects the wrapper. Otherwise nowrap is true and the bytes are read as
                // raw deflate.
                return readAll(new InflaterInputStream(new ByteArrayInputStream(body), new Inflater(!zlib)));
            }
        } catch (IOException e) {
            // A read failure gives back the body as stored instead of failing the caller.
            return body;
        }
        // Reached for any encoding other than gzip, x-gzip and deflate.
        return body;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the decoding stream even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies until end of stream, so the output holds the whole decoded body.
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Decodes with the Content-Type charset, else UTF-8. */
    private static String asString(byte[] body, HttpFields header) {
        if (body == null) {
            return null;
        }
        // UTF-8 is kept unless a usable charset parameter appears.
        Charset charset = StandardCharsets.UTF_8;
        String type = header == null ? null : header.getField("Content-Type");
        if (type != null) {
            // Checks each ';'-separated parameter, and the last valid charset wins. Example: for
            // text/html; charset="ISO-8859-1" the part charset="ISO-8859-1" loses its 8-character
            // prefix and its quotes, giving ISO-8859-1.
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        // Charset.forName throws unchecked exceptions for illegal or unsupported
                        // names, including an empty one, and the catch keeps the charset chosen so
                        // far.
                        charset = Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        // unknown charset: keep UTF-8
                    }
                }
            }
        }
        // new String replaces malformed bytes instead of throwing, so a wrong charset yields odd
        // text rather than an error.
        return new String(body, charset);
    }

    @Override
    public Location toLocation() {
        // The -1 sentinel becomes a null port; any other port is passed as its decimal text.
        return new Location(protocol, host, port == -1 ? null : String.valueOf(port), path, query);
    }

    @Override
    public Object clone() {
        // The class is Cloneable, so the catch is not expected to run; if it does, it rethrows as
        // an unchecked InternalError.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** The URL, e.g. "https://example.com:8443/a?b=1". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        if (port != -1) {
            sb.append(':').append(port);
        }
        return sb.append(getFile()).toString();
    }
}
