package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ConnectTarget;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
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
        ClientKeyManager keyManager = new ClientKeyManager(host, port);
        SSLSocket ssl;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new X509ExtendedKeyManager[]{keyManager}, new X509ExtendedTrustManager[]{new AcceptingTrustManager()}, null);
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

    /** Presents the client certificate configured for the first location matching the origin. */
    private static final class ClientKeyManager extends X509ExtendedKeyManager {
        private final String host;
        private final int port;
        KeyStore.PrivateKeyEntry entry;

        ClientKeyManager(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            // Only host and port are known during the handshake
            Location location = new Location(null, host, String.valueOf(port), null, null);
            for (ClientSSLCertificatesConfiguration$ClientSSLCertificate c : CharlesContext.getInstance().getConfiguration()
                    .getClientSSLCertificatesConfiguration().getCertificates()) {
                Location l = c.getLocation();
                if (c.getCertificate() != null && l != null
                        && LocationMatcher.matches(new Location(null, l.getHost(), l.getPort(), null, null), location)) {
                    entry = CharlesContext.getInstance().getSSLManager().getCertificateStore().getCertificate(c.getCertificate(), "客户端 SSL 证书");
                    if (entry != null && Arrays.asList(keyTypes).contains(entry.getPrivateKey().getAlgorithm())) {
                        return "client";
                    }
                    entry = null;
                }
            }
            return null;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
            return chooseClientAlias(keyTypes, issuers, null);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return entry == null ? null : Arrays.copyOf(entry.getCertificateChain(), entry.getCertificateChain().length, X509Certificate[].class);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }

    /** Origins are not verified here: the client sees the proxy's certificate, the transaction shows the origin's. */
    private static final class AcceptingTrustManager extends X509ExtendedTrustManager {
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
