/*
 * Carries the state of one proxied exchange as a mutable bean passed between the proxy server, its
 * filters and its listeners. It holds the request target split into scheme, host, port, path and
 * query, and where to actually connect, which falls back to those URL parts. It also holds the
 * client side, headers and bodies with their sizes, status and exception, timings, and TLS details
 * both proposed and negotiated. getFile, toLocation, toURL and toString rebuild the URL from the
 * parts. Only the three attribute methods are synchronized; the other fields are read and written
 * without locking.
 */
package com.xk72.proxy;

import com.xk72.net.Location;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.http.HttpFields;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One exchange through the proxy: the request's URL parts, routing, headers, bodies, times and
 * outcome. Filters change the routing and headers; listeners record it.
 */
public class ProxyEvent {
    /**
     * Fixed at construction; all other state is set later through setters.
     */
    private final ProxyServer server;

    private String method;
    private String protocolVersion;
    private String protocol;
    private String host;
    /**
     * -1 means the URL has no explicit port. getActualPort, toLocation, toURL and toString each
     * treat -1 that way.
     */
    private int port = -1;
    /**
     * Starts at 80 and is used by getActualPort whenever port is -1, so a caller handling another
     * scheme must set it.
     */
    private int defaultPort = 80;
    private String path;
    private String query;

    private InetAddress remoteAddress;
    /**
     * 0 means unset; getRemotePort then falls back to the URL's actual port.
     */
    private int remotePort;
    /**
     * Being non-null is the only thing isMapped checks, so setting it back to null clears the
     * mapped state.
     */
    private String originalHost;
    private boolean tunnel;

    private InetAddress clientAddress;
    /**
     * -1 until the client's port is recorded.
     */
    private int clientPort = -1;
    private boolean keptAlive;
    private boolean clientKeptAlive;

    private HttpFields requestHeader;
    private HttpFields responseHeader;
    private byte[] requestBody;
    private byte[] responseBody;
    private boolean responseBodyDecoded;
    private boolean wantResponseBodyDecoded;
    /**
     * Header sizes are ints while body sizes are longs, since a body or tunnel stream can pass the
     * int range.
     */
    private int requestHeaderSize;
    private int responseHeaderSize;
    private long requestSize;
    private long responseSize;

    /**
     * Every new event begins in SENDING_REQUEST until the server advances it.
     */
    private ProxyEventStatus status = ProxyEventStatus.SENDING_REQUEST;
    private Exception exception;

    /**
     * The Date objects are stored as passed, not copied, so changing one afterwards changes the
     * recorded time.
     */
    private Date startTime, requestBeginTime, requestCompleteTime, responseBeginTime, endTime;
    /**
     * Boxed, so they stay null until set.
     */
    private Long dnsDuration, connectDuration;

    private String clientProposedSslProtocol;
    private byte[] clientProposedSslSessionID;
    private List<String> clientProposedAlpnProtocols;
    private List<String> clientProposedCipherSuites;
    private List<?> clientProposedExtensions;

    private Connection connection;

    /**
     * Keys may be any object. The map is touched only through the three synchronized methods,
     * which guard it with this instance's lock.
     */
    private final Map<Object, Object> attributes = new HashMap<Object, Object>();

    public ProxyEvent(ProxyServer server) {
        this.server = server;
    }

    public ProxyServer getServer() {
        return server;
    }

    /** The client connection the exchange came on (null for imported exchanges). */
    public Connection getConnection() { return connection; }
    public void setConnection(Connection connection) { this.connection = connection; }

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getProtocolVersion() { return protocolVersion; }
    public void setProtocolVersion(String protocolVersion) { this.protocolVersion = protocolVersion; }

