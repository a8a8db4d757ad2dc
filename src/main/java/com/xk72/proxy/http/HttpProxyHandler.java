/*
 * Proxies one client connection at a time. handle (or handleConnect for a SOCKS destination)
 * enters serve, which reads each request header and sends CONNECT to handleRequest and everything
 * else to relay. Relay reuses a single kept-alive server connection from openServerConnection.
 * handleRequest either pumps raw bytes through tunnel or calls serve again on the decrypted
 * channel with intercepted set. The hook methods at the end, captureClientHello, wrapWithSsl and
 * the three error handlers, are where a subclass adds SSL proxying. Every outcome ends in complete
 * or fail, which report the event to the server.
 */
package com.xk72.proxy.http;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolPorts;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyChannel;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyConfig;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ServerConnection;
import com.xk72.proxy.Throttle;
import com.xk72.proxy.UpstreamProxies;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.ssl.HTTPSRemoteConnection;
import com.xk72.proxy.websocket.WebSocketRelay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * Serves one client connection: reads each request, runs the filters, forwards it to the origin
 * server (keeping the server connection alive between requests) and relays the response. A
 * CONNECT request goes to handleRequest: it becomes a raw tunnel, or, when wrapWithSsl gives a
 * decrypted client channel, the requests inside are served like plain ones with an https route.
 */
public class HttpProxyHandler {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http.HttpProxyHandler");
    /**
     * Event attribute key, set to TRUE when the ClientHello's server name replaced an IP-literal
     * CONNECT host.
     */
    public static final String HOST_NAME_IS_RAW = "HttpProxyHandler.HOST_NAME_IS_RAW";
    /**
     * List attribute key under which handleSslError records a note about the failed handshake.
     */
    private static final String NOTES = "com.xk72.charles.NOTES";

    protected final ProxyServer server;
    protected final Connection.Route fixedRoute;
    /** The server's per-connection filter (e.g. the SSL proxying policy), or null. */
    protected ProxyAdapter clientFilter;
    /**
     * The single kept-alive server connection. openServerConnection reuses it only while its key
     * matches; closeServerConnection closes it and clears it.
     */
    private ServerConnection serverConnection;
    /**
     * The route for the channel now being served. serve sets it and parseTarget reads it; a nested
     * serve for a decrypted tunnel replaces it and does not restore it, which is harmless only
     * because handleRequest then ends the outer loop.
     */
    private Connection.Route currentRoute;

    public HttpProxyHandler(ProxyServer server, Connection.Route fixedRoute) {
        this.server = server;
        this.fixedRoute = fixedRoute;
        this.clientFilter = server.getClientFilter();
    }

    /** Serves the connection until it closes. */
    public void handle(Connection connection) throws IOException {
        try {
            serve(connection, connection.getChannel(), fixedRoute, false);
        } finally {
            // The finally releases the kept-alive server connection even when serve ends with an
            // IOException.
            closeServerConnection();
        }
    }

    private void serve(Connection connection, ProxyChannel channel, Connection.Route route, boolean intercepted) throws IOException {
        currentRoute = route;
        HttpInputStream in = new HttpInputStream(channel.getInputStream());
        HttpOutputStream out = new HttpOutputStream(new BufferedOutputStream(channel.getOutputStream(), 16384));
        // Each pass serves one request; i > 0 marks the event as arriving on a kept-alive client
        // connection.
        for (int i = 0; !connection.isInterrupted(); i++) {
            ProxyEvent event = newEvent(connection, i > 0);
            HttpFields header;
            try {
                header = in.readHeader(true);
            } catch (IOException e) {
                // A failed first read inside a decrypted tunnel is still recorded against the
                // route. handleServerError leaves a plain EOF or socket close unset, so fail runs
                // only for real errors; any later failed read just ends the loop quietly.
                if (intercepted && i == 0) {
                    applyRoute(event, route, "/");
                    report(event, e, this::handleServerError);
                    if (event.getException() != null) fail(event);
                }
                return;
            }
            Date now = new Date();
            event.setStartTime(now);
            event.setRequestBeginTime(now);
            event.setRequestHeader(header);
            event.setMethod(header.getRequestMethod());
            event.setProtocolVersion(header.getRequestProtocolVersion());
            event.setRequestHeaderSize(in.getLastHeaderSize());
            HttpExchange exchange = new HttpExchange(event, connection, header, in, out);
            boolean keepAlive;
            try {
                // The ternary applies to the whole && condition, so CONNECT is handled as a tunnel
                // only on the outer channel; inside a decrypted tunnel it goes to relay like any
                // other method.
                keepAlive = !intercepted && "CONNECT".equalsIgnoreCase(header.getRequestMethod())
                        ? handleRequest(exchange) : relay(exchange);
            } catch (ProxyException e) {
                event.setException(e);
                fail(event);
                keepAlive = false;
            }
            if (!keepAlive) return;
        }
    }

