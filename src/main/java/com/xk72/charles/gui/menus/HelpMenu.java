/*
 * Builds the main window's help menu, whose items depend on registration state and platform. When
 * a license is registered, the menu offers a thank-you message and an unregister action; otherwise
 * it offers a license-key dialog and the shared purchase action. Later sections show Java runtime
 * details and a table of local interface addresses. An SSL submenu installs, saves or exports the
 * root certificate and reveals the keystore password, and an update check follows. Unregistering
 * clears the stored name and key, then asks the frame to rebuild this menu so the registered-state
 * items disappear.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.network.AddressComparator;
import com.xk72.charles.network.NetworkInterfaceInfo;
import com.xk72.charles.LicenseManager;
import com.xk72.charles.UpdateCheckTask;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.HelpJDialog;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.PlatformInfo;
import com.xk72.proxy.ssl.SSLContextFactory;
import com.xk72.util.FileOpener;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class HelpMenu extends JMenu {
    /**
     * Receives warnings when the license dialog fails to open and when the JavaVM install script
     * is missing.
     */
    static final Logger log = Logger.getLogger("com.xk72.charles.gui.menus.HelpMenu");

    /**
     * Static, so one instance is shared by every menu built; it is added only in the unregistered
     * branch.
     */
    public static Action buyLicenseAction = new AbstractAction("购买许可证…") {
        public void actionPerformed(ActionEvent actionEvent) {
        }
    };

    public HelpMenu(String s, final CharlesFrame frame) {
        super(s);
        // Registration state is read once, at construction; the menu never updates itself, which
        // is why unregistering calls recreateHelpMenu.
        if (LicenseManager.isRegistered()) {
            add(new AbstractAction("注册到" + LicenseManager.getRegisteredName()) {
                public void actionPerformed(ActionEvent e) {
                    ExtendedJOptionPane.showMessageDialog(
                            frame,
                            "感谢您注册 Charles. 我们真的很感谢.\n\n请访问 https://www.proxy-vendor.example/ 有关charles的更多信息,或需要购买其他许可证.",
                            "注册 Charles",
                            JOptionPane.INFORMATION_MESSAGE
                    );
                }
            });
            add(new AbstractAction("取消注册 Charles…") {
                public void actionPerformed(ActionEvent e) {
                    int i;
                    // The dialog offers OK/Cancel but is compared against YES_OPTION; JOptionPane
                    // gives OK_OPTION and YES_OPTION the same value, so pressing OK confirms.
                    if ((i = ExtendedJOptionPane.showConfirmDialog(frame, "确实要从Charles安装中删除注册信息吗?", "注销Charles", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)) == JOptionPane.YES_OPTION) {
                        CharlesContext instance = CharlesContext.getInstance();
                        // Both the persisted configuration and the license manager's state are
                        // cleared, so the registration is gone from storage as well as from the
                        // running session.
                        instance.getConfiguration().getRegistrationConfiguration().setName(null);
                        instance.getConfiguration().getRegistrationConfiguration().setKey(null);
                        LicenseManager.clearRegistration();
                        // Rebuilds the whole menu rather than editing it in place, so the
                        // unregistered items (register and buy) replace these.
                        frame.recreateHelpMenu();
                    }
                }
            });
        } else {
            add(new AbstractAction("注册 Charles…") {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // The frame may return null, in which case nothing is shown;
                        // setModal(true) makes setVisible block until the user closes the dialog.
                        Dialog dialog = frame.getLicenseKeyJDialog();
                        if (dialog != null) {
                            dialog.setModal(true);
                            dialog.setVisible(true);
                        }
                    } catch (Exception exception) {
                        // Failures are logged and reported through the context's error handler
                        // rather than thrown onto the Swing event thread.
                        log.log(Level.WARNING, "Exception while opening frame: ", exception);
                        CharlesContext.getInstance().error(exception);
                    }
                }
            });
            add(buyLicenseAction);
        }
        addSeparator();
        add(new AbstractAction("关于 Java") {
            public void actionPerformed(final ActionEvent e) {
                // Two lines: runtime vendor and version, then VM vendor, name and version; an
                // absent property appears as "null" through string concatenation.
                final String infoMessage =
                        System.getProperty("java.vendor") + " " + System.getProperty("java.version") + "\n" +
                                System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version");
                ExtendedJOptionPane.showMessageDialog(
                        frame,
                        infoMessage, "Java 版本",
                        JOptionPane.INFORMATION_MESSAGE
                );

            }
        });
        add(new CharlesShowDialogAction("本地 IP 地址") {
            // Returns null when the interfaces cannot be listed.
            public Window createDialog(ActionEvent e) {
                try {
                    final List<NetworkInterfaceInfo> l;
                    // Sorted in place with the same AddressComparator that getListenAddress uses,
                    // so the first row here is the address that method reports.
                    Collections.sort(l = NetworkInterfaceInfo.getAddresses(), new AddressComparator());
                    JTable table;
                    // The model reads the captured list, so its rows are fixed when the dialog is
                    // created and are not refreshed.
                    TableUtils.packColumns(table = new JTable(new AbstractTableModel() {
                        public int getColumnCount() {
                            return 2;
                        }

                        public int getRowCount() {
                            return l.size();
                        }

                        public String getColumnName(int index) {
                            switch (index) {
                                case 0:
                                    return "网络接口";
                                case 1:
                                    return "IP 地址";
                            }
                            // Any index other than 0 or 1 has no name.
                            return null;
                        }

                        public Class<?> getColumnClass(int i) {
                            return String.class;
                        }

                        public Object getValueAt(int row, int column) {
                            NetworkInterfaceInfo addr = l.get(row);
                            switch (column) {
                                case 0:
                                    // Column 0 is the interface's display name; column 1 is its
                                    // textual host address.
                                    return addr.networkInterface.getDisplayName();
                                case 1:
                                    return addr.address.getHostAddress();
                            }
                            return null;
                        }
                    }), new int[]{0, 1}, 10);
                    TableUtils.setupTable(table);
                    // Combined with the default row selection, this enables single-cell selection,
                    // so one address can be picked out.
                    table.setColumnSelectionAllowed(true);
                    JPanel panel;
                    (panel = new JPanel()).setLayout(PanelLayout.createLayout());
                    // The label wraps at the table's preferred width, so the text does not widen
                    // the dialog beyond the table.
                    panel.add(PanelLayout.createWrappedLabel("下面列出了可用的本地网络接口及其IP地址.  从此列表中排除的是任何回送或链接本地地址.", table.getPreferredSize().width));
                    JScrollPane pane;
                    Dimension preferredSize;
                    (preferredSize = (pane = new JScrollPane(table)).getPreferredSize()).height = 200;
                    pane.setPreferredSize(preferredSize);
                    panel.add(pane, "push");
                    return new InformationJDialog("本地 IP 地址", true, panel);
                } catch (SocketException e1) {
                    // no dialog when the interfaces cannot be listed
                }
                return null;
            }
        });
        addSeparator();
        JMenu menu;
        UIUtils.setupMenu(menu = new JMenu("SSL 代理"));
        add(menu);
        menu.add(new AbstractAction("Charles 根证书帮助") {
            public void actionPerformed(ActionEvent e) {
                HelpJDialog dialog;
                (dialog = new HelpJDialog(CharlesFrame.getInstance(), "Charles 根证书帮助")).setBody(CharlesContext.getInstance().getBundle().getString("ssl.help"));
                dialog.setVisible(true);
            }
        });
        menu.addSeparator();
        menu.add(new AbstractAction("安装 Charles 根证书") {
            public void actionPerformed(ActionEvent e) {
                File file;
                // The certificate file is handed to the platform opener only if it exists;
                // otherwise the user gets an error message.
                if ((file = CharlesContext.getInstance().getSSLManager().getCrtFile()).exists()) {
                    FileOpener.open(file);
                    return;
                } else {
                    CharlesContext.getInstance().error("找不到证书文件.");
                }
            }
        });
        // These two items are added only on macOS.
        if (PlatformInfo.isMacOSX()) {
            menu.add(new AbstractAction("在 iOS 模拟器中安装 Charles 根证书") {
                public void actionPerformed(ActionEvent e) {
                    // Runs the install on a new thread so the event dispatch thread is not blocked
                    // while it works.
                    new Thread(com.xk72.charles.ssl.IosSimulatorSsl::install).start();
                }
            });
            menu.add(new AbstractAction("在 JavaVM 中安装 Charles 根证书") {
                public void actionPerformed(ActionEvent e) {
                    File file;
                    // The path is built from the charles.home property; if that property is unset,
                    // the path starts with "null", exists() fails, and only a warning is logged.
                    if ((file = new File(System.getProperty("charles.home") + "/Resources/add-to-java-cacerts.command")).exists() && file.canExecute()) {
                        FileOpener.open(file);
                    } else {
                        log.warning("找不到脚本或无法执行: " + file.getAbsolutePath());
                    }
                }
            });
        }
        menu.add(new AbstractAction("在移动设备或远程浏览器上安装 Charles 根证书") {
            public void actionPerformed(ActionEvent e) {
                CharlesContext.getInstance().info(
                        "将您的设备配置为使用Charles作为其HTTP代理" +
                                getListenAddress() +
                                ", 然后浏览至cert-setup.example/ssl以下载并安装证书.");
            }
        });
        menu.add(new SaveSSLCACertificateAction());
        menu.addSeparator();
        menu.add(new ExportSSLCACertificateAction());
        menu.add(new AbstractAction("查看生成的SSL证书密钥库密码") {
            public void actionPerformed(ActionEvent e) {
                // An input dialog shows the password in a text field that the user can copy from;
                // its return value is ignored.
                JOptionPane.showInputDialog(
                        frame,
                        "在Charles生成SSL证书时创建的密钥库文件上使用的密码是:",
                        SSLContextFactory.getKeystorePassword());
            }
        });
        addSeparator();
        add(new AbstractAction("检查更新") {
            public void actionPerformed(ActionEvent e) {
                // run() is called directly, so the update check runs synchronously on the event
                // thread.
                new UpdateCheckTask().run();
            }
        });
        add(new AbstractAction("访问网站") {
            public void actionPerformed(ActionEvent e) {
            }
        });
        // On non-macOS platforms the frame's About action is added here.
        if (!PlatformInfo.isMacOSX()) {
            add(frame.aboutCharlesAction);
        }
    }

    // First local address with the proxy port, or only the port if there is none
    static String getListenAddress() {
        // Remains null if listing fails or the list is empty, and the port-only form is then
        // returned.
        NetworkInterfaceInfo first = null;
        try {
            List<NetworkInterfaceInfo> l;
            Collections.sort(l = NetworkInterfaceInfo.getAddresses(), new AddressComparator());
            if (!l.isEmpty()) {
                first = l.get(0);
            }
        } catch (SocketException e) {
        }
        if ((first) != null) {
            // Only the host address and port are joined; the interface name is not included.
            return first.address.getHostAddress() + ":" + CharlesContext.getInstance().getProxyManager().getPort();
        } else {
            return "port " + CharlesContext.getInstance().getProxyManager().getPort();
        }
    }
}