    /** The URL scheme, e.g. "http". */
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    /** The explicit port of the URL, or -1 when the default applies. */
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public int getDefaultPort() { return defaultPort; }
    public void setDefaultPort(int defaultPort) { this.defaultPort = defaultPort; }
    /** The port the URL means: the explicit one, else the default. */
    public int getActualPort() { return port != -1 ? port : defaultPort; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    /** The query without '?', or null. */
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    /** Path and query, as in a request line. */
    public String getFile() {
        // For example, path "/a" and query "x=1" give "/a?x=1", and both null give "". An empty
        // query still adds the '?'.
        return (path != null ? path : "") + (query != null ? "?" + query : "");
    }

    public void setFile(String file) {
        // The split is at the first '?': "/a?x=1?y" gives path "/a" and query "x=1?y". "/a?" gives
        // an empty query rather than null, so getFile returns "/a?" again. A null file throws
        // NullPointerException.
        int q = file.indexOf('?');
        path = q == -1 ? file : file.substring(0, q);
        query = q == -1 ? null : file.substring(q + 1);
    }

    public Location toLocation() {
        // A missing explicit port is passed to Location as null, not as "-1".
        return new Location(protocol, host, port == -1 ? null : String.valueOf(port), path, query);
    }

    public URL toURL() throws MalformedURLException {
        // With port -1, java.net.URL uses the protocol's default port. A protocol with no handler
        // throws MalformedURLException.
        return new URL(protocol, host, port, getFile());
    }

    /** Address to connect to; null means resolve the host. */
    public InetAddress getRemoteAddress() { return remoteAddress; }
    public void setRemoteAddress(InetAddress remoteAddress) { this.remoteAddress = remoteAddress; }
    /** Port to connect to; 0 means the URL's actual port. */
    public int getRemotePort() { return remotePort > 0 ? remotePort : getActualPort(); }
    public void setRemotePort(int remotePort) { this.remotePort = remotePort; }
    public String getOriginalHost() { return originalHost; }
    public void setOriginalHost(String originalHost) { this.originalHost = originalHost; }
    /** True once a filter mapped the request to another host. */
    public boolean isMapped() { return originalHost != null; }
    public boolean isTunnel() { return tunnel; }
    public void setTunnel(boolean tunnel) { this.tunnel = tunnel; }

    public InetAddress getClientAddress() { return clientAddress; }
    public void setClientAddress(InetAddress clientAddress) { this.clientAddress = clientAddress; }
    public int getClientPort() { return clientPort; }
    public void setClientPort(int clientPort) { this.clientPort = clientPort; }
    /** The server connection was reused from an earlier exchange. */
    public boolean isKeptAlive() { return keptAlive; }
    public void setKeptAlive(boolean keptAlive) { this.keptAlive = keptAlive; }
    /** The client connection was reused from an earlier exchange. */
    public boolean isClientKeptAlive() { return clientKeptAlive; }
    public void setClientKeptAlive(boolean clientKeptAlive) { this.clientKeptAlive = clientKeptAlive; }

    public HttpFields getRequestHeader() { return requestHeader; }
    public void setRequestHeader(HttpFields requestHeader) { this.requestHeader = requestHeader; }
    public HttpFields getResponseHeader() { return responseHeader; }
    public void setResponseHeader(HttpFields responseHeader) { this.responseHeader = responseHeader; }
    public byte[] getRequestBody() { return requestBody; }
    public void setRequestBody(byte[] requestBody) { this.requestBody = requestBody; }
    public byte[] getResponseBody() { return responseBody; }
    public void setResponseBody(byte[] responseBody) { this.responseBody = responseBody; }
    /** The recorded response body was decoded from its Content-Encoding. */
    public boolean isResponseBodyDecoded() { return responseBodyDecoded; }
    public void setResponseBodyDecoded(boolean responseBodyDecoded) { this.responseBodyDecoded = responseBodyDecoded; }
    /** A filter asks for receivingResponseBody to see the decoded body. */
    public void setWantResponseBodyDecoded() { this.wantResponseBodyDecoded = true; }
    public boolean isWantResponseBodyDecoded() { return wantResponseBodyDecoded; }
    public int getRequestHeaderSize() { return requestHeaderSize; }
    public void setRequestHeaderSize(int requestHeaderSize) { this.requestHeaderSize = requestHeaderSize; }
    public int getResponseHeaderSize() { return responseHeaderSize; }
    public void setResponseHeaderSize(int responseHeaderSize) { this.responseHeaderSize = responseHeaderSize; }
    /** Body bytes sent by the client (or relayed through a tunnel). */
    public long getRequestSize() { return requestSize; }
    public void setRequestSize(long requestSize) { this.requestSize = requestSize; }
    public long getResponseSize() { return responseSize; }
    public void setResponseSize(long responseSize) { this.responseSize = responseSize; }

    public ProxyEventStatus getStatus() { return status; }
    public void setStatus(ProxyEventStatus status) { this.status = status; }
    public Exception getException() { return exception; }
    public void setException(Exception exception) { this.exception = exception; }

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

    public String getClientProposedSslProtocol() { return clientProposedSslProtocol; }
    public void setClientProposedSslProtocol(String p) { this.clientProposedSslProtocol = p; }
    public byte[] getClientProposedSslSessionID() { return clientProposedSslSessionID; }
    public void setClientProposedSslSessionID(byte[] id) { this.clientProposedSslSessionID = id; }
    public List<String> getClientProposedAlpnProtocols() { return clientProposedAlpnProtocols; }
    public void setClientProposedAlpnProtocols(List<String> p) { this.clientProposedAlpnProtocols = p; }
    public List<String> getClientProposedCipherSuites() { return clientProposedCipherSuites; }
    public void setClientProposedCipherSuites(List<String> c) { this.clientProposedCipherSuites = c; }
    /** The TLS extensions of the client hello (com.xk72.proxy.ssl.SSLExtension elements). */
    public List<?> getClientProposedExtensions() { return clientProposedExtensions; }
    public void setClientProposedExtensions(List<?> e) { this.clientProposedExtensions = e; }

    // TLS as negotiated: with the origin (ssl*, cipherSuite, alpnProtocol) and with the client (client*)
    private String sslProtocol, cipherSuite, alpnProtocol, clientSslProtocol, clientCipherSuite;
    private byte[] sslSessionID, clientSslSessionID;
    /**
     * Certificate lists are kept as given, without copying.
     */
    private List<java.security.cert.Certificate> serverCertificates, clientCertificates;

    public String getSslProtocol() { return sslProtocol; }
    public void setSslProtocol(String p) { this.sslProtocol = p; }
    public String getCipherSuite() { return cipherSuite; }
    public void setCipherSuite(String c) { this.cipherSuite = c; }
    public String getAlpnProtocol() { return alpnProtocol; }
    public void setAlpnProtocol(String p) { this.alpnProtocol = p; }
    public String getClientSslProtocol() { return clientSslProtocol; }
    public void setClientSslProtocol(String p) { this.clientSslProtocol = p; }
    public String getClientCipherSuite() { return clientCipherSuite; }
    public void setClientCipherSuite(String c) { this.clientCipherSuite = c; }
    public byte[] getSslSessionID() { return sslSessionID; }
    public void setSslSessionID(byte[] id) { this.sslSessionID = id; }
    public byte[] getClientSslSessionID() { return clientSslSessionID; }
    public void setClientSslSessionID(byte[] id) { this.clientSslSessionID = id; }
    /** The origin's certificate chain. */
    public List<java.security.cert.Certificate> getServerCertificates() { return serverCertificates; }
    public void setServerCertificates(List<java.security.cert.Certificate> c) { this.serverCertificates = c; }
    /** The client certificate chain presented to the origin. */
    public List<java.security.cert.Certificate> getClientCertificates() { return clientCertificates; }
    public void setClientCertificates(List<java.security.cert.Certificate> c) { this.clientCertificates = c; }

    public synchronized Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public synchronized void setAttribute(Object key, Object value) {
        // A null value removes the key, so the map never holds nulls and getAttribute returns null
        // for absent and cleared keys alike.
        if (value == null) attributes.remove(key);
        else attributes.put(key, value);
    }

    /** Appends to the list stored under key, e.g. the notes under "com.xk72.charles.NOTES". */
    @SuppressWarnings("unchecked")
    public synchronized void addToListAttribute(String key, String value) {
        // The cast is unchecked: a non-List object stored under the key makes this throw
        // ClassCastException.
        List<String> list = (List<String>) attributes.get(key);
        // The first call creates the list. getAttribute later returns this same list object, not a
        // copy.
        if (list == null) attributes.put(key, list = new ArrayList<String>());
        list.add(value);
    }

    @Override
    public String toString() {
        return protocol + "://" + host + (port != -1 ? ":" + port : "") + getFile();
    }
}
