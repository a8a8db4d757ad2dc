/*
 * Extends the HTTP proxy handler to decide, for each CONNECT, whether its TLS traffic is decrypted
 * or passed through as a plain tunnel, and to intercept the traffic when it is decrypted.
 * applySslPolicy records that decision as an attribute on the event, and later steps read that
 * attribute. wrapWithSsl wraps the client channel in an SslRemoteConnection whose context is built
 * from the remote server's certificate or a host name. The error handlers turn handshake failures,
 * connection resets and EOF into ProxyException messages and notes on the event, and pass events
 * that are not marked to the superclass. captureClientHello parses the client's first bytes to
 * record its proposed TLS parameters.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyChannel;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpExchange;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.http.HttpProxyResult;
import com.xk72.proxy.core.ProxyServer;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * HttpProxyHandler 标准扩展支持 SSL 代理。
 */
public class SslHttpProxyHandler extends HttpProxyHandler {

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.ssl.SSLHttpProxyHandler");

    public SslHttpProxyHandler(ProxyServer aProxy, Connection.Route aFixedRoute) {
        super(aProxy, aFixedRoute);
    }

    private static String TEST_EVENT_ATTRIBUTE = "SSLHttpProxyHandler.TEST_EVENT";
    /**
     * Set to Boolean.TRUE by applySslPolicy; the other methods test only whether it is present,
     * never its value.
     */
    private static String SSL_PROXIED_ATTRIBUTE = "SSLHttpProxyHandler.SSLProxied";

    @Override
    public final boolean handleRequest(final HttpExchange aExchange) throws ProxyException, IOException {
        // Sends the superclass request handling through applySslPolicy so the SSL decision and its
        // note are on the event before the request is processed.
        return applySslPolicy(aExchange, new ProxyAction<Boolean>() {
            public Boolean apply(HttpExchange exchange) throws ProxyException, IOException {
                return SslHttpProxyHandler.super.handleRequest(exchange);
            }
        });
    }

    /**
     * Only a SslProxyingFilter with SSL support can mark the event as SSL-proxied. Every other
     * case adds a note, marks the event as a tunnel and still runs ifAllowed. In the first case,
     * the filter's release runs after ifAllowed even when it throws.
     */
    protected final <T> T applySslPolicy(HttpExchange aExchange, ProxyAction<T> ifAllowed) throws ProxyException, IOException {
        if (clientFilter instanceof SslProxyingFilter) {
            if (SslSupport.isAvailable()) {
                boolean proxySSL = ((SslProxyingFilter) clientFilter).shouldProxySsl(aExchange.event, aExchange.connection);
                // The try starts only after shouldProxySsl returns, so an exception from
                // shouldProxySsl skips release.
                try {
                    if (proxySSL) {
                        aExchange.event.setAttribute(SSL_PROXIED_ATTRIBUTE, Boolean.TRUE);
                    } else {
                        aExchange.event.addToListAttribute("com.xk72.charles.NOTES", "此主机未启用SSL代理: " 
                                + "在代理设置中启用, SSL 位置");
                        aExchange.event.setTunnel(true);
                    }

                    return ifAllowed.apply(aExchange);
                } finally {
                    ((SslProxyingFilter) clientFilter).release(aExchange.event);
                }
            } else {
                aExchange.event.addToListAttribute("com.xk72.charles.NOTES", "此版本的 Java 不支持SSL代理");
                aExchange.event.setTunnel(true);
            }
        } else {
            aExchange.event.addToListAttribute("com.xk72.charles.NOTES", "在代理设置中禁用 SSL 代理");
            aExchange.event.setTunnel(true);
        }

        // Reached only in the two tunnel cases, because the SSL-capable branch returns from inside
        // its try.
        return ifAllowed.apply(aExchange);
    }

    @Override
    public HttpProxyResult captureClientHello(ProxyEvent aEvent, ProxyChannel source) throws SocketException {
        // The superclass result is filled in further. Traffic that is not TLS, or that fails to
        // parse, is logged at FINE and the result is returned as it stands; any fields set before
        // the failing line stay set.
        HttpProxyResult result = super.captureClientHello(aEvent, source);
        try {
            ClientHelloInfo info = SSLRecordParser.parseClientHello(source.peekInput());
            result.setProtocol(info.getProtocol());
            result.setAlpnProtocols(info.getAlpnProtocols());
            result.setCipherSuites(info.getCipherSuites());
            result.setServerName(info.getServerName());
            aEvent.setClientProposedSslProtocol(info.getProtocol().getName());
            aEvent.setClientProposedSslSessionID(info.getSessionId());
            // A null ALPN list stays null; any other list is copied into a new ArrayList before it
            // is stored on the event.
            aEvent.setClientProposedAlpnProtocols(info.getAlpnProtocols() == null ? null : new ArrayList<String>(info.getAlpnProtocols()));
            aEvent.setClientProposedCipherSuites(Stream.of(info.getCipherSuites()).map(cs -> cs.getName()).collect(Collectors.toList()));
            aEvent.setClientProposedExtensions(info.getExtensions());
        } catch (Exception e) {
            LOG.log(Level.FINE, "遇到错误监听TLS客户端hello, 这可能不是 TLS 连接", e);
        }
        return result;
    }

