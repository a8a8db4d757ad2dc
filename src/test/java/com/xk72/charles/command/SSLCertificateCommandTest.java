/*
 * Runs the ssl subcommand of Main in a child JVM for each call, with the data and working
 * directories under a temporary directory. It checks that the root certificate written as PEM,
 * CRT, PKCS#12 and to standard output is the same certificate each time. It also checks that
 * iossim hands that certificate to a stub xcrun. ssl() stores the exit code and standard output in
 * fields that each assertion reads right after the call, so calls must be checked before the next
 * one.
 */
package com.xk72.charles.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xk72.charles.Main;
import com.xk72.charles.MainTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** `ssl export` and `ssl iossim` through the program's start, each in a child JVM (the command ends with System.exit). */
class SSLCertificateCommandTest {
    @TempDir
    Path tmp;

    private int exit;
    private byte[] out;

    private void ssl(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ssl"));
        cmd.addAll(Arrays.asList(args));
        // The working directory is tmp, so relative output names such as ca.pem land there; stderr
        // is discarded, so out holds only standard output.
        ProcessBuilder pb = MainTest.java(tmp.resolve("data").toFile(), Main.class.getName(), cmd.toArray(new String[0]))
                .directory(tmp.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD);
        // The stubs directory goes first on PATH so its commands are found before any installed
        // ones. XCRUN_STUB_DIR names the directory from which the test later reads root-cert.pem.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("XCRUN_STUB_DIR", tmp.resolve("xcrun").toString());
        Process p = pb.start();
        // Output is read before waitFor, so the child cannot block on a full pipe.
        out = p.getInputStream().readAllBytes();
        exit = p.waitFor();
    }

    private static X509Certificate cert(InputStream in) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    @Test
    void exportsTheSameRootInEveryForm() throws Exception {
        ssl("export", "ca.pem");
        assertEquals(0, exit);
        X509Certificate ca = cert(new FileInputStream(tmp.resolve("ca.pem").toFile()));
        // getBasicConstraints is -1 for a non-CA certificate; 0 means a CA that allows no
        // intermediate below it.
        assertEquals(0, ca.getBasicConstraints());

        ssl("export", "ca.crt");
        assertEquals(ca, cert(new FileInputStream(tmp.resolve("ca.crt").toFile())));
        ssl("export", "ca.p12", "pw");
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new FileInputStream(tmp.resolve("ca.p12").toFile()), "pw".toCharArray());
        String alias = p12.aliases().nextElement();
        assertEquals(ca, p12.getCertificate(alias));
        // The certificate verifies under the public key held in the keystore, so it is self-signed
        // by that key.
        ca.verify(p12.getCertificate(alias).getPublicKey());
        // "-" sends the output to standard output, which must match the ca.crt file byte for byte.
        ssl("export", "-", "crt");
        assertArrayEquals(Files.readAllBytes(tmp.resolve("ca.crt")), out);
        ssl("export", "-", "p12", "pw2");
        // Loading into the same KeyStore object replaces its earlier contents.
        p12.load(new ByteArrayInputStream(out), "pw2".toCharArray());
        assertEquals(ca, p12.getCertificate(p12.aliases().nextElement()));

        ssl("iossim");
        assertEquals(0, exit);
        assertEquals(ca, cert(new FileInputStream(tmp.resolve("xcrun/root-cert.pem").toFile())));
    }

    @Test
    void badUsageExitsWithOne() throws Exception {
        // Three bad uses, each expected to exit with 1: no file name, an unknown extension, and a
        // .p12 with no password.
        for (String[] args : new String[][]{{"export"}, {"export", "ca.txt"}, {"export", "ca.p12"}}) {
            ssl(args);
            assertEquals(1, exit, String.join(" ", args));
        }
    }
}
