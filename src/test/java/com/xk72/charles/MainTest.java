/*
 * Launches program entry points in fresh JVMs and checks their exit codes and output. java builds
 * the command line and run executes it, writing the captured output to files in the data folder.
 * The tests here use run for the version and unknown-command cases, and CharlesContextConfigTest
 * reuses the same helpers for its restart steps.
 */
package com.xk72.charles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {
    @TempDir
    File data;

    /** A new JVM for mainClass with this class path, the data folder as its data and home folder. */
    public static ProcessBuilder java(File data, String mainClass, String... args) throws Exception {
        // Starts from this JVM's class path and appends the URLs of every URLClassLoader in the
        // loader chain, so classes the test runner can load are visible to the child too.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader l = MainTest.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader)
                for (URL u : ((URLClassLoader) l).getURLs())
                    cp.append(File.pathSeparator).append(new File(u.toURI()));
        // The child uses the same java binary as this JVM. Both charles.data and user.home point
        // at data, so anything the child stores stays in the temporary folder.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(),
                "-Dcharles.data=" + data, "-Duser.home=" + data, mainClass));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd);
    }

    /** Runs mainClass in a new JVM (see java); gives exit code, stdout, stderr. */
    static String[] run(File data, String mainClass, String... args) throws Exception {
        File out = new File(data, "stdout.txt"), err = new File(data, "stderr.txt");
        // Blocks until the child exits. Output goes to files rather than pipes, so nothing has to
        // drain them during waitFor; a later run with the same data folder overwrites both files.
        int rc = java(data, mainClass, args).redirectOutput(out).redirectError(err).start().waitFor();
        return new String[] {String.valueOf(rc), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8)};
    }

    @Test
    void versionPrintsTheVersionLineAndExitsZero() throws Exception {
        Properties init = new Properties();
        // The expected version is read from the same init.properties resource on the class path,
        // so the assertion follows whatever version is packaged.
        try (InputStream in = Main.class.getResourceAsStream("/com/xk72/charles/init.properties")) {
            init.load(in);
        }
        String[] r = run(data, Main.class.getName(), "version");
        assertEquals("0", r[0], r[2]);
        assertEquals("Charles 代理 " + init.getProperty("charlesVersion"), r[1].trim());
    }

    @Test
    void unknownCommandPrintsUsageAndFails() throws Exception {
        String[] r = run(data, Main.class.getName(), "frobnicate");
        assertNotEquals("0", r[0]);
        assertTrue(r[2].contains("用法"), r[2]);
    }
}