    @Override
    public final void handleConnectionError(ProxyEvent aEvent, final IOException aException) {
        // Events without the SSL-proxied mark go to the superclass unchanged.
        if (aEvent.getAttribute(SSL_PROXIED_ATTRIBUTE) == null) {
            super.handleConnectionError(aEvent, aException);
            return;
        }
        try {
            try {
                // Rethrowing inside the try lets the catch clauses dispatch on the exception's
                // type. Anything that matches none of them, and a SocketException other than a
                // reset, reaches the outer catch and is rethrown unchecked.
                throw aException;
            } catch (SSLHandshakeException she) {
                aEvent.setException(toHandshakeException(she, false));
                noteRemoteRejected(aEvent);
                clientFilter.onFailure(aEvent);
            } catch (SocketException x) {
                // Only a message of exactly "Connection reset" is reported as the remote server
                // rejecting the connection, for example over its ciphers.
                if ("Connection reset".equals(x.getMessage())) {
                    aEvent.setException(new ProxyException("远程 SSL 服务器重置连接, 可能是由于不受支持的加密算法."));
                    noteRemoteRejected(aEvent);
                    clientFilter.onFailure(aEvent);
                } else {
                    throw x;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Marked by applySslPolicy, or a request read from the decrypted channel of such a CONNECT. */
    private static boolean isSslProxied(ProxyEvent aEvent) {
        // The connection check also covers requests read from a channel that wrapWithSsl has
        // already wrapped.
        return aEvent.getAttribute(SSL_PROXIED_ATTRIBUTE) != null
                || (aEvent.getConnection() != null && aEvent.getConnection().getChannel() instanceof SslRemoteConnection);
    }

    private static void noteRemoteRejected(ProxyEvent aEvent) {
        aEvent.addToListAttribute("com.xk72.charles.NOTES", "远程 SSL 服务器拒绝连接.  "
                + "服务器可能需要 Charles 不支持的特定证书或密码.");
    }

    /**
     * 事件已标记为 SSL 代理，或事件已映射且远程目标有映射时，返回 true；
     * 否则返回 false。
     */
    private static boolean shouldInterceptSsl(ConnectRemoteConnection aConnectRemoteConnection, ProxyEvent aEvent) {
        return aEvent.getAttribute(SSL_PROXIED_ATTRIBUTE) != null
                || (aEvent.isMapped() && aConnectRemoteConnection.getTarget().getMapping() != null);
    }

    /**
     * 需要 SSL 代理时，用按远程服务器证书或主机名创建的 SSLContext 包装客户端通道；
     * 否则交给父类处理。
     */
    @Override
    public final ProxyChannel wrapWithSsl(ConnectRemoteConnection aConnectRemoteConnection
            , ProxyEvent aEvent, ProxyChannel aChannel, Connection aConnectClientConnection) throws IOException {
        if (!shouldInterceptSsl(aConnectRemoteConnection, aEvent)) {
            return super.wrapWithSsl(aConnectRemoteConnection, aEvent, aChannel, aConnectClientConnection);
        }

        // Verification happens only for an HTTPSRemoteConnection whose isSecure is true. In that
        // case the handshake is completed first so that the server certificates can be read and
        // passed to createContext.
        boolean verify = false;
        Certificate[] certs = null;
        if (aConnectRemoteConnection instanceof HTTPSRemoteConnection) {
            verify = ((HTTPSRemoteConnection) aConnectRemoteConnection).isSecure();
            if (verify) {
                ((HTTPSRemoteConnection) aConnectRemoteConnection).handshake();
                certs = ((HTTPSRemoteConnection) aConnectRemoteConnection).getServerCertificates();
            }
        }
        // The host name for the context is the event's original host if there is one; otherwise,
        // when not verifying, it is the target's host name if HOST_NAME_IS_RAW is set, or else the
        // event's host. When verifying without an original host, it stays null.
        String originalHost = null;
        if (aEvent.getOriginalHost() != null) {
            originalHost = aEvent.getOriginalHost();
        } else if (!verify) {
            if (aEvent.getAttribute(HOST_NAME_IS_RAW) != null) {
                originalHost = aConnectRemoteConnection.getTarget().getHostName();
            } else {
                originalHost = aEvent.getHost();
            }
        }
        SSLContext sslContext = createContext(certs, originalHost);

        return new SslRemoteConnection(sslContext, aChannel, aConnectRemoteConnection.getTarget(), aEvent);
    }

    @Override
    public final void handleServerError(ProxyEvent aEvent, IOException aException) {
        // Uses isSslProxied rather than the attribute alone, so errors on decrypted channels are
        // handled here as well.
        if (!isSslProxied(aEvent)) {
            super.handleServerError(aEvent, aException);
            return;
        }
        try {
            try {
                throw aException;
            } catch (SocketException x) {
                // A SocketException only signals the filter that the event closed; no exception is
                // recorded on the event.
                clientFilter.onClosed(aEvent);
            } catch (EOFException eof) {
                // The client closing before sending a request is reported together with the
                // certificate-trust note.
                aEvent.setException(new ProxyException("客户端在发出请求之前关闭了连接. " + "可能 SSL 证书被拒绝."));
                noteCertificateTrust(aEvent);
                clientFilter.onFailure(aEvent);
            } catch (SSLHandshakeException x) {
                aEvent.setException(toHandshakeException(x, true));
                noteCertificateTrust(aEvent);
                clientFilter.onFailure(aEvent);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static Exception toHandshakeException(SSLHandshakeException she, boolean clientSide) {
        String errorText = clientSide ? "客户端 SSL 握手失败" : "服务器 SSL 握手失败";
        String sheMessage = she.getMessage();
        if (sheMessage == null) {
            return new ProxyException(errorText);
        } else if (sheMessage.startsWith("Received fatal alert: ")) {
            // The 22 characters removed are exactly the "Received fatal alert: " prefix, so
            // "Received fatal alert: certificate_unknown" gives alertData "certificate_unknown"
            // and the message errorText + ": " + its SslAlerts description + "
            // (certificate_unknown)".
            String alertData = sheMessage.substring(22);
            String alertDesc = SslAlerts.describe(alertData);
            String espMessage = errorText + ": " + alertDesc + " (" + alertData + ")";
            return new ProxyException(espMessage);
        } else {
            // Other handshake messages are appended after " - " without change.
            String espMessage = errorText + " - " + sheMessage;
            return new ProxyException(espMessage);
        }
    }

    @Override
    public final void handleSslError(ProxyEvent aEvent, IOException aException) {
        // Unlike handleServerError, this checks only the attribute.
        if (aEvent.getAttribute(SSL_PROXIED_ATTRIBUTE) == null) {
            super.handleSslError(aEvent, aException);
            return;
        }
        try {
            try {
                throw aException;
            } catch (SocketException x) {
                // A SocketException is wrapped with the original as its cause, while an
                // SSLException is stored on the event as it is.
                aEvent.setException(new ProxyException("客户端在发出请求之前关闭了连接.", x));
                clientFilter.onFailure(aEvent);
            } catch (SSLException x) {
                aEvent.setException(x);
                clientFilter.onFailure(aEvent);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected java.net.Socket createSecureSocket(java.net.Socket socket, String host, int port) throws IOException {
        // Secure sockets for this handler are created by HTTPSRemoteConnection.secure.
        return HTTPSRemoteConnection.secure(socket, host, port);
    }

    private static void noteCertificateTrust(ProxyEvent aEvent) {
        aEvent.addToListAttribute("com.xk72.charles.NOTES", "您可能需要将浏览器或应用程序配置以信任 Charles 根证书. " +
                "请参阅帮助菜单中的SSL代理.");
    }

    private static SSLContext createContext(Certificate[] aServerCertificates, String aServerNameIndication) {
        // Only the first certificate is used, and only when it is an X509Certificate. Otherwise
        // the context is built from the host name alone, which can be null when called from
        // wrapWithSsl.
        if (aServerCertificates != null && aServerCertificates.length > 0 && aServerCertificates[0] instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) aServerCertificates[0];
            return SSLContextFactory.createForCertificate(x509, aServerNameIndication);
        } else {
            return SSLContextFactory.createForHost(aServerNameIndication);
        }
    }

    /**
     * 重新抛出异常而无需在方法签名中声明受检异常。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and not checked, so the original throwable is thrown as it is.
        // The RuntimeException return type lets callers write "throw sneakyThrow(t)" so that the
        // compiler treats the path as ending.
        throw (T) thrown;
    }
}
