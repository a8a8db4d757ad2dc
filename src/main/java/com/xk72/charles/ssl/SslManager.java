package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ConfigurationManager;
import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * The root CA of SSL proxying. Generated on first use and kept in the data folder (a PKCS#12 keystore with the
 * keystore password, plus .crt and .pem copies of the certificate), or the user's own root from the server certificate
 * settings, which replaces it while chosen.
 */
public class SslManager {
    private static final Logger LOG = Logger.getLogger(SslManager.class.getName());
    private static final String ALIAS = "ssl-proxying-ca";

    private final SslFactory factory;
    private final CertificateStore certificateStore;
    private KeyStore.PrivateKeyEntry root;
    private String rootSource;

    public SslManager(SslFactory factory) {
        this.factory = factory;
        this.certificateStore = new CertificateStore(factory);
    }

    public SslFactory getFactory() {
        return factory;
    }

    public CertificateStore getCertificateStore() {
        return certificateStore;
    }

    private static File caDir() {
        return new File(ConfigurationManager.getDataDir(), "ca");
    }

    /**
     * The root CA's key and certificate: the custom one when configured (null while it can't be opened), else the
     * generated one, created and saved the first time.
     */
    public synchronized KeyStore.PrivateKeyEntry getRootCertificate() throws UnrecoverableKeyException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, OperatorCreationException, IOException {
        CertificateConfiguration custom = CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getSSLRootCertificate();
        String source = custom != null ? custom.getFileAlias() : "";
        if (!source.equals(rootSource)) {
            root = custom != null ? certificateStore.addRootCertificate(custom, "SSL 代理的根证书") : loadGenerated();
            rootSource = source;
            if (root != null) {
                writeCertificateFiles(root);
            } else {
                new File(caDir(), ALIAS + ".crt").delete();
                new File(caDir(), ALIAS + ".pem").delete();
            }
        }
        return root;
    }

    private KeyStore.PrivateKeyEntry loadGenerated() throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException,
            KeyStoreException, OperatorCreationException, IOException {
        File file = new File(caDir(), ALIAS + ".p12");
        char[] password = SSLContextFactory.getKeystorePassword().toCharArray();
        if (file.exists()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, password);
                return new KeyStore.PrivateKeyEntry((java.security.PrivateKey) keyStore.getKey(ALIAS, password), keyStore.getCertificateChain(ALIAS));
            } catch (IOException | RuntimeException e) {
                // Unreadable, or its password is lost: a new root replaces it
                LOG.log(Level.WARNING, "无法读取根证书密钥库, 将生成新的根证书", e);
            }
        }
        KeyStore.PrivateKeyEntry entry = factory.createRootCertificate();
        caDir().mkdirs();
        writePKCS12(entry, password, file);
        return entry;
    }

    private static void writePKCS12(KeyStore.PrivateKeyEntry entry, char[] password, File file) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, entry.getPrivateKey(), password, entry.getCertificateChain());
        try (OutputStream out = file != null ? new FileOutputStream(file) : null) {
            keyStore.store(out != null ? out : System.out, password);
        }
        System.out.flush();
    }

    private void writeCertificateFiles(KeyStore.PrivateKeyEntry entry) throws CertificateException, IOException {
        byte[] der = entry.getCertificate().getEncoded();
        caDir().mkdirs();
        Files.write(new File(caDir(), ALIAS + ".crt").toPath(), der);
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
        Files.write(new File(caDir(), ALIAS + ".pem").toPath(), pem.getBytes(StandardCharsets.US_ASCII));
    }

    /** The root certificate, DER encoded. */
    public File getCrtFile() {
        return withRoot(new File(caDir(), ALIAS + ".crt"));
    }

    public File getPemFile() {
        return withRoot(new File(caDir(), ALIAS + ".pem"));
    }

    /** Loads the root so its certificate files are there; a failure is logged and the file may then be missing. */
    private File withRoot(File file) {
        try {
            getRootCertificate();
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            LOG.log(Level.WARNING, "无法加载根证书", e);
        }
        return file;
    }

    /**
     * Writes the root's key and certificate as PKCS#12 with the given password, to the file or (null) to standard
     * output. False when there is no root certificate.
     */
    public boolean exportPKCS12(char[] password, File file) throws UnrecoverableKeyException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, OperatorCreationException, IOException {
        KeyStore.PrivateKeyEntry entry = getRootCertificate();
        if (entry == null) {
            return false;
        }
        writePKCS12(entry, password, file);
        return true;
    }
}
