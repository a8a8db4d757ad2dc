package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEventStatus;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.net.LocationRow;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CONNECT through the proxy to a TLS origin on loopback, decrypted for an SSL location, else tunnelled. */
class SslHttpProxyHandlerTest {
    static class Context extends CharlesContext {
        static Context create() {
            instance = null;
            return new Context();
        }
    }

    static CharlesContext ctx;
    static HttpsServer origin;
    static SSLContext client;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("charles.data", Files.createTempDirectory("ssl").toString());
        ctx = Context.create();
        ctx.init();
        ctx.getConfiguration().getProxyConfiguration().setPort(0);
        ctx.getProxyManager().start();
        origin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.setHttpsConfigurator(new HttpsConfigurator(SSLContextFactory.createForHost("127.0.0.1")));
        origin.createContext("/", ex -> {
            byte[] body = ("secret " + ex.getRequestURI()).getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ctx.getSSLManager().getRootCertificate().getCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
    }

    @AfterAll
    static void stop() {
        origin.stop(0);
        ctx.getProxyManager().stop();
    }

    /** GETs path from the origin through the proxy with SSL proxying on for sslHost; returns the one transaction. */
    private static Transaction get(String sslHost, String path) throws Exception {
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        config.setDecryptSSL(true);
        config.setSSLLocations(new LocationPatternConfiguration(List.of(new LocationRow(new Location(null, sslHost, null, null, null), true))));
        Session session = new Session();
        ctx.getProxyManager().setRecordingSession(session);
        URL url = new URL("https://127.0.0.1:" + origin.getAddress().getPort() + path);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ctx.getProxyManager().getPort())));
        c.setSSLSocketFactory(client.getSocketFactory());
        c.setRequestProperty("Connection", "close");
        assertArrayEquals(("secret " + path).getBytes(), c.getInputStream().readAllBytes());
        c.disconnect();
        for (int i = 0; i < 200 && (session.getTransactions().isEmpty() || session.getTransactions().stream().anyMatch(o -> ((Transaction) o).getStatus() != ProxyEventStatus.COMPLETE && ((Transaction) o).getStatus() != ProxyEventStatus.FAILED)); i++) {
            Thread.sleep(25);
        }
        return (Transaction) session.getTransactions().get(session.getTransactions().size() - 1);
    }

    @Test
    void decryptsAnSslLocation() throws Exception {
        Transaction t = get("127.0.0.1", "/x");
        assertFalse(t.isTunnel());
        assertEquals("https", t.getProtocol());
        assertEquals("/x", t.getPath());
        assertArrayEquals("secret /x".getBytes(), t.getResponseBody());
        assertNotNull(t.getSslProtocol());
        assertNotNull(t.getClientSslProtocol());
        assertEquals("TLSv1.3", t.getClientProposedSslProtocol());
        assertTrue(t.getClientProposedCipherSuites().contains("TLS_"));
        assertFalse(t.getClientProposedExtensions().isEmpty());
        assertEquals(2, t.getServerCertificates().size());
        Transaction connect = (Transaction) t.getSession().getTransactions().get(0);
        assertEquals("CONNECT", connect.getMethod());
        assertEquals(ProxyEventStatus.COMPLETE, connect.getStatus());
        assertNotNull(connect.getEndTime());
    }

    @Test
    void tunnelsOtherHosts() throws Exception {
        Transaction t = get("elsewhere.invalid", "/y");
        assertTrue(t.isTunnel());
        assertTrue(t.getNotes().contains("此主机未启用SSL代理"), t.getNotes());
        assertEquals(null, t.getResponseBody());
    }
}
