package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyChannel;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectTarget;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The decrypted side of an SSL proxied CONNECT: TLS with the client over its connection, the proxy presenting the
 * certificate of the given context. The handshake runs on the first read, so its failures come with the first request.
 * It gives each transaction on it the TLS details of both sides.
 */
public class SslRemoteConnection extends ProxyChannel {
    private static final ThreadLocal<SslRemoteConnection> CURRENT = new ThreadLocal<>();

    private final SSLSocket sslSocket;
    private final ProxyEvent connectEvent;
    private volatile SSLSession serverSession;
    private volatile Certificate[] clientCertificates;
    private volatile String alpnProtocol;

    public SslRemoteConnection(SSLContext context, ProxyChannel client, ConnectTarget target, ProxyEvent event) throws IOException {
        this(layer(context, client), event);
    }

    private SslRemoteConnection(SSLSocket socket, ProxyEvent event) throws IOException {
        super(socket, socket.getInputStream(), socket.getOutputStream());
        this.sslSocket = socket;
        this.connectEvent = event;
        CURRENT.set(this);
    }

    private static SSLSocket layer(SSLContext context, ProxyChannel client) throws IOException {
        // Bytes the client already sent (its ClientHello, peeked but unread) start the TLS stream
        InputStream buffered = client.getInputStream();
        byte[] consumed = buffered.readNBytes(buffered.available());
        Socket socket = client.getSocket();
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, new java.io.ByteArrayInputStream(consumed), true);
        ssl.setUseClientMode(false);
        ssl.setHandshakeApplicationProtocolSelector((s, offered) -> offered.contains("http/1.1") ? "http/1.1" : "");
        return ssl;
    }

    /** The SSL proxied connection served by this thread, or null. */
    static SslRemoteConnection current() {
        return CURRENT.get();
    }

    void setServerSession(SSLSession session, String alpnProtocol, Certificate[] presented) {
        this.serverSession = session;
        this.alpnProtocol = alpnProtocol == null || alpnProtocol.isEmpty() ? null : alpnProtocol;
        this.clientCertificates = presented;
    }

    /** Puts the TLS details of both sides on an event of this connection. */
    public void describe(ProxyEvent event) {
        if (event != connectEvent) {
            event.setClientProposedSslProtocol(connectEvent.getClientProposedSslProtocol());
            event.setClientProposedSslSessionID(connectEvent.getClientProposedSslSessionID());
            event.setClientProposedAlpnProtocols(connectEvent.getClientProposedAlpnProtocols());
            event.setClientProposedCipherSuites(connectEvent.getClientProposedCipherSuites());
            event.setClientProposedExtensions(connectEvent.getClientProposedExtensions());
        }
        // The handshake has run (or failed) by the time an event of this connection is recorded
        SSLSession client = sslSocket.getSession();
        if (!"NONE".equals(client.getProtocol())) {
            event.setClientSslProtocol(client.getProtocol());
            event.setClientCipherSuite(client.getCipherSuite());
            event.setClientSslSessionID(client.getId());
        }
        SSLSession server = serverSession;
        if (server != null) {
            event.setSslProtocol(server.getProtocol());
            event.setCipherSuite(server.getCipherSuite());
            event.setSslSessionID(server.getId());
            event.setAlpnProtocol(alpnProtocol);
            try {
                event.setServerCertificates(Arrays.asList(server.getPeerCertificates()));
            } catch (SSLPeerUnverifiedException e) {
                event.setServerCertificates(null);
            }
            Certificate[] presented = clientCertificates;
            event.setClientCertificates(presented == null ? null : List.of(presented));
        }
    }

    @Override
    public void close() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
        super.close();
    }
}
