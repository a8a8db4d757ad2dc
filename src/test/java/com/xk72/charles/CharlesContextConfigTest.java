/*
 * Checks that a saved port and profile changes carry over between two separate JVM runs that share
 * one temporary data folder. The test starts main twice through MainTest.run. The "profiles" step
 * saves the port, creates, renames and deletes a profile, and saves again; the "load" step only
 * initializes and prints what it finds. Each run's exit code is asserted with its stderr as the
 * failure message.
 */
package com.xk72.charles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.config.ProxyConfiguration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each step runs in its own JVM, as a new start of the program would. */
class CharlesContextConfigTest {
    @TempDir
    File data;

    /**
     * This is the entry point of the child JVM; any argument other than "profiles" only loads and
     * prints the port and current profile. System.exit(0) fixes the exit code the test expects.
     */
    public static void main(String[] args) throws Exception {
        CharlesContext ctx = new CharlesContext();
        ctx.init();
        ProxyConfiguration proxy = ctx.getConfiguration().getProxyConfiguration();
        if (args[0].equals("profiles")) {
            proxy.setPort(9123);
            ctx.saveConfig();
            ctx.createProfile("甲");
            ctx.renameProfile("甲", "乙 2");
            System.out.println("profiles=" + ctx.getProfiles());
            ctx.deleteProfile("乙 2");
            System.out.println("after=" + ctx.getProfiles());
            // This second save is what the "load" run must see: port 9321 rather than the 9123
            // saved before the profile work.
            proxy.setPort(9321);
            ctx.saveConfig();
        }
        System.out.println("port=" + proxy.getPort() + " current=" + ctx.getCurrentProfile());
        System.exit(0);
    }

    @Test
    void configurationAndProfilesSurviveARestart() throws Exception {
        String[] first = MainTest.run(data, getClass().getName(), "profiles");
        assertEquals("0", first[0], first[2]);
        String out = first[1];
        assertTrue(out.contains("profiles=[default, 乙 2]"), out);
        assertTrue(out.contains("after=[default]"), out);

        String[] next = MainTest.run(data, getClass().getName(), "load");
        assertEquals("0", next[0], next[2]);
        assertEquals("port=9321 current=default", next[1].trim());
    }
}
