/*
 * Generates RSA keys and X.509 certificates with BouncyCastle: a self-signed root CA, and host
 * certificates that the root signs. Both go through one builder for serial and validity and one
 * SHA256withRSA signing step. loadPKCS12 opens a user's PKCS#12 file. It tries the password kept
 * in the PasswordStore first and then asks through askPassword, which subclasses override. A
 * password that works is stored for next time.
 */
package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.store.PasswordStore;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes and loads certificates with BouncyCastle: the root CA, the certificates it signs for hosts, and PKCS#12 files
 * chosen by the user (their passwords are kept in the PasswordStore). The GUI subclass asks for passwords in a dialog.
 */
public class SslFactory {
    private static final SecureRandom RANDOM = new SecureRandom();

    public SslFactory() {
    }

    public KeyPair createKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes a fresh 2048-bit RSA key pair.
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    public KeyStore.PrivateKeyEntry createRootCertificate() throws NoSuchAlgorithmException, CertificateException, IOException,
            OperatorCreationException {
        KeyPair keys = createKeyPair();
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        // Characters that have a meaning in an X.500 name are replaced so the name still parses,
        // e.g. host a,b=c gives OU=a_b_c. The CN carries today's date, so roots made on different
        // days get different names.
        X500Name name = new X500Name("CN=SSL Proxying CA " + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + ", OU=" + host.replaceAll("[,=+<>#;\"\\\\]", "_") + ", O=SSL Proxying");
        // Self-signed: issuer and subject are the same name, and the certificate is valid for 3650
        // days.
        X509v3CertificateBuilder builder = builder(name, name, keys.getPublic(), 3650);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // Critical basic constraints with path length 0 make it a CA that may sign host
        // certificates but no further CAs. CertificateStore rejects a custom root whose
        // certificate is not a CA.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
        X509Certificate cert = sign(builder, keys.getPrivate());
        return new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[]{cert});
    }

    /**
     * A server certificate for the given names (host names or IP addresses), signed by the root.
     */
    public X509Certificate createHostCertificate(KeyStore.PrivateKeyEntry root, X500Name subject, Collection<String> names,
            PublicKey key) throws GeneralSecurityException, IOException, OperatorCreationException {
        X509Certificate rootCert = (X509Certificate) root.getCertificate();
        // The issuer name is copied from the root certificate itself, and host certificates last
        // 365 days.
        X509v3CertificateBuilder builder = builder(new JcaX509CertificateHolder(rootCert).getSubject(), subject, key, 365);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        // The authority key identifier points at the root's subject key identifier, which lets
        // clients match the issuer by key and not only by name.
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(rootCert));
        GeneralName[] altNames = names.stream().map(n -> new GeneralName(isAddress(n) ? GeneralName.iPAddress : GeneralName.dNSName, n))
                .toArray(GeneralName[]::new);
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altNames));
        return sign(builder, root.getPrivateKey());
    }

    static boolean isAddress(String name) {
        return name.indexOf(':') >= 0 || name.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    private static X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey key, int days) {
        long now = System.currentTimeMillis();
        // The serial is a random value of up to 64 bits plus one, so it is positive and never
        // zero. Validity starts a day back so that clients whose clock runs a little behind still
        // accept a new certificate.
        return new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM).abs().add(BigInteger.ONE),
                new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(days)), subject, key);
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws OperatorCreationException, CertificateException {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }

    /**
     * Loads the first key entry of a PKCS#12 file. The password kept under passwordKey is tried first, then the user is
     * asked (describing what the file is for) until it opens or they give up; a password that works is kept.
     * Returns null when no password opens it.
     */
    public KeyStore.PrivateKeyEntry loadPKCS12(File file, String passwordKey, String description) throws IOException, GeneralSecurityException {
        // Without a context instance there is no store, so the user is always asked and nothing is
        // saved.
        PasswordStore passwords = CharlesContext.getInstance() != null ? CharlesContext.getInstance().getPasswordStore() : null;
        String stored = passwords != null ? passwords.getPassword(passwordKey) : null;
        // The stored password is tried first, and the user is asked only when none is kept. A null
        // password ends the loop, and the method returns null.
        char[] password = stored != null ? stored.toCharArray() : askPassword(description, file.getName());
        while (password != null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, password);
            } catch (IOException e) {
                // A wrong password surfaces as an IOException caused by UnrecoverableKeyException.
                // Only that case leads to another prompt; any other read error is thrown.
                if (!(e.getCause() instanceof java.security.UnrecoverableKeyException)) {
                    throw e;
                }
                password = askPassword(description, file.getName());
                continue;
            }
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    // The first key entry in alias order is used, and its key is read with the
                    // password that opened the file.
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
                    if (passwords != null) {
                        // Saved only once the file opened and gave a key, replacing whatever was
                        // kept under passwordKey.
                        passwords.setPassword(passwordKey, new String(password));
                    }
                    return entry;
                }
            }
            // The file opened but holds no private key, so asking for another password would not
            // help.
            throw new KeyStoreException("PKCS#12 文件中没有私钥: " + file.getName());
        }
        return null;
    }

    /**
     * Asks for the password of a PKCS#12 file; null when it can't be asked or the user gives up. Without a window, the
     * console is asked.
     */
    protected char[] askPassword(String description, String fileName) {
        // System.console() is null when the JVM has no terminal. readPassword does not echo the
        // input and returns null at end of input, which ends loadPKCS12's loop.
        Console console = System.console();
        return console == null ? null : console.readPassword("%s (%s) 的密码: ", description, fileName);
    }
}
