/*
 * Builds and caches server-side SSLContexts whose certificate for a host is signed by the
 * SslManager's root CA. createForHost and createForCertificate work out a cache key, a subject and
 * a list of names, then pass them to create. create returns the cached context for that key, or
 * issues a new certificate, puts it with the root in an in-memory PKCS12 keystore and starts a TLS
 * context from it. The cache is emptied whenever the SslManager returns a different root entry
 * object, and one generated key pair serves every host certificate. The keystore password comes
 * from getKeystorePassword.
 */
package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ssl.SslManager;
import com.xk72.charles.store.PasswordStore;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Server-side SSLContexts for SSL proxying: a certificate for the host, signed by the root CA, made once per host (or
 * per origin certificate) and cached while the root stays the same.
 */
public final class SSLContextFactory {
    private static final String PASSWORD_KEY = "ssl.keystore";
    /**
     * Contexts by cache key, such as "host:example.com"; read and written only inside the
     * synchronized create.
     */
    private static final Map<String, SSLContext> CACHE = new HashMap<>();
    private static final Object PASSWORD_LOCK = new Object();
    /**
     * Last password returned, which is the only copy when no PasswordStore is available, so repeat
     * calls get the same value.
     */
    private static String password;
    /**
     * The root entry the cache was built for, compared by identity rather than content.
     */
    private static KeyStore.PrivateKeyEntry cachedRoot;
    /**
     * Made on the first certificate and kept for all later ones.
     */
    private static KeyPair hostKeys;

    private SSLContextFactory() {
    }

    /**
     * The password of the keystores made for SSL proxying: kept in the PasswordStore, made up the first time.
     */
    public static String getKeystorePassword() {
        // Its own lock: the root CA is loaded under the SslManager's lock and asks for this password
        synchronized (PASSWORD_LOCK) {
            PasswordStore store = CharlesContext.getInstance() != null ? CharlesContext.getInstance().getPasswordStore() : null;
            String stored = store != null ? store.getPassword(PASSWORD_KEY) : password;
            if (stored == null) {
                SecureRandom random = new SecureRandom();
                StringBuilder sb = new StringBuilder();
                // 56 characters, the letters and digits without I, O, l, o, 0 and 1; 20 picks give
                // about 116 bits.
                String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
                for (int i = 0; i < 20; i++) {
                    sb.append(chars.charAt(random.nextInt(chars.length())));
                }
                stored = sb.toString();
                if (store != null) {
                    store.setPassword(PASSWORD_KEY, stored);
                }
            }
            // Kept even when the store holds it, so a later call made without a CharlesContext
            // still gets the same password.
            password = stored;
            return stored;
        }
    }

    /** A context whose certificate names the host (any name when null). */
    public static SSLContext createForHost(String host) {
        // Null and empty both become "localhost" and share the cache entry "host:localhost".
        String name = host == null || host.isEmpty() ? "localhost" : host;
        List<String> names = new ArrayList<>();
        names.add(name);
        return create("host:" + name, new X500Name("CN=" + escape(name)), names);
    }

    /**
     * A context whose certificate copies the origin certificate's subject and names, plus the name the client asked for.
     */
    public static SSLContext createForCertificate(X509Certificate origin, String serverName) {
        Set<String> names = new LinkedHashSet<>();
        try {
            Collection<List<?>> alternatives = origin.getSubjectAlternativeNames();
            if (alternatives != null) {
                for (List<?> alternative : alternatives) {
                    int type = (Integer) alternative.get(0);
                    // GeneralName tags 2 (dNSName) and 7 (iPAddress), which Java returns as
                    // strings; other name types are dropped.
                    if (type == 2 || type == 7) {
                        names.add((String) alternative.get(1));
                    }
                }
            }
            if (serverName != null) {
                names.add(serverName);
            }
            // With no names at all, the origin subject is not used and a plain localhost
            // certificate is made.
            if (names.isEmpty()) {
                return createForHost(null);
            }
            X500Name subject = new JcaX509CertificateHolder(origin).getSubject();
            return create("cert:" + subject + names, subject, new ArrayList<>(names));
        } catch (java.security.cert.CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String name) {
        // Backslash-escapes each of , = + < > # ; " and \, so "a,b" becomes a\,b instead of adding
        // an attribute.
        return name.replaceAll("([,=+<>#;\"\\\\])", "\\\\$1");
    }

    /**
     * Synchronized on the class, so concurrent requests for one key build its context once.
     */
    private static synchronized SSLContext create(String key, X500Name subject, List<String> names) {
        try {
            SslManager manager = CharlesContext.getInstance().getSSLManager();
            KeyStore.PrivateKeyEntry root = manager.getRootCertificate();
            if (root == null) {
                throw new IllegalStateException("无法打开 SSL 代理的根证书");
            }
            if (root != cachedRoot) {
                CACHE.clear();
                cachedRoot = root;
            }
            SSLContext context = CACHE.get(key);
            if (context == null) {
                if (hostKeys == null) {
                    hostKeys = manager.getFactory().createKeyPair();
                }
                X509Certificate cert = manager.getFactory().createHostCertificate(root, subject, names, hostKeys.getPublic());
                char[] pw = getKeystorePassword().toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                // An empty keystore has to be initialised by load(null, null) before entries can
                // be set.
                keyStore.load(null, null);
                // Host certificate first, then the root, so clients receive the issuer; one
                // password protects both key and store.
                keyStore.setKeyEntry("host", hostKeys.getPrivate(), pw, new Certificate[]{cert, root.getCertificate()});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, pw);
                context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), null, null);
                CACHE.put(key, context);
            }
            return context;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("无法创建 SSL 证书: " + e.getMessage(), e);
        }
    }
}
