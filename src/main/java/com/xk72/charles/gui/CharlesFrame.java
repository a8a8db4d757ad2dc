/*
 * Builds and runs the application's main window: a menu bar, a toolbar of toggle buttons, one tab
 * per content frame and a status bar with indicators and memory usage. The constructor wires it to
 * the proxy manager through property listeners and to the file manager as a SessionListener, so
 * created, opened and imported sessions become tabs. It also wires it to the context, so closing
 * can be refused. open builds it on the event thread and applies the startup settings. Recording,
 * throttling and breakpoints toggle through actions whose buttons follow the real state through
 * listeners.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesGUIFileManager;
import com.xk72.charles.LicenseManager;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.SessionListener;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.menus.EditMenu;
import com.xk72.charles.gui.menus.HelpMenu;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.settings.PreferencesPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collections;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.FontUIResource;

import net.miginfocom.swing.MigLayout;

/**
 * The main window: menus, toolbar, one tab per session and the status line.
 */
public class CharlesFrame extends JFrame implements SessionListener {
    /**
     * Holds the frame most recently constructed; getInstance throws while it is null, and
     * dialogParent returns it as it is, null included.
     */
    private static CharlesFrame instance;

    final CharlesGUIContext ctx;
    private final ActionSwitchboard switchboard;
    private final JTabbedPane tabs = new JTabbedPane();
    private final JLabel statusLabel = new JLabel(" ");
    /**
     * The indicator labels are package-visible; the constructor sets their first visibility from
     * the proxy state.
     */
    final JLabel recordingIndicatorLabel = new JLabel("记录中");
    final JLabel throttlingIndicatorLabel = new JLabel("限流");
    final JLabel unstableIndicatorLabel = new JLabel();
    private final JLabel memoryLabel = new JLabel();
    private final JMenuBar menuBar = new JMenuBar();
    /**
     * Not final, because recreateHelpMenu replaces it at the same index in the menu bar.
     */
    private JMenu helpMenu;