    private ProxyEvent newEvent(Connection connection, boolean keptAlive) {
        ProxyEvent event = new ProxyEvent(server);
        event.setConnection(connection);
        event.setClientAddress(connection.getClientAddress());
        event.setClientPort(connection.getClientPort());
        event.setClientKeptAlive(keptAlive);
        return event;
    }

    /**
     * Handles a CONNECT request: connects to the target, answers 200, then tunnels the bytes or
     * serves the decrypted requests. Returns whether the client connection carries on (never for
     * CONNECT).
     */
    public boolean handleRequest(HttpExchange exchange) throws ProxyException, IOException {
        ProxyEvent event = exchange.event;
        String target = exchange.requestHeader.getRequestString();
        // lastIndexOf keeps bracketed IPv6 intact: "[::1]:8443" splits at the last colon into host
        // "[::1]" (brackets stripped below) and port 8443. A target with no colon gets port 443.
        int colon = target == null ? -1 : target.lastIndexOf(':');
        int port;
        try {
            port = colon == -1 ? 443 : Integer.parseInt(target.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new ProxyException("无效的 CONNECT 目标: " + target);
        }
        String host = colon == -1 ? target : target.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        event.setProtocol("https");
        event.setDefaultPort(443);
        event.setHost(host);
        // The default port 443 is stored as -1, the form used for "no explicit port" throughout.
        event.setPort(port == 443 ? -1 : port);
        server.requestStarted(event);
        server.receivedRequestAddress(event);
        server.requestParsed(event);
        try {
            // A filter may refuse here; refuse turns that into a 403, a 400 or a silent drop.
            server.receivedRequestHeader(event);
        } catch (ProxyException e) {
            return refuse(exchange, e);
        }

        ConnectRemoteConnection remote;
        try {
            server.connecting(event);
            UpstreamProxies up = server.getUpstream();
            // Through an upstream proxy the host is left to it, so the event's address may stay
            // unresolved; otherwise resolve looks it up and caches it in the event.
            boolean viaUpstream = up != null && up.applies(event.getHost(), event.getRemoteAddress(), true);
            InetAddress address = viaUpstream ? event.getRemoteAddress() : resolve(event);
            // When a filter mapped the event elsewhere, the mapped protocol, host and port travel
            // with the target.
            Connection.Route mapping = event.isMapped() ? new Connection.Route(event.getProtocol(), event.getHost(), event.getRemotePort()) : null;
            remote = new ConnectRemoteConnection(new ConnectTarget(host, address, event.getRemotePort(), mapping));
            remote.setUpstream(up);
            long t0 = System.currentTimeMillis();
            remote.connect();
            event.setConnectDuration(System.currentTimeMillis() - t0);
        } catch (IOException e) {
            report(event, e, this::handleConnectionError);
            return failWithResponse(exchange, 502, "Bad Gateway", "无法连接到 " + event.getHost() + ":" + event.getRemotePort() + " - " + e);
        }
        // Attaching the remote to the client connection comes first, before the client is told the
        // tunnel is open.
        exchange.connection.attach(remote);
        server.connected(event);
        HttpFields ok = new HttpFields();
        ok.setFirstLine("HTTP/1.1 200 Connection established");
        // The 200 must be flushed before reading the ClientHello, because a client does not start
        // its handshake until it has seen this answer.
        exchange.clientOut.writeHeader(ok);
        exchange.clientOut.flush();
        event.setResponseHeader(ok);
        event.setResponseBeginTime(new Date());

        ProxyChannel channel = exchange.connection.getChannel();
        HttpProxyResult hello = captureClientHello(event, channel);
        // Only an IP-literal target is renamed: the SNI name becomes the host name used for the
        // remote, and HOST_NAME_IS_RAW flags the event.
        if (hello.getServerName() != null && HttpUtils.isIPAddress(host)) {
            remote.getTarget().setHostName(hello.getServerName());
            event.setAttribute(HOST_NAME_IS_RAW, Boolean.TRUE);
        }
        ProxyChannel decrypted;
        try {
            decrypted = wrapWithSsl(remote, event, channel, exchange.connection);
        } catch (IOException e) {
            // As elsewhere, the event is failed only if the hook actually recorded an exception.
            report(event, e, this::handleSslError);
            remote.close();
            if (event.getException() != null) fail(event);
            return false;
        }
        if (decrypted == null) {
            tunnel(event, channel, remote);
            return false;
        }
        // The CONNECT's own remote connection is dropped here; the decrypted requests open their
        // own server connections through relay and openServerConnection.
        exchange.connection.detach(remote);
        remote.close();
        exchange.connection.setChannel(decrypted);
        // The route keeps the host and port from the request line, not any mapped target, so the
        // inner requests are parsed as https to the address the client asked for.
        serve(exchange.connection, decrypted, new Connection.Route("https", host, port), true);
        // The CONNECT event completes only after every request inside the tunnel has been served.
        complete(event);
        return false;
    }

    /**
     * Serves a connection whose destination is already agreed (a SOCKS CONNECT) like a CONNECT to
     * host:port whose answer the client does not see: tunnelled, or decrypted when SSL proxied.
     */
    public void handleConnect(Connection connection, String host, int port) throws IOException {
        ProxyEvent event = newEvent(connection, false);
        HttpFields header = new HttpFields();
        // An IPv6 host is bracketed so that handleRequest's last-colon split still works: "::1"
        // and 443 become "[::1]:443", which parses back to host "::1", port 443.
        header.setRequestLine("CONNECT", (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port, "HTTP/1.1");
        Date now = new Date();
        event.setStartTime(now);
        event.setRequestBeginTime(now);
        event.setRequestHeader(header);
        event.setMethod("CONNECT");
        event.setProtocolVersion("HTTP/1.1");
        try {
            handleRequest(new HttpExchange(event, connection, header, new HttpInputStream(connection.getChannel().getInputStream()),
                    new HttpOutputStream(OutputStream.nullOutputStream())));
        } catch (ProxyException e) {
            event.setException(e);
            fail(event);
        } finally {
            closeServerConnection();
        }
    }

    /** Relays raw bytes both ways until both sides are done, and records the tunnel. */
    private void tunnel(ProxyEvent event, ProxyChannel channel, ConnectRemoteConnection remote) throws IOException {
        event.setTunnel(true);
        event.setRequestCompleteTime(new Date());
        // A one-element array lets the upstream thread hand its byte count back; join makes the
        // value visible before it is read.
        final long[] up = new long[1];
        Socket serverSocket = remote.getSocket();
        Throttle throttle = server.getThrottle(event);
        // The throttle's delay runs once per tunnel, before any bytes are copied.
        if (throttle != null) throttle.delay();
        Thread upstream = new Thread(() -> {
            up[0] = pump(channel.getInputStream(), serverSocket, false, throttle);
            try {
                // Half-closing passes the client's end of stream on to the server while the other
                // direction keeps flowing.
                serverSocket.shutdownOutput();
            } catch (IOException e) {
                // closed
            }
        }, "Tunnel " + event.getHost());
        // As a daemon the copying thread cannot keep the JVM alive if the tunnel hangs.
        upstream.setDaemon(true);
        upstream.start();
        // The calling thread copies server to client; when the server's stream ends, the client's
        // output is half-closed in turn.
        long down = pump(serverSocket.getInputStream(), channel.getSocket(), true, throttle);
        try {
            channel.getSocket().shutdownOutput();
        } catch (IOException e) {
            // closed
        }
        try {
            // Waiting for both directions means the remote is closed and the sizes recorded only
            // when the tunnel is fully done.
            upstream.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        remote.close();
        event.setRequestSize(up[0]);
        event.setResponseSize(down);
        complete(event);
    }

    private void complete(ProxyEvent event) {
        event.setEndTime(new Date());
        event.setStatus(ProxyEventStatus.COMPLETE);
        server.requestCompleted(event);
    }

    /** Copies until end of stream; down: towards the client (for the throttle, which may be null). */
    private static long pump(InputStream in, Socket to, boolean down, Throttle throttle) {
        long total = 0;
        byte[] buf = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            // Each chunk is flushed at once so interactive traffic is not held in a buffer. An
            // IOException ends the copy quietly and returns the count so far, since a tunnel
            // closing is a normal end.
            while ((n = in.read(buf)) > 0) {
                if (throttle != null) throttle.write(out, buf, 0, n, down);
                else out.write(buf, 0, n);
                out.flush();
                total += n;
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "隧道已关闭", e);
        }
        return total;
    }

    /** Forwards an ordinary request; returns whether the client connection stays open. */
    private boolean relay(HttpExchange exchange) throws IOException {
        ProxyEvent event = exchange.event;
        HttpFields header = exchange.requestHeader;
        server.requestStarted(event);
        try {
            parseTarget(event, header);
            server.receivedRequestAddress(event);
            server.receivedRequestURL(event);
            server.requestParsed(event);
            server.receivedRequestHeader(event);
        } catch (ProxyException e) {
            return refuse(exchange, e);
        }

        ServerConnection sc;
        try {
            sc = openServerConnection(event, exchange.connection);
        } catch (IOException e) {
            report(event, e, this::handleConnectionError);
            return failWithResponse(exchange, 502, "Bad Gateway", "无法连接到远程主机 " + event.getHost() + ":" + event.getRemotePort() + " - " + e);
        }
        try {
            // The client wants to close after this exchange if either Connection or
            // Proxy-Connection says close, or if it speaks HTTP/1.0 without asking for keep-alive.
            // For example, an HTTP/1.0 request with neither header gives true.
            boolean clientClose = header.hasConnectionToken("close") || "close".equalsIgnoreCase(header.getField("Proxy-Connection"))
                    || ("HTTP/1.0".equals(header.getRequestProtocolVersion()) && !header.hasConnectionToken("keep-alive")
                    && !"keep-alive".equalsIgnoreCase(header.getField("Proxy-Connection")));
            HttpPassage passage = new HttpPassage(server, event, exchange.clientIn, exchange.clientOut, sc, true, true);
            passage.relayRequest(header, true, true);
            HttpFields response = passage.readResponseHeader(true);
            boolean done = passage.relayResponse(header, response, true, clientClose, true);
            // A 101 leaves the connection in another protocol, so neither side continues HTTP and
            // the client connection ends when the frame relay stops.
            if (response.getResponseStatus() == 101) {
                // upgraded (WebSocket): record the exchange as still open, then relay its frames until either side closes
                event.setStatus(ProxyEventStatus.RECEIVING_RESPONSE);
                server.requestCompleted(event);
                WebSocketRelay.relay(event, exchange.clientIn, exchange.clientOut, sc.getInputStream(), sc.getOutputStream());
                closeServerConnection();
                return false;
            }
            // done means the server connection can't be reused, so it is closed now; the client
            // stays open only when it is not done.
            if (done) closeServerConnection();
            server.requestCompleted(event);
            return !done;
        } catch (IOException | ProxyException e) {
            closeServerConnection();
            // An error page can go out only while no response header has reached the client; after
            // that the event is just failed.
            if (event.getResponseHeader() == null) {
                String message = e instanceof EOFException ? "远程服务器关闭了连接而未发送响应" : e.toString();
                return failWithResponse(exchange, 502, "Bad Gateway", message, e);
            }
            event.setException(e);
            fail(event);
            return false;
        }
    }

    /** A refused request: dropped (ProxyAbortException), answered 403 (ProxyDenyException) or 400; the connection then ends. */
    private boolean refuse(HttpExchange exchange, ProxyException e) {
        // ProxyDenyException gives a 403 and any other non-abort ProxyException a 400. A
        // ProxyAbortException sends nothing and only fails the event.
        if (e instanceof ProxyDenyException) return failWithResponse(exchange, 403, "Forbidden", e.getMessage());
        if (!(e instanceof ProxyAbortException)) return failWithResponse(exchange, 400, "Bad Request", e.getMessage());
        exchange.event.setException(e);
        fail(exchange.event);
        return false;
    }

    /** Runs an error hook; an exception it rethrows becomes the event's failure. */
    private static void report(ProxyEvent event, IOException e, BiConsumer<ProxyEvent, IOException> hook) {
        try {
            hook.accept(event, e);
        } catch (Exception rethrown) {
            // The hooks may throw; the first exception recorded on the event wins.
            if (event.getException() == null) event.setException(rethrown);
        }
    }

    private boolean failWithResponse(HttpExchange exchange, int status, String reason, String message) {
        return failWithResponse(exchange, status, reason, message, null);
    }

    /** Records the failure and answers the client with an error page; the connection then ends. */
    private boolean failWithResponse(HttpExchange exchange, int status, String reason, String message, Exception cause) {
        ProxyEvent event = exchange.event;
        // An exception already recorded is kept; otherwise the cause or, failing that, a
        // ProxyException carrying the message is stored.
        if (event.getException() == null) event.setException(cause != null ? cause : new ProxyException(message));
        try {
            // A client that has already gone away only gets a log entry; the event is failed
            // either way.
            event.setResponseHeader(HttpUtils.writeErrorResponse(exchange.clientOut, status, reason, message));
        } catch (IOException e) {
            LOG.log(Level.FINE, "无法发送错误响应", e);
        }
        fail(event);
        return false;
    }

    private void fail(ProxyEvent event) {
        event.setStatus(ProxyEventStatus.FAILED);
        // An end time set earlier is kept, so the recorded duration is not stretched by cleanup.
        if (event.getEndTime() == null) event.setEndTime(new Date());
        try {
            server.requestFailed(event);
        } catch (ProxyException e) {
            LOG.log(Level.FINE, "失败处理出错", e);
        }
    }

    /** Sets protocol, host, port, path and query from the request target (and the route). */
    private void parseTarget(ProxyEvent event, HttpFields header) throws ProxyException {
        String target = header.getRequestString();
        if (target == null) throw new ProxyException("无效的请求行: " + header.getFirstLine());
        Connection.Route route = currentRoute;
        // With a route the destination is fixed, and only the path is taken from the target. An
        // absolute URL is reduced to its file, and an unparsable one becomes "/".
        if (route != null) {
            String file = target;
            if (!target.startsWith("/")) {
                try {
                    file = new URL(target).getFile();
                } catch (MalformedURLException e) {
                    file = "/";
                }
            }
            applyRoute(event, route, file);
            return;
        }
        try {
            URL url = new URL(target);
            event.setProtocol(url.getProtocol());
            event.setDefaultPort(ProtocolPorts.getDefaultPort(url.getProtocol()));
            event.setHost(url.getHost());
            event.setPort(url.getPort() == event.getDefaultPort() ? -1 : url.getPort());
            event.setPath(url.getPath().isEmpty() ? "/" : url.getPath());
            event.setQuery(url.getQuery());
        } catch (MalformedURLException | HttpUtils$UnsupportedProtocolException e) {
            String host = header.getHost();
            // Origin-form targets are accepted only in transparent mode with a Host header;
            // anything else is an invalid proxy request.
            if (host == null || !target.startsWith("/") || !server.isTransparent()) throw new ProxyException("无效的代理请求: " + target);
            event.setProtocol("http");
            event.setDefaultPort(80);
            int colon = host.lastIndexOf(':');
            // The colon must come after any closing bracket: "[::1]:8080" splits into "[::1]" and
            // 8080, while "[::1]" alone is kept whole.
            if (colon > 0 && host.indexOf(']') < colon) {
                event.setHost(host.substring(0, colon));
                try {
                    event.setPort(Integer.parseInt(host.substring(colon + 1)));
                } catch (NumberFormatException nfe) {
                    throw new ProxyException("无效的 Host 标头: " + host);
                }
            } else {
                event.setHost(host);
            }
            event.setFile(target);
        }
    }

    private static void applyRoute(ProxyEvent event, Connection.Route route, String file) {
        // Only https maps to 443; every other protocol is given 80 as its default port.
        int defaultPort = "https".equalsIgnoreCase(route.getProtocol()) ? 443 : 80;
        event.setProtocol(route.getProtocol());
        event.setDefaultPort(defaultPort);
        event.setHost(route.getHost());
        event.setPort(route.getPort() == defaultPort ? -1 : route.getPort());
        event.setFile(file);
    }

    private static InetAddress resolve(ProxyEvent event) throws IOException {
        // The address is looked up only once per event, and the time the lookup took is recorded
        // as the DNS duration.
        InetAddress address = event.getRemoteAddress();
        if (address == null) {
            long t0 = System.currentTimeMillis();
            address = InetAddress.getByName(event.getHost());
            event.setDnsDuration(System.currentTimeMillis() - t0);
            event.setRemoteAddress(address);
        }
        return address;
    }

    /** The server connection for the event, reusing the kept-alive one when it goes to the same place. */
    private ServerConnection openServerConnection(ProxyEvent event, Connection connection) throws IOException {
        server.connecting(event);
        int port = event.getRemotePort();
        boolean secure = "https".equalsIgnoreCase(event.getProtocol());
        UpstreamProxies up = server.getUpstream();
        boolean viaUpstream = up != null && up.applies(event.getHost(), event.getRemoteAddress(), secure);
        ProxyConfig httpProxy = viaUpstream && !secure ? up.getHttpProxy() : null;
        InetAddress address = viaUpstream ? event.getRemoteAddress() : resolve(event);
        // The key decides reuse. Plain http through an upstream HTTP proxy shares one connection
        // per proxy. Direct https adds the host name, so two names on the same address do not
        // share a TLS session.
        String key = httpProxy != null ? "proxy://" + httpProxy.getHost() + ":" + httpProxy.getPort()
                : event.getProtocol() + "://" + (viaUpstream ? "upstream/" + event.getHost() : address.getHostAddress()) + ":" + port + (secure ? "/" + event.getHost() : "");
        if (serverConnection != null && !serverConnection.isClosed() && key.equals(serverConnection.getKey())) {
            event.setKeptAlive(true);
            server.connected(event);
            return serverConnection;
        }
        closeServerConnection();
        // Refuses a request that would loop back to this proxy: a direct connection to the proxy's
        // own port on a loopback, wildcard or local address fails with an IOException, which relay
        // turns into a 502.
        if (!viaUpstream && port == connection.getLocalPort() && (address.isLoopbackAddress() || address.isAnyLocalAddress()
                || address.equals(connection.getChannel().getSocket().getLocalAddress()))) {
            throw new IOException("请求指向代理服务器自身: " + event.getHost() + ":" + port);
        }
        long t0 = System.currentTimeMillis();
        // up.open hands back an already connected socket; only a direct socket is connected here,
        // with the connect timeout.
        Socket socket = viaUpstream ? up.open(event.getHost(), port, secure) : new Socket();
        try {
            if (!viaUpstream) socket.connect(new InetSocketAddress(address, port), ConnectRemoteConnection.CONNECT_TIMEOUT);
            socket.setTcpNoDelay(true);
            event.setConnectDuration(System.currentTimeMillis() - t0);
            if (secure) socket = createSecureSocket(socket, event.getHost(), port);
        } catch (IOException e) {
            // The socket is closed on any setup failure so a half-open connection is not leaked.
            socket.close();
            throw e;
        }
        serverConnection = new ServerConnection(socket, key, new HttpInputStream(new BufferedInputStream(socket.getInputStream(), 16384)),
                new HttpOutputStream(new BufferedOutputStream(socket.getOutputStream(), 16384)));
        if (httpProxy != null) serverConnection.setViaProxy(UpstreamProxies.authorization(httpProxy));
        // The connection is attached to the client connection and kept in the field, so a later
        // request to the same key reuses it.
        connection.attach(serverConnection);
        server.connected(event);
        return serverConnection;
    }

    /** Layers TLS over a connected socket to an https origin (see HTTPSRemoteConnection). */
    protected Socket createSecureSocket(Socket socket, String host, int port) throws IOException {
        return HTTPSRemoteConnection.secure(socket, host, port);
    }

    private void closeServerConnection() {
        if (serverConnection != null) {
            serverConnection.close();
            // Clearing the field stops the reuse check from handing back a closed connection.
            serverConnection = null;
        }
    }

    /**
     * Looks at what the client sends first in a tunnel. This handler reads nothing; an SSL
     * handler parses the TLS ClientHello.
     */
    public HttpProxyResult captureClientHello(ProxyEvent event, ProxyChannel source) throws SocketException {
        return new HttpProxyResult();
    }

    /**
     * The decrypted client channel of a CONNECT tunnel, or null to relay the bytes as they are.
     * This handler does not decrypt.
     */
    public ProxyChannel wrapWithSsl(ConnectRemoteConnection remote, ProxyEvent event, ProxyChannel channel, Connection connection) throws IOException {
        return null;
    }

    /** Connecting to the remote server failed. */
    public void handleConnectionError(ProxyEvent event, IOException exception) {
        event.setException(exception);
    }

    /** Reading the first request of a decrypted tunnel failed. A plain close is not a failure. */
    public void handleServerError(ProxyEvent event, IOException exception) {
        // EOFException and SocketException count as the client hanging up, so the event is not
        // marked failed.
        if (!(exception instanceof EOFException) && !(exception instanceof SocketException)) {
            event.setException(exception);
        }
    }

    /** Setting up SSL on the client channel failed. */
    public void handleSslError(ProxyEvent event, IOException exception) {
        event.setException(exception);
        event.addToListAttribute(NOTES, "SSL 握手失败: " + exception.getMessage());
    }
}
