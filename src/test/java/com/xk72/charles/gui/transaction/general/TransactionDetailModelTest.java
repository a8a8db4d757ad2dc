/*
 * Checks that updating the transaction detail model with one HTTPS transaction does not throw when
 * the server certificate's subject name has no parts. The test builds an RSA certificate with
 * Bouncy Castle, attaches it to the transaction and passes the transaction to update as a
 * one-element selection.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

/** The Overview of one transaction. */
class TransactionDetailModelTest {

    /** A server certificate whose subject is empty (its names only in the SAN) still shows. */
    @Test
    void certificateWithAnEmptySubjectShows() throws Exception {
        // A context is made only when getInstance returns null, so one left by an earlier test in
        // the same JVM is kept.
        if (CharlesContext.getInstance() == null) {
            new CharlesContext() {
            };
        }
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Transaction t = new Transaction();
        t.setMethod("GET");
        t.setProtocol("https");
        t.setHost("a.test");
        t.setPath("/");
        // Issuer CN=issuer, serial 1, validity start and end both set to now, and a subject built
        // from zero RDNs, which is the empty subject under test; it is signed SHA256withRSA with
        // the generated key.
        t.setServerCertificates(List.of(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=issuer"), BigInteger.ONE, new Date(), new Date(), new X500Name(new RDN[0]), kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())))));
        assertDoesNotThrow(() -> new TransactionDetailModel().update(new ModelNode[]{t}));
    }
}
