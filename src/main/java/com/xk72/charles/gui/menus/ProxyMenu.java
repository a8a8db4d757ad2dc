/*
 * Builds the Proxy menu. Its toggle items cover recording, throttling and breakpoints; the
 * breakpoints item exists only when that tool is present, and each toggle registers a listener
 * with the proxy manager or the tool. Recording and throttling listeners are called once at build
 * time with the current value, so the item reflects it before any real change arrives. Each
 * supported system or browser proxy setting gets a check box that carries its state supplier as a
 * client property. Any proxy-change notification re-reads every check box through syncToggles.
 * Settings items build a new panel on each click.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.ACLSettingsPanel;
import com.xk72.charles.gui.settings.ExternalProxySettingsPanel;
import com.xk72.charles.gui.settings.ImportExportDialog;
import com.xk72.charles.gui.settings.ProfilesDialog;
import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.ProxySettingsPanel;
import com.xk72.charles.gui.settings.RecordingSettingsPanel;
import com.xk72.charles.gui.settings.SSLProxyingSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.settings.ThrottleSettingsPanel;
import com.xk72.charles.gui.transaction.viewers.lib.PlatformInfo;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.win32.WindowsProxySettings;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The Proxy menu: recording, throttling and breakpoints toggles, the system proxy toggles and the
 * proxy settings dialogs.
 */
public class ProxyMenu extends JMenu {

    private final CharlesFrame frame;

    public ProxyMenu(String title, final CharlesFrame frame) {
        super(title);
        this.frame = frame;
        final CharlesContext ctx = CharlesContext.getInstance();
        final ProxyManager pm = ctx.getProxyManager();
        // The platform's menu shortcut modifier, shared by the R, T and K accelerators.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        JMenuItem record = add(new AbstractAction("开始记录") {
            public void actionPerformed(ActionEvent e) {
                frame.toggleRecording();
            }
        });
        record.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, mask));
        RecordMenuListener recordListener = new RecordMenuListener(this, record, frame);
        pm.addPropertyChangeListener("recordingSession", recordListener);
        // Feeds the listener a synthetic event carrying the current recording session, so the item
        // matches it before the first real change.
        recordListener.propertyChange(new PropertyChangeEvent(pm, "recordingSession", null, pm.getRecordingSession()));
        // Set after the initial sync, so the item starts enabled whatever that call did.
        record.setEnabled(true);

        JMenuItem throttle = add(new AbstractAction("开始限流") {
            public void actionPerformed(ActionEvent e) {
                pm.setThrottling(!pm.isThrottling());
            }
        });
        throttle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, mask));
        ThrottleMenuListener throttleListener = new ThrottleMenuListener(this, throttle);
        pm.addPropertyChangeListener("throttling", throttleListener);
        // The same initial sync for throttling, with the current flag as the new value.
        throttleListener.propertyChange(new PropertyChangeEvent(pm, "throttling", null, pm.isThrottling()));

        // A null result leaves the breakpoints item out of the menu entirely.
        final IBreakpointsTool breakpoints = ctx.getTool(IBreakpointsTool.class);
        if (breakpoints != null) {
            JMenuItem bp = add(new AbstractAction("启用断点") {
                public void actionPerformed(ActionEvent e) {
                    breakpoints.setActive(!breakpoints.isActive());
                }
            });
            bp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, mask));
            BreakpointToggleListener bpListener = new BreakpointToggleListener(this, bp);
            breakpoints.addToolListener(bpListener);
            // Only an active tool gets the initial callback; an inactive one leaves the item as it
            // was built.
            if (breakpoints.isActive()) {
                bpListener.toolActivated(breakpoints);
            }
        }

        addSeparator();
        if (WindowsProxySettings.isSupported()) {
            // Each platform setting gets a check box plus a listener that re-syncs every check
            // box, not just its own.
            addProxyToggle("Windows 代理", WindowsProxySettings::isProxyEnabled, WindowsProxySettings::setProxyEnabled);
            WindowsProxySettings.addProxyListener(e -> syncToggles());
        }
        if (PlatformInfo.isMacOSX()) {
            addProxyToggle("macOS 代理", () -> PlatformInfo.getMacOSSupport().isProxyEnabled(), b -> PlatformInfo.getMacOSSupport().setProxyEnabled(b));
            PlatformInfo.getMacOSSupport().addProxyListener(e -> syncToggles());
        }
        // The Firefox toggle is added on every platform, unlike the two above.
        addProxyToggle("Mozilla Firefox 代理", MozillaProxySettings::isProxyEnabled, MozillaProxySettings::setProxyEnabled);
        MozillaProxySettings.addProxyListener(e -> syncToggles());

        addSeparator();
        addSettings("代理设置…", ProxySettingsPanel::new);
        addSettings("SSL 代理设置…", SSLProxyingSettingsPanel::new);
        addSettings("录制设置…", RecordingSettingsPanel::new);
        addSettings("限流设置…", ThrottleSettingsPanel::new);
        addSettings("访问控制设置…", ACLSettingsPanel::new);
        addSettings("外部代理设置…", ExternalProxySettingsPanel::new);
        addSettings("Protocol Buffers 设置…", ProtobufSettingsPanel::new);
        addSeparator();
        add(new AbstractAction("配置文件…") {
            public void actionPerformed(ActionEvent e) {
                ProfilesDialog d = new ProfilesDialog(frame);
                d.setLocationRelativeTo(frame);
                d.setVisible(true);
            }
        });
        add(new AbstractAction("导入/导出设置…") {
            public void actionPerformed(ActionEvent e) {
                ImportExportDialog d = new ImportExportDialog(frame, "导入/导出设置");
                d.setLocationRelativeTo(frame);
                d.setVisible(true);
            }
        });
    }

    private void addProxyToggle(String name, final Supplier<Boolean> state, final Consumer<Boolean> setter) {
        // The item starts checked according to the supplier's value at build time.
        final JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, state.get());
        // Stored so syncToggles can read the state again later without knowing which setting the
        // item belongs to.
        item.putClientProperty("state", state);
        // Swing has already flipped the item's selection when the action fires, so the new value
        // is what gets written to the setting.
        item.addActionListener(e -> setter.accept(item.isSelected()));
        add(item);
    }

    /** Re-reads every system proxy toggle after one of the settings changed. */
    @SuppressWarnings("unchecked")
    private void syncToggles() {
        // Separators come back from getItem as null and fail the instanceof test. Every check box
        // in this menu must carry the "state" property, because the cast supplier would otherwise
        // be null and get() would throw.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i) instanceof JCheckBoxMenuItem) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem) getItem(i);
                item.setSelected(((Supplier<Boolean>) item.getClientProperty("state")).get());
            }
        }
    }

    /**
     * The supplier builds a new panel on each click, and that panel's own title becomes the dialog
     * title.
     */
    private void addSettings(final String name, final Supplier<SettingsPanel> panel) {
        add(new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                SettingsPanel p = panel.get();
                SettingsDialog.showAndWait(frame, p.getTitle(), p);
            }
        });
    }
}
