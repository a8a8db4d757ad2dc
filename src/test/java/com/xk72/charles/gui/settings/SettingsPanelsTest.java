/*
 * Drives settings panels, the import/export and profiles dialogs and the Help menu against one
 * real context, built once per class with its data folder in a temporary directory. Most tests
 * build a panel on the event thread and set its fields, either directly or through components
 * found by walking the component tree. They then call preSave, which must throw SettingsException
 * on bad input, and save, and read back the configuration or the proxy's live state. Dialogs and
 * file choosers opened along the way are answered by a daemon thread that polls the showing
 * windows and applies its predicates in order. The registration test runs this class's main in a
 * child process and checks the last line it prints.
 */
package com.xk72.charles.gui.settings;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.LicenseManager;
import com.xk72.charles.MainTest;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.CharlesGUIContext;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.menus.HelpMenu;
import com.xk72.charles.lib.IPRange;
import com.xk72.net.Location;
import com.xk72.net.LocationRow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings panels, dialogs and the Help menu against a live context; needs a display. */
public class SettingsPanelsTest {

    /**
     * Set once in context() and shared by every test, so configuration changes made by one test
     * stay visible to later ones; the tests that care set a fresh port first.
     */
    static CharlesContext ctx;
    /**
     * Temporary data folder, handed to the context through a system property and also used for the
     * files the tests write.
     */
    static File dir;

    /** A plain context of this test's own, whose errors are logged rather than shown. */
    static class TestContext extends CharlesContext {
        TestContext() {
            super();
        }

        /**
         * Clears the static instance field inherited from the base context before context()
         * constructs a new one.
         */
        static void reset() {
            instance = null;
        }
    }

    @BeforeAll
    static void context() throws Exception {
        // The data-folder property is set before the context is built and init() runs, so the
        // context sees it from the start.
        dir = Files.createTempDirectory("settings").toFile();
        System.setProperty("charles.data", dir.getPath());
        TestContext.reset();
        ctx = new TestContext();
        ctx.init();
    }

