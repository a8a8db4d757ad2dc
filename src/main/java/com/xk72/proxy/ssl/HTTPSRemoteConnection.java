package com.xk72.proxy.ssl;

import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ConnectTarget;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A connection to an origin server over TLS. The origin's certificates are accepted as they are (they are recorded,
 * not checked), and a client certificate configured for the origin's location is presented when it asks for one.
 */
public class HTTPSRemoteConnection extends ConnectRemoteConnection {
    public HTTPSRemoteConnection(ConnectTarget target) {
        super(target);
    }

    @Override
    public void connect() throws IOException {
        super.connect();
        socket = secure(socket, target.getHostName(), target.getPort());
    }

    public boolean isSecure() {
        return socket instanceof SSLSocket;
    }

    public void handshake() throws IOException {
        ((SSLSocket) socket).startHandshake();
    }

    public Certificate[] getServerCertificates() throws IOException {
        return ((SSLSocket) socket).getSession().getPeerCertificates();
    }

    /**
     * Layers TLS over a connected socket to host:port and does the handshake. The session is noted on the SSL proxied
     * client connection this thread serves, for the transaction's TLS details.
     */
    public static SSLSocket secure(Socket plain, String host, int port) throws IOException {
        HTTPSRemoteConnection$ClientKeyManager keyManager = new HTTPSRemoteConnection$ClientKeyManager(host, port);
        SSLSocket ssl;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new X509ExtendedKeyManager[]{keyManager}, new X509ExtendedTrustManager[]{new HTTPSRemoteConnection$AcceptingTrustManager()}, null);
            ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        SSLParameters parameters = ssl.getSSLParameters();
        parameters.setApplicationProtocols(new String[]{"http/1.1"});
        ssl.setSSLParameters(parameters);
        ssl.startHandshake();
        SslRemoteConnection client = SslRemoteConnection.current();
        if (client != null) {
            client.setServerSession(ssl.getSession(), ssl.getApplicationProtocol(), keyManager.entry != null ? keyManager.entry.getCertificateChain() : null);
        }
        return ssl;
    }
}
