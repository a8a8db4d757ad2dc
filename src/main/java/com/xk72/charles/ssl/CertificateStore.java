package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The PKCS#12 certificates the user chose (a root CA, client certificates), opened from the FileStore and kept open.
 */
public class CertificateStore {
    private static final Logger LOG = Logger.getLogger(CertificateStore.class.getName());

    private final SslFactory factory;
    private final Map<String, KeyStore.PrivateKeyEntry> entries = new HashMap<>();

    CertificateStore(SslFactory factory) {
        this.factory = factory;
    }

    /**
     * Opens a certificate to use as the root CA; null (after telling the user) when it can't be opened or is no CA.
     */
    public KeyStore.PrivateKeyEntry addRootCertificate(CertificateConfiguration certificate, String description) {
        KeyStore.PrivateKeyEntry entry = getCertificate(certificate, description);
        if (entry != null && ((X509Certificate) entry.getCertificate()).getBasicConstraints() < 0) {
            CharlesContext.getInstance().error("证书错误", "所选证书不是证书颁发机构 (CA) 证书: " + certificate.getName());
            return null;
        }
        return entry;
    }

    /**
     * The key and certificate chain of a stored PKCS#12 file; null when it can't be opened (asked once per file).
     */
    public synchronized KeyStore.PrivateKeyEntry getCertificate(CertificateConfiguration certificate, String description) {
        String alias = certificate.getFileAlias();
        KeyStore.PrivateKeyEntry entry = entries.get(alias);
        if (!entries.containsKey(alias)) {
            try {
                File file = CharlesContext.getInstance().getFileStore().getFile(alias);
                entry = factory.loadPKCS12(file, "pkcs12." + alias, description);
            } catch (IOException | GeneralSecurityException e) {
                LOG.log(Level.WARNING, "无法打开证书 " + certificate.getName(), e);
                CharlesContext.getInstance().error("证书错误", "无法打开证书 " + certificate.getName(), e);
            }
            entries.put(alias, entry);
        }
        return entry;
    }
}
