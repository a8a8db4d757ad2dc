/*
 * Validates two HTML transactions against a local checker stub and checks the window that lists
 * its messages. A fresh context is created, the stub is started with the JDK's java launcher, and
 * the URL from its first output line becomes the validator URL. ValidateAction runs on the Swing
 * thread and opens a ValidatorWindow; the test polls its status label, then reads the message
 * table. The stub is destroyed in the finally block whether or not the assertions pass.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** Validate against the checker stand-in in stubs/validator (needs a display). */
class ValidatorWindowTest {
    @TempDir
    static Path tmp;

    static class Context extends CharlesContext {
        static Context create() {
            // Clearing the shared instance gives this test its own context even when another test
            // made one first.
            instance = null;
            return new Context();
        }
    }

    static Transaction page(String path, String html) {
        Transaction t = new Transaction();
        t.setProtocol("http");
        t.setHost("127.0.0.1");
        t.setPort(-1);
        t.setPath(path);
        HttpFields h = new HttpFields();
        h.setFirstLine("HTTP/1.1 200 OK");
        h.addField("Content-Type", "text/html; charset=utf-8");
        t.setResponseHeader(h);
        t.setResponseBody(html.getBytes(StandardCharsets.UTF_8));
        return t;
    }

    @Test
    void listsTheCheckerMessagesWithTheirLines() throws Exception {
        System.setProperty("charles.data", tmp.resolve("data").toString());
        CharlesContext ctx = Context.create();
        ctx.init();
        // Port 0 is passed to the stub, and the real URL is read from its first line; stderr is
        // merged so both streams come through one reader.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/validator/ValidatorStub.java", "0")
                .redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            assertTrue(line.startsWith("ValidatorStub "), line);
            // The second space-separated word of the first line is the URL the validator will
            // call.
            ctx.getConfiguration().getUserInterfaceConfiguration().setValidatorURL(line.split(" ")[1]);
            Transaction bad = page("/bad.html", "<!DOCTYPE html>\n<html>\n<body>\n<div><p>open\n</div>\n</body>\n</html>\n");
            Transaction good = page("/good.html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head>\n<body><p>a &nbsp; b<br></p></body></html>\n");
            SwingUtilities.invokeAndWait(() -> new ValidateAction(new ModelNode[]{bad, good}).actionPerformed(null));
            ValidatorWindow w = null;
            // The last visible ValidatorWindow found is taken as the one just opened.
            for (Window win : Window.getWindows()) if (win instanceof ValidatorWindow && win.isVisible()) w = (ValidatorWindow) win;
            assertNotNull(w);
            // Up to 300 polls 20 ms apart, about 6 seconds, until the status shows the word its
            // final text uses.
            for (int i = 0; i < 300 && !w.status.getText().contains("已验证"); i++) Thread.sleep(20);
            // Two documents checked, one message in all, which comes from the bad page.
            assertEquals("2 个文档已验证, 1 条消息", w.status.getText());
            assertEquals(1, w.messages.getRowCount());
            // Column 0 holds the transaction's toString and column 2 the line number, 5.
            assertEquals(bad.toString(), w.messages.getValueAt(0, 0));
            assertEquals(5, w.messages.getValueAt(0, 2));
            SwingUtilities.invokeAndWait(w::dispose);
        } finally {
            stub.destroy();
        }
    }
}