    public final Action quitAction = new AbstractAction("退出") {
        public void actionPerformed(ActionEvent e) {
            ctx.exit(0, false);
        }
    };
    public final Action aboutCharlesAction = new AbstractAction("关于 Charles") {
        public void actionPerformed(ActionEvent e) {
            JOptionPane.showMessageDialog(CharlesFrame.this, "Charles Web 调试代理服务器\n版本 " + ctx.getVersionName()
                    + (LicenseManager.isRegistered() ? "\n注册到 " + LicenseManager.getRegisteredName() : "\n未注册"),
                    "关于 Charles", JOptionPane.INFORMATION_MESSAGE);
        }
    };
    public final Action preferencesAction = new AbstractAction("首选项…") {
        public void actionPerformed(ActionEvent e) {
            // Preferences are applied to the window only when the dialog reports SAVED.
            if (SettingsDialog.showAndWait(CharlesFrame.this, "首选项", new PreferencesPanel()) == SettingsDialog.SAVED) {
                applyPreferences();
            }
        }
    };
    final Action recordAction = new AbstractAction("记录") {
        public void actionPerformed(ActionEvent e) {
            toggleRecording();
        }
    };
    /** Removes every transaction of the session in front, after a warning when the preference asks for one. */
    final Action clearAction = new AbstractAction("清除") {
        public void actionPerformed(ActionEvent e) {
            SessionFrame sf = getSelectedSessionFrame();
            // The grouping is sf == null || (prompt && answer != OK). So the action returns when
            // no session frame is in front, or when the prompt preference is on and OK was not
            // chosen. With the preference off, short-circuiting means no dialog is shown at all.
            if (sf == null || ctx.getConfiguration().getUserInterfaceConfiguration().isPromptToClearSession()
                    && JOptionPane.showConfirmDialog(CharlesFrame.this, "确定要清除会话 \"" + sf.getName() + "\" 中的所有请求吗?", "清除会话",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
            // Transactions are removed one by one through removeTransaction rather than by
            // replacing the session.
            for (Object t : sf.getSession().getTransactions()) {
                sf.getSession().removeTransaction((com.xk72.charles.model.Transaction) t);
            }
        }
    };
    final Action throttleAction = new AbstractAction("限流") {
        public void actionPerformed(ActionEvent e) {
            ProxyManager pm = ctx.getProxyManager();
            // Only the proxy flag is flipped here; the toolbar button and indicator follow through
            // the throttling listeners registered in the constructor.
            pm.setThrottling(!pm.isThrottling());
        }
    };
    final Action breakpointsAction = new AbstractAction("断点") {
        public void actionPerformed(ActionEvent e) {
            IBreakpointsTool tool = ctx.getTool(IBreakpointsTool.class);
            // Only the tool state is flipped; the toolbar button follows through the ToolListener
            // the constructor adds.
            tool.setActive(!tool.isActive());
        }
    };

    public CharlesFrame(CharlesGUIContext ctx) {
        // The title is built once from the version and registration state and does not change
        // later.
        super("Charles " + ctx.getVersionName() + " - " + (LicenseManager.isRegistered() ? "注册到 " + LicenseManager.getRegisteredName() : "未注册"));
        this.ctx = ctx;
        // The instance is published before the menus and toolbar are built below.
        instance = this;
        switchboard = new ActionSwitchboard(this);
        ProxyManager pm = ctx.getProxyManager();

        CharlesGUIFileManager fm = (CharlesGUIFileManager) ctx.getFileManager();
        // the proxy may already record into a session made at start: show it first, so the menus see it
        if (pm.getRecordingSession() != null) {
            addSession(pm.getRecordingSession(), null);
            // With a null old session, updateRecording only marks the tab for the new session as
            // recording.
            updateRecording(pm.getRecordingSession(), null);
        }
        // The menus go in order: file, edit, proxy, tools, help.
        menuBar.add(createFileMenu(fm));
        menuBar.add(new EditMenu("编辑", this));
        menuBar.add(new ProxyMenu("代理", this));
        menuBar.add(createToolsMenu());
        // helpMenu is kept so recreateHelpMenu can find its index and swap it.
        helpMenu = new HelpMenu("帮助", this);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        JToggleButton recordButton = new JToggleButton(recordAction);
        // The first selected state comes from the proxy; later changes arrive through the
        // recordingSession listener on the next line.
        recordButton.setSelected(pm.getRecordingSession() != null);
        pm.addPropertyChangeListener("recordingSession", new RecordingToggleListener(ctx.getConfiguration().getThrottlingConfiguration(), recordButton));
        toolBar.add(recordButton);
        toolBar.add(new JButton(clearAction));
        JToggleButton throttleButton = new JToggleButton(throttleAction);
        throttleButton.setSelected(pm.isThrottling());
        pm.addPropertyChangeListener("throttling", new ThrottlingToggleListener(ctx.getConfiguration().getThrottlingConfiguration(), throttleButton));
        toolBar.add(throttleButton);
        final IBreakpointsTool bp = ctx.getTool(IBreakpointsTool.class);
        // Without a breakpoints tool the toolbar gets no breakpoints button.
        if (bp != null) {
            final JToggleButton bpButton = new JToggleButton(breakpointsAction);
            bpButton.setSelected(bp.isActive());
            // Keeps the button selection in step when the tool changes state from anywhere, such
            // as the breakpoints action or a menu item.
            bp.addToolListener(new ToolListener() {
                public void toolActivated(CharlesTool tool) {
                    bpButton.setSelected(true);
                }

                public void toolDeactivated(CharlesTool tool) {
                    bpButton.setSelected(false);
                }
            });
            toolBar.add(bpButton);
        }
        toolBar.addSeparator();
        toolBar.add(new JButton(switchboard.composeAction));

        // Only the first column grows, so the status text takes the spare width and the other
        // labels are packed to the right at their own sizes.
        JPanel statusBar = new JPanel(new MigLayout("insets 2 4 2 4, fill", "[grow][][][]"));
        statusBar.add(statusLabel, "growx");
        statusBar.add(memoryLabel);
        // A Swing Timer fires on the event thread, so updateMemory can set the label text directly
        // every 2000 ms.
        new Timer(2000, e -> updateMemory()).start();
        recordingIndicatorLabel.setVisible(pm.getRecordingSession() != null);
        throttlingIndicatorLabel.setVisible(pm.isThrottling());
        unstableIndicatorLabel.setVisible(false);
        // The labels are added in this order, which puts the recording indicator last, at the
        // right-hand end.
        for (JLabel l : new JLabel[]{unstableIndicatorLabel, throttlingIndicatorLabel, recordingIndicatorLabel}) {
            l.setBorder(BorderFactory.createEtchedBorder());
            statusBar.add(l);
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);

        // One listener instance receives throttling, tunnel and recordingSession changes.
        CharlesFramePropertyListener l = new CharlesFramePropertyListener(this);
        pm.addPropertyChangeListener("throttling", l);
        pm.addPropertyChangeListener("tunnel", l);
        pm.addPropertyChangeListener("recordingSession", l);
        // As a SessionListener, the frame gets a tab for each created, opened or imported session
        // through addSession.
        fm.addListener(this);
        // The context listener returns the result of confirmCloseAll, which is false as soon as
        // any changed session's close is cancelled.
        ctx.addListener(async -> confirmCloseAll());

        // With DO_NOTHING_ON_CLOSE the window is not disposed by the close button; windowClosing
        // below routes it to quitAction instead.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // A null event is passed, because quitAction does not read it.
                quitAction.actionPerformed(null);
            }

            public void windowIconified(WindowEvent e) {
                // Minimising hides the window only when a tray icon is installed and the
                // minimise-to-tray preference is on, so the window is never hidden without a tray
                // icon.
                if (TrayIconManager.isInstalled() && CharlesFrame.this.ctx.getConfiguration().getUserInterfaceConfiguration().isMinimiseToTray()) {
                    setVisible(false);
                }
            }
        });
        // The frame is not visible yet, so the tray branch in applyPreferences is skipped here;
        // open installs the tray icon after showing the frame.
        applyPreferences();
        setSize(1000, 700);
        setLocationRelativeTo(null);
    }

    /** The one accessor for the main frame. */
    public static CharlesFrame getInstance() {
        // Throws when no frame has been constructed yet; dialogParent gives null instead.
        if (instance == null) {
            throw new NoCharlesFrameException();
        }
        return instance;
    }

    /** The frame if it exists, else null: the owner for dialogs. */
    static CharlesFrame dialogParent() {
        return instance;
    }

    /**
     * Opens the main window after the context has started: a new recording session and throttling
     * as the startup settings say, and the tray icon when wanted. Runs on the event thread.
     */
    public static CharlesFrame open(final CharlesGUIContext ctx) {
        // The one-element array lets the lambda hand the frame it builds back out to this method.
        final CharlesFrame[] frame = new CharlesFrame[1];
        com.xk72.charles.gui.lib.UIUtils.invokeAndWait(() -> {
            // The fonts are changed in UIManager before the frame is built, so the components it
            // creates take the new defaults.
            applyDisplayFont(ctx.getConfiguration().getUserInterfaceConfiguration());
            CharlesFrame f = frame[0] = new CharlesFrame(ctx);
            // A new recording session is made only when nothing is recording yet and the startup
            // settings ask for one.
            if (ctx.getProxyManager().getRecordingSession() == null && ctx.getConfiguration().getStartupConfiguration().isNewSession()) {
                ctx.getProxyManager().setRecordingSession(ctx.getFileManager().createSession());
            }
            if (ctx.getConfiguration().getStartupConfiguration().isThrottling()) {
                ctx.getProxyManager().setThrottling(true);
            }
            f.setVisible(true);
            // The splash is closed only after the frame is visible.
            ctx.closeSplash();
            if (ctx.getConfiguration().getUserInterfaceConfiguration().isShowTrayIcon()) {
                TrayIconManager.install(f);
            }
        });
        return frame[0];
    }

    /** The font and size chosen in the preferences, for every component made from now on. */
    private static void applyDisplayFont(UserInterfaceConfiguration ui) {
        // A display font equal to the sentinel name counts as no family choice, so each font keeps
        // its own family.
        String name = "默认".equals(ui.getDisplayFont()) ? null : ui.getDisplayFont();
        Integer size = ui.getDisplayFontSize();
        // With neither a family nor a size chosen, the defaults are left alone.
        if (name == null && size == null) {
            return;
        }
        // The keys are copied into a list first, so the puts inside the loop do not change what
        // the loop walks.
        for (Object key : Collections.list(UIManager.getDefaults().keys())) {
            Object v = UIManager.get(key);
            if (v instanceof FontUIResource) {
                Font f = (Font) v;
                // Style is always kept and only the chosen parts change. For example, with size 14
                // and no family, a plain Dialog 12 default becomes plain Dialog 14.
                UIManager.put(key, new FontUIResource(name != null ? name : f.getFamily(), f.getStyle(), size != null ? size : f.getSize()));
            }
        }
    }

    /** The preferences that show in this window: always on top, tray icon, memory usage, sequence rows. */
    void applyPreferences() {
        UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        setAlwaysOnTop(ui.isAlwaysOnTop());
        // This acts only when the window is showing and the tray state differs from the
        // preference, installing or removing the icon to match.
        if (isVisible() && ui.isShowTrayIcon() != TrayIconManager.isInstalled()) {
            if (ui.isShowTrayIcon()) {
                TrayIconManager.install(this);
            } else {
                TrayIconManager.uninstall(this);
            }
        }
        memoryLabel.setVisible(ui.isShowMemoryUsage());
        // Called right after visibility changes, so turning the display on shows a value at once
        // instead of after the next timer tick.
        updateMemory();
        // Each session tab is told the preferences changed; other content frames are skipped.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getComponentAt(i) instanceof SessionFrame) {
                ((SessionFrame) tabs.getComponentAt(i)).preferencesChanged();
            }
        }
        repaint();
    }

    private void updateMemory() {
        if (memoryLabel.isVisible()) {
            Runtime rt = Runtime.getRuntime();
            long mb = 1024 * 1024;
            // Integer division truncates to whole megabytes. For example, 300.9 MB in use under a
            // 2048 MB maximum shows as 300 / 2048 MB.
            memoryLabel.setText("内存: " + (rt.totalMemory() - rt.freeMemory()) / mb + " / " + rt.maxMemory() / mb + " MB");
        }
    }

    /** Asks to save a changed session before it closes, when the preference says so; false to cancel. */
    boolean confirmClose(SessionFrame sf) {
        // An unmodified session, or the save prompt turned off, closes with no question.
        if (!sf.isModified() || !ctx.getConfiguration().getUserInterfaceConfiguration().isPromptToSaveSessions()) {
            return true;
        }
        // The session's tab is brought to the front so the question refers to what is visible.
        tabs.setSelectedComponent(sf);
        int r = JOptionPane.showConfirmDialog(this, "会话 \"" + sf.getName() + "\" 已更改. 是否保存?", "保存会话",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (r == JOptionPane.YES_OPTION) {
            ((CharlesGUIFileManager) ctx.getFileManager()).save(sf);
            // After a Yes, the close goes ahead only if saving cleared the modified flag; when
            // saving does not clear it, the close is cancelled.
            return !sf.isModified();
        }
        // No allows the close without saving; Cancel or dismissing the dialog returns false.
        return r == JOptionPane.NO_OPTION;
    }

    private boolean confirmCloseAll() {
        // The loop stops at the first refusal, so sessions asked about before it may already have
        // been saved.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getComponentAt(i) instanceof SessionFrame && !confirmClose((SessionFrame) tabs.getComponentAt(i))) {
                return false;
            }
        }
        return true;
    }

    public ActionSwitchboard getActionSwitchboard() {
        return switchboard;
    }

    private JMenu createFileMenu(final CharlesGUIFileManager fm) {
        // The platform menu shortcut mask is used; Save As adds Shift to the same S key.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        JMenu menu = new JMenu("文件");
        menu.add(new AbstractAction("新建会话") {
            public void actionPerformed(ActionEvent e) {
                fm.createSession();
            }
        }).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, mask));
        menu.add(fm.openAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, mask));
        menu.add(fm.importAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, mask));
        menu.addSeparator();
        // Each session action is wrapped by sessionAction, so it does nothing when no session
        // frame is in front.
        menu.add(sessionAction("保存会话", fm::save)).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, mask));
        menu.add(sessionAction("会话另存为…", fm::saveAs)).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, mask | KeyEvent.SHIFT_MASK));
        menu.add(sessionAction("导出会话…", fm::export));
        menu.addSeparator();
        menu.add(new AbstractAction("关闭") {
            public void actionPerformed(ActionEvent e) {
                closeSelectedFrame();
            }
        }).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, mask));
        menu.addSeparator();
        menu.add(quitAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, mask));
        return menu;
    }

    /** An action on the session frame in front; does nothing when none is. */
    private Action sessionAction(String name, final Consumer<SessionFrame> job) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                SessionFrame sf = getSelectedSessionFrame();
                if (sf != null) {
                    job.accept(sf);
                }
            }
        };
    }

    private JMenu createToolsMenu() {
        JMenu menu = new JMenu("工具");
        if (ctx.getUserTools() != null) {
            for (CharlesTool tool : ctx.getUserTools()) {
                // A null entry in the user tool list becomes a separator, and a tool without an
                // action gets no menu item.
                if (tool == null) {
                    menu.addSeparator();
                } else {
                    Action a = tool.getAction();
                    if (a != null) {
                        KeyStroke k = tool.getAccelerator();
                        menu.add(a).setAccelerator(k);
                    }
                }
            }
        }
        return menu;
    }

    void setStatus(String message) {
        statusLabel.setText(message);
    }

    public void bringToFront() {
        // setVisible covers a window hidden to the tray, and NORMAL restores it when minimised,
        // before it is raised and focused.
        setVisible(true);
        setState(Frame.NORMAL);
        toFront();
        requestFocus();
    }

    /** Starts recording into the session in front, or a new one; stops when already recording. */
    public void toggleRecording() {
        ProxyManager pm = ctx.getProxyManager();
        // When recording, this stops it; otherwise recording goes into the session in front, or
        // into a newly created session when no session frame is in front.
        if (pm.getRecordingSession() != null) {
            pm.setRecordingSession(null);
        } else {
            SessionFrame sf = getSelectedSessionFrame();
            pm.setRecordingSession(sf != null ? sf.getSession() : ctx.getFileManager().createSession());
        }
    }

    void updateRecording(Session newSession, Session oldSession) {
        // The old session's tab is switched off before the new one is switched on, and each tab
        // title is refreshed from its frame.
        SessionFrame old = oldSession != null ? findSessionFrame(oldSession) : null;
        if (old != null) {
            old.setRecording(false);
            updateTabTitle(old);
        }
        SessionFrame sf = newSession != null ? findSessionFrame(newSession) : null;
        if (sf != null) {
            sf.setRecording(true);
            updateTabTitle(sf);
        }
    }

    void updateTabTitle(ContentFrame frame) {
        // indexOfComponent returns -1 for a frame that is not a tab, and then nothing changes.
        int i = tabs.indexOfComponent(frame);
        if (i >= 0) {
            tabs.setTitleAt(i, frame.getTitle());
        }
    }

    public void recreateHelpMenu() {
        // The index is read before removal, so the rebuilt menu goes back into the same position.
        int i = menuBar.getComponentIndex(helpMenu);
        menuBar.remove(helpMenu);
        helpMenu = new HelpMenu("帮助", this);
        menuBar.add(helpMenu, i);
        menuBar.revalidate();
    }

    /** Registration dialog; the licence check refuses every name and key, so it never registers. */
    public Dialog getLicenseKeyJDialog() {
        final JDialog d = new JDialog(this, "注册 Charles", true);
        final JTextField name = new JTextField(24);
        final JPasswordField key = new JPasswordField(24);
        JPanel p = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
        p.add(new JLabel("注册名称:"));
        p.add(name);
        p.add(new JLabel("许可证密钥:"));
        p.add(key);
        JButton ok = new JButton(new AbstractAction("注册") {
            public void actionPerformed(ActionEvent e) {
                // The name and key are trimmed before the check. On success the dialog closes and
                // the help menu is rebuilt.
                if (LicenseManager.register(name.getText().trim(), new String(key.getPassword()).trim())) {
                    d.dispose();
                    recreateHelpMenu();
                } else {
                    JOptionPane.showMessageDialog(d, "注册名称或许可证密钥无效.", "注册 Charles", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        p.add(ok, "span, split 2, tag ok");
        p.add(new JButton(new AbstractAction("取消") {
            public void actionPerformed(ActionEvent e) {
                d.dispose();
            }
        }), "tag cancel");
        d.setContentPane(p);
        // As the default button, Register is triggered by Enter.
        d.getRootPane().setDefaultButton(ok);
        d.pack();
        d.setLocationRelativeTo(this);
        return d;
    }

    public SessionFrame findSessionFrame(Session session) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Sessions are matched by identity, not by equals.
            if (tabs.getComponentAt(i) instanceof SessionFrame && ((SessionFrame) tabs.getComponentAt(i)).getSession() == session) {
                return (SessionFrame) tabs.getComponentAt(i);
            }
        }
        return null;
    }

    public ContentFrame getSelectedFrame() {
        // Every tab is expected to hold a ContentFrame; the result is null when no tab is
        // selected.
        return (ContentFrame) tabs.getSelectedComponent();
    }

    public SessionFrame getSelectedSessionFrame() {
        ContentFrame f = getSelectedFrame();
        return f instanceof SessionFrame ? (SessionFrame) f : null;
    }

    ModelNode[] getSelectedNodes() {
        SessionFrame sf = getSelectedSessionFrame();
        return sf != null ? sf.getSelectedNodes() : null;
    }

    public void addContentFrame(final ContentFrame frame) {
        tabs.addTab(frame.getTitle(), frame);
        tabs.setSelectedComponent(frame);
        // The tab title is refreshed whenever the frame's name property changes.
        frame.addPropertyChangeListener("name", e -> updateTabTitle(frame));
    }

    /** Closes the frame in front, stopping recording into it first. */
    public void closeSelectedFrame() {
        ContentFrame f = getSelectedFrame();
        // A cancelled confirmation leaves the tab, its session and recording exactly as they were.
        if (f instanceof SessionFrame && !confirmClose((SessionFrame) f)) {
            return;
        }
        if (f instanceof SessionFrame) {
            Session session = ((SessionFrame) f).getSession();
            // Recording into this session is stopped first, so the proxy does not go on recording
            // into a session whose tab is gone.
            if (session == ctx.getProxyManager().getRecordingSession()) {
                ctx.getProxyManager().setRecordingSession(null);
            }
            // The SessionFrame is detached from its session's property changes before the tab is
            // removed.
            session.removePropertyChangeListener((SessionFrame) f);
        }
        // f is null when no tab is selected, and then nothing is removed.
        if (f != null) {
            tabs.remove(f);
        }
    }

    private void addSession(final Session session, final File file) {
        Runnable r = () -> addContentFrame(new SessionFrame(session, file));
        // Swing components must be changed on the event thread, so a session arriving on another
        // thread is added through invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    @Override
    public void sessionCreated(Session session) {
        addSession(session, null);
    }

    @Override
    public void sessionOpened(Session session, File file) {
        addSession(session, file);
    }

    @Override
    public void sessionImported(Session session) {
        addSession(session, null);
    }
}
