/*
 * Every check method returns without throwing, so a handshake goes ahead whatever chain the peer
 * presents. Extending the extended variant covers the Socket and SSLEngine overloads as well as
 * the plain ones.
 */
package com.xk72.proxy.ssl;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/** Origins are not verified here: the client sees the proxy's certificate, the transaction shows the origin's. */
final class HTTPSRemoteConnection$AcceptingTrustManager extends X509ExtendedTrustManager {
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
        // Returns an empty array rather than null, as the X509TrustManager contract expects a
        // non-null result.
        return new X509Certificate[0];
    }
}