    /**
     * Depth-first walk of every component below c in component order, so get(0) in the tests means
     * the first match in that order; a container that matches is both added and searched.
     */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> l = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) l.add(type.cast(child));
            if (child instanceof Container) l.addAll(all((Container) child, type));
        }
        return l;
    }

    /** Lays the panel out in a window, as the settings dialog does, so it loads its configuration. */
    static <P extends JComponent> P shown(P panel) {
        JFrame f = new JFrame();
        f.add(panel);
        // pack lays out the panel and makes the frame displayable without showing it.
        f.pack();
        return panel;
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed again, so the number
     * is free when returned but not held.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Runs r on the event thread and waits for it; an exception thrown by r comes back wrapped in
     * InvocationTargetException, so assertion failures inside still fail the test.
     */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Answers the windows that open, one step after another, from a background thread. */
    @SafeVarargs
    public static void answer(Predicate<Window>... steps) {
        // Each step is retried every 100 ms up to 150 times, about 15 seconds; it is done once its
        // predicate returns true for any showing window, and only then does the next step start. A
        // step that never matches is dropped after the limit and the next step begins. The
        // predicates run on the event thread, so they may touch Swing components.
        Thread t = new Thread(() -> {
            for (Predicate<Window> step : steps) {
                boolean[] done = { false };
                for (int i = 0; i < 150 && !done[0]; i++) {
                    try {
                        Thread.sleep(100);
                        SwingUtilities.invokeAndWait(() -> {
                            for (Window w : Window.getWindows())
                                if (!done[0] && w.isShowing() && step.test(w)) done[0] = true;
                        });
                    } catch (Exception e) {
                        // An interruption, or an exception thrown inside a predicate, ends the
                        // whole thread, and any remaining steps are skipped.
                        return;
                    }
                }
            }
        });
        // Daemon, so a step still waiting cannot keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Step for a window that holds a file chooser: selects file and approves it, so the chooser
     * closes with that file as its choice.
     */
    public static Predicate<Window> choose(File file) {
        return w -> {
            List<JFileChooser> c = all(w, JFileChooser.class);
            if (c.isEmpty()) return false;
            c.get(0).setSelectedFile(file);
            c.get(0).approveSelection();
            return true;
        };
    }

    /**
     * Step for a window that holds an option pane: records the pane's message and sets OK as its
     * value, which closes a dialog made by JOptionPane's show methods.
     */
    static Predicate<Window> close(List<Object> messages) {
        return w -> {
            List<JOptionPane> p = all(w, JOptionPane.class);
            if (p.isEmpty()) return false;
            messages.add(p.get(0).getMessage());
            p.get(0).setValue(JOptionPane.OK_OPTION);
            return true;
        };
    }

    /**
     * Returns the first button below c whose text equals text exactly, and fails the test when
     * none does.
     */
    static JButton button(Container c, String text) {
        for (JButton b : all(c, JButton.class)) if (text.equals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    @Test
    void portChangeMovesTheListenerAndBadPortsAreRefused() throws Exception {
        // Both ports are free when chosen but not held, and the proxy is started on the first one.
        int oldPort = freePort(), newPort = freePort();
        ctx.getConfiguration().getProxyConfiguration().setPort(oldPort);
        ctx.getProxyManager().start();
        // Connecting to the old port shows the listener is up before the change.
        new Socket("127.0.0.1", oldPort).close();
        edt(() -> {
            ProxySettingsPanel p = new ProxySettingsPanel();
            // 70000 is above the TCP maximum of 65535, so preSave must refuse it.
            p.fPort.setText("70000");
            assertThrows(SettingsException.class, p::preSave);
            p.fPort.setText(String.valueOf(newPort));
            assertDoesNotThrow(p::preSave);
            assertTrue(p.save());
        });
        assertEquals(newPort, ctx.getConfiguration().getProxyConfiguration().getPort());
        new Socket("127.0.0.1", newPort).close();
        // The old listener must be gone after the save, so connecting to it now fails with an
        // IOException.
        assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", oldPort).close());
    }

    @Test
    void panelsSaveIntoTheConfiguration() throws Exception {
        CharlesConfiguration cfg = ctx.getConfiguration();
        // Records the recording.limit.transactions warning as already given, before the recording
        // panel below is saved.
        cfg.getUserInterfaceConfiguration().setWarned("recording.limit.transactions");
        edt(() -> {
            try {
                SSLProxyingSettingsPanel ssl = shown(new SSLProxyingSettingsPanel());
                // Controls are found by type and position: the first checkbox of the locations
                // panel, which the isDecryptSSL check shows turns SSL proxying on, and the model
                // of its first table.
                SSLProxyingPanel locations = all(ssl, SSLProxyingPanel.class).get(0);
                all(locations, JCheckBox.class).get(0).setSelected(true);
                ((AbstractRowsTableModel<LocationRow>) all(locations, JTable.class).get(0).getModel())
                        .addRow(new LocationRow(new Location(null, "127.0.0.1", null, null, null), true));
                // && keeps save from running when preSave returns false; both must return true
                // here.
                assertTrue(ssl.preSave() && ssl.save());
                assertTrue(cfg.getProxyConfiguration().isDecryptSSL());
                // The added row's Location has only its host set, and that host must come back as
                // the first stored SSL location pattern.
                assertEquals("127.0.0.1", cfg.getProxyConfiguration().getSSLLocations().getLocationPatterns()[0].getLocation().getHost());

                ACLSettingsPanel acl = shown(new ACLSettingsPanel());
                ((AbstractRowsTableModel<IPRange>) all(acl, JTable.class).get(0).getModel()).addRow(new IPRange("10.0.0.0/8"));
                assertTrue(acl.preSave() && acl.save());
                assertTrue(ctx.getProxyManager().isAllowed(InetAddress.getByName("10.1.2.3")));
                assertFalse(ctx.getProxyManager().isAllowed(InetAddress.getByName("11.1.2.3")));

                ThrottleSettingsPanel throttle = shown(new ThrottleSettingsPanel());
                // Third entry of the shared preset list; after saving, the stored global throttle
                // setting must equal it by content.
                ThrottlingConfiguration.PermanentThrottlePreset preset = ThrottlingConfiguration.PRESETS.get(2);
                throttle.globalConfig.presetCombo.setSelectedItem(preset);
                assertTrue(throttle.preSave() && throttle.save());
                assertTrue(cfg.getThrottlingConfiguration().getGlobalThrottleSetting().contentEquals(preset));

                RecordingSettingsPanel recording = shown(new RecordingSettingsPanel());
                RecordingSettingsPanel$LimitsPanel limits = all(recording, RecordingSettingsPanel$LimitsPanel.class).get(0);
                // With the limit turned on, a maximum of 0 transactions is refused by preSave,
                // while 2 is accepted and stored.
                limits.cbLimit.setSelected(true);
                limits.fMaxTransactions.setText("0");
                assertThrows(SettingsException.class, recording::preSave);
                limits.fMaxTransactions.setText("2");
                assertTrue(recording.preSave() && recording.save());
                assertEquals(2, cfg.getRecordingConfiguration().getMaxTransactions());

                ExternalProxySettingsPanel external = shown(new ExternalProxySettingsPanel());
                // The first checkbox and the first two text fields are taken as the on switch, the
                // host and the port; the checks below show the port is stored in the http entry.
                all(external, JCheckBox.class).get(0).setSelected(true);
                List<JTextField> fields = all(external, JTextField.class);
                fields.get(0).setText("127.0.0.1");
                fields.get(1).setText("3128");
                assertTrue(external.preSave() && external.save());
                assertTrue(cfg.getExternalProxyConfiguration().isEnabled());
                assertEquals(3128, cfg.getExternalProxyConfiguration().getConfiguration("http").getPort());

                UISettingsPanel ui = shown(new UISettingsPanel());
                assertTrue(ui.preSave() && ui.save());
                assertNull(cfg.getUserInterfaceConfiguration().getDisplayFont(), "the default font entry stores no font");
            } catch (Exception e) {
                // Wraps checked exceptions so the lambda fits Runnable; edt then reports the
                // failure on the test thread.
                throw new AssertionError(e);
            }
        });
    }

    /** Adds a descriptor, refuses to remove it while another imports it, and keeps the built-ins. */
    @Test
    void protobufDescriptorsAreAddedAndRemoved() throws Exception {
        File base = new File(dir, "base.desc"), user = new File(dir, "user.desc");
        // base.desc holds a.proto with message A in package t, and user.desc holds b.proto, which
        // lists a.proto as a dependency.
        FileDescriptorProto a = FileDescriptorProto.newBuilder().setName("a.proto").setPackage("t")
                .addMessageType(com.google.protobuf.DescriptorProtos.DescriptorProto.newBuilder().setName("A")).build();
        Files.write(base.toPath(), FileDescriptorSet.newBuilder().addFile(a).build().toByteArray());
        Files.write(user.toPath(), FileDescriptorSet.newBuilder()
                .addFile(FileDescriptorProto.newBuilder().setName("b.proto").addDependency("a.proto")).build().toByteArray());
        edt(() -> {
            // The model starts with the built-in rows, n of them, and the first two cannot be
            // removed.
            ProtobufSettingsPanel$RegistryPanel$RegistryTableModel m = new ProtobufSettingsPanel$RegistryPanel$RegistryTableModel(
                    new ProtobufSettingsPanel$RegistryPanel());
            int n = m.getRowCount();
            assertFalse(m.isRemovable(0) || m.isRemovable(1));
            // addRow returns the new row's index, and base is added ahead of the file that depends
            // on it.
            int ra = m.addRow(base), rb = m.addRow(user);
            assertEquals(n + 2, m.getRowCount());
            assertEquals("user.desc", m.getValueAt(rb, 0));
            // Removing base while user.desc still depends on it leaves the count at n + 2.
            m.removeRows(new int[] { ra }, new int[] { ra });
            assertEquals(n + 2, m.getRowCount());
            // Once user.desc is gone, base can be removed as well, which brings the count back to
            // n.
            m.removeRows(new int[] { rb }, new int[] { rb });
            m.removeRows(new int[] { ra }, new int[] { ra });
            assertEquals(n, m.getRowCount());
        });
    }

    @Test
    void settingsExportThenImportRestoresThem() throws Exception {
        File file = new File(dir, "export.xml");
        int port = freePort();
        ctx.getConfiguration().getProxyConfiguration().setPort(port);
        ImportExportDialog[] d = new ImportExportDialog[1];
        edt(() -> d[0] = new ImportExportDialog((java.awt.Frame) null, "导入/导出设置"));
        // The second list panel is treated as the export side and the first as the import side,
        // and each action button is looked up in the list's parent container.
        List<ImportExportDialog$MultiSelectListPanel> lists = all(d[0].getContentPane(), ImportExportDialog$MultiSelectListPanel.class);
        // The chooser answer is queued before the click, because edt waits for the click handler
        // to return and the chooser it opens has to be answered from the other thread meanwhile.
        answer(choose(file));
        edt(() -> button(lists.get(1).getParent(), "导出").doClick());
        assertTrue(file.length() > 0);

        // port + 1 only needs to differ from the exported port, so the import can be seen
        // restoring it.
        ctx.getConfiguration().getProxyConfiguration().setPort(port + 1);
        edt(() -> d[0] = new ImportExportDialog((java.awt.Frame) null, "导入/导出设置"));
        ImportExportDialog$MultiSelectListPanel in = all(d[0].getContentPane(), ImportExportDialog$MultiSelectListPanel.class).get(0);
        answer(choose(file));
        // The file to import is chosen in a separate step before the import button is clicked.
        edt(() -> button(in.getParent(), "选择文件").doClick());
        List<Object> messages = new ArrayList<>();
        // The import reports through an option pane, which is recorded and confirmed; exactly one
        // such message is expected.
        answer(close(messages));
        edt(() -> button(in.getParent(), "导入").doClick());
        assertEquals(port, ctx.getConfiguration().getProxyConfiguration().getPort());
        assertEquals(1, messages.size());
    }

    /** As on a fresh data folder, where the default profile has no file until the configuration is saved. */
    @Test
    void switchingProfilesBackAndForthKeepsEachOnesPort() throws Exception {
        new File(dir, "profiles/default.cfg.xml").delete();
        int port = freePort(), other = freePort();
        ctx.getConfiguration().getProxyConfiguration().setPort(port);
        edt(() -> {
            ProfilesDialog$ProfilesTableModel m = new ProfilesDialog$ProfilesTableModel(new ProfilesDialog(null));
            // newRow makes a row with a generated name, read back from column 1 at the index
            // addRow returns; setting column 0 to TRUE switches the context to that profile.
            String name = (String) m.getValueAt(m.addRow(m.newRow()), 1);
            m.setValueAt(Boolean.TRUE, row(m, name), 0);
            assertEquals(name, ctx.getCurrentProfile());
            // The active profile cannot be removed from the table, and deleting it through the
            // context throws.
            assertFalse(m.isRemovable(row(m, name)));
            assertThrows(java.io.IOException.class, () -> ctx.deleteProfile(name));
            ctx.getConfiguration().getProxyConfiguration().setPort(other);
            // The saved file of the new profile now holds other as its port.
            ctx.saveConfig();
            // Switching to default must bring back port even though default had no file, and
            // switching back again must load other from the new profile's file.
            m.setValueAt(Boolean.TRUE, row(m, "default"), 0);
            assertEquals("default", ctx.getCurrentProfile());
            assertEquals(port, ctx.getProxyManager().getPort());
            m.setValueAt(Boolean.TRUE, row(m, name), 0);
            assertEquals(other, ctx.getProxyManager().getPort());
        });
    }

    /**
     * Finds the row whose name in column 1 equals name, or -1 when there is none.
     */
    static int row(ProfilesDialog$ProfilesTableModel m, String name) {
        for (int i = 0; i < m.getRowCount(); i++) if (name.equals(m.getValueAt(i, 1))) return i;
        return -1;
    }

    /** Runs the Help menu's Register item in a program of its own, as a user would. */
    public static void main(String[] args) throws Exception {
        // Matches the register dialog by its title.
        Predicate<Window> register = w -> w instanceof JDialog && "注册 Charles".equals(((JDialog) w).getTitle());
        Thread dismiss = new Thread(() -> { // start-up messages (e.g. a tool this build lacks) are not under test
            try {
                // Every 200 ms confirms any option pane in a showing window other than the
                // register dialog, until the thread is interrupted or edt throws.
                while (true) {
                    Thread.sleep(200);
                    edt(() -> {
                        for (Window w : Window.getWindows())
                            if (w.isShowing() && !register.test(w)) all(w, JOptionPane.class).forEach(p -> p.setValue(JOptionPane.OK_OPTION));
                    });
                }
            } catch (Exception e) {
                return;
            }
        });
        dismiss.setDaemon(true);
        dismiss.start();
        // The GUI context is initialised, moved to a free port and started before the menu is
        // built from it.
        CharlesGUIContext gui = new CharlesGUIContext();
        gui.init();
        gui.getConfiguration().getProxyConfiguration().setPort(freePort());
        gui.start();
        List<Object> messages = new ArrayList<>();
        // Three steps: fill every text field of the register dialog and click its button, record
        // and confirm the message pane that follows, then dispose the register dialog.
        answer(w -> {
            if (!register.test(w)) return false;
            for (JTextField f : all(w, JTextField.class)) f.setText("名字");
            // invokeLater lets this predicate return, and with it the answering thread's
            // invokeAndWait, before the click handler runs, so the next step can still answer a
            // pane it opens.
            SwingUtilities.invokeLater(button(w, "注册")::doClick);
            return true;
        }, close(messages), w -> {
            if (register.test(w)) ((JDialog) w).dispose();
            return register.test(w);
        });
        // Clicks the Help menu's first item, taken as the Register item; edt returns once the
        // click handler does.
        edt(() -> ((JMenuItem) new HelpMenu("帮助", new CharlesFrame(gui)).getMenuComponent(0)).doClick());
        // Prints the recorded messages, the registration flag and the stored name on one line,
        // which registeringIsRefused matches at the end of the output.
        System.out.println(messages + " " + LicenseManager.isRegistered() + " " + gui.getConfiguration().getRegistrationConfiguration().getName());
        // exit ends the process even though GUI threads are still running.
        System.exit(0);
    }

    @Test
    void registeringIsRefused() throws Exception {
        // Runs this class's main in a child process with a new temporary folder, stderr merged
        // into stdout, and reads its output until the stream ends.
        Process p = MainTest.java(Files.createTempDirectory("register").toFile(), getClass().getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        // An exit code of 0 comes from System.exit(0) in main; on failure, the whole output is the
        // assertion message.
        assertEquals(0, p.waitFor(), out);
        // The line must show one recorded message, the registration flag false and no stored name.
        assertTrue(out.endsWith("[注册名称或许可证密钥无效.] false null\n"), out);
    }
}
