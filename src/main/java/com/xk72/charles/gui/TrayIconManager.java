/*
 * Installs a system-tray icon for the main frame, removes it again, and keeps its popup menu in
 * step with frame and proxy state. install builds the icon and a menu of show/hide, recording,
 * throttling, breakpoints, system-proxy and external-proxy items, wiring each item both to act
 * when clicked and to follow changes made elsewhere. It saves the listeners it attached to the
 * frame in a shared static state, which uninstall uses to detach them. The icon image depends on
 * the recording and throttling flags and the tray's icon width, resolved through createIcon,
 * loadIcon and iconPath.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.gui.transaction.viewers.lib.PlatformInfo;
import com.xk72.charles.macos.AppVisibilityRegistration;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.win32.Win32Support;
import com.xk72.charles.win32.WindowsProxySettings;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Methods to manage the system-tray icon and its relationship with the Charles frame.
 */
public final class TrayIconManager {
    private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.TrayIconUtils");
    private static final String SHOW_LABEL = "显示 Charles"; // 托盘栏显示
    private static final String HIDE_LABEL = "隐藏 Charles"; // 托盘栏隐藏

    /**
     * Non-null exactly while an icon is installed: it is set only after the icon is added to the
     * tray, and uninstall clears it.
     */
    private static volatile TrayIconState current;

    private TrayIconManager() {
    }

    public static void install(final CharlesFrame frame) {
        // Returning early avoids adding a second icon and a second set of frame listeners, and
        // leaves the program without a tray icon where the platform has no tray.
        if (current != null || !SystemTray.isSupported()) {
            return;
        }
        final CharlesContext context = CharlesContext.getInstance();
        final TrayToggleFrameAction eventListener = new TrayToggleFrameAction(frame);
        try {
            final PopupMenu popup = new PopupMenu();

            // 显示/隐藏菜单项
            MenuItem showMenuItem = new MenuItem();
            showMenuItem.addActionListener(new ShowHideMenuAction(frame, eventListener));
            // Visible means showing and not iconified.
            boolean frameIsVisible = frame.isShowing() && frame.getState() == Frame.NORMAL;
            showMenuItem.setLabel(frameIsVisible ? HIDE_LABEL : SHOW_LABEL);

            // 需要更新菜单项的监听器; 分别添加到窗口的状态改变
            final WindowStateLabelUpdater statusListener = new WindowStateLabelUpdater(showMenuItem);
            // These instances are kept in the saved state so that uninstall can detach the same
            // objects from the frame.
            frame.addWindowListener(statusListener);
            final ComponentVisibilityLabelUpdater componentListener = new ComponentVisibilityLabelUpdater(showMenuItem);
            frame.addComponentListener(componentListener);
            AppVisibilityRegistration macListener = null;
            // On other platforms macListener stays null; uninstall removes it only on macOS.
            if (PlatformInfo.isMacOSX()) {
                // 应用被隐藏或显示时同步菜单项标签
                macListener = PlatformInfo.getMacOSSupport().addAppVisibilityListener(new MacHideMenuItemListener(showMenuItem));
            }

            popup.add(showMenuItem);
            popup.addSeparator();

            // 记录的复选框
            final CheckboxMenuItem recordingCbMi;
            // 限流的复选框
            final CheckboxMenuItem throttlingCbMi;
            // The instance holds the recording and throttling flags and the measured width that
            // select the icon image, and it is passed to the state updaters together with the
            // icon.
            final TrayIconManager trayIconManager = new TrayIconManager();
            trayIconManager.recordingEnabled = context.getProxyManager().getRecordingSession() != null;
            trayIconManager.throttlingEnabled = context.getProxyManager().isThrottling();

            // This first image is built while iconWidth is still 0, so it comes from the
            // default-size path. It serves only to create a tray icon whose getSize reports the
            // width the tray gives an icon. That width is stored and the icon is recreated, so a
            // reported width of 16 makes createIcon look for a 16-pixel image first.
            final Image image = trayIconManager.createIcon();
            TrayIcon icon = new TrayIcon(image);
            trayIconManager.iconWidth = icon.getSize().width;
            icon = new TrayIcon(trayIconManager.createIcon());
            // Auto-size lets the tray fit whichever image was found into its own slot.
            icon.setImageAutoSize(true);
            icon.setToolTip("Charles Web 调试代理服务器");
            icon.addActionListener(eventListener);
            // 记录
            recordingCbMi = new CheckboxMenuItem("记录", trayIconManager.recordingEnabled);
            recordingCbMi.addItemListener(new RecordingMenuItemListener(context, recordingCbMi, frame));
            popup.add(recordingCbMi);

            // 限流
            throttlingCbMi = new CheckboxMenuItem("限流", trayIconManager.throttlingEnabled);
            throttlingCbMi.addItemListener(new ThrottlingMenuItemListener(context, throttlingCbMi));
            popup.add(throttlingCbMi);

            // 设置监听器进行跟踪变化, 从任何源头
            context.getProxyManager().addPropertyChangeListener("recordingSession", new RecordingStateTrayUpdater(recordingCbMi, trayIconManager, icon));
            context.getProxyManager().addPropertyChangeListener("throttling", new ThrottlingStateTrayUpdater(throttlingCbMi, trayIconManager, icon));

            // 断点
            IBreakpointsTool breakpointsTool = context.getTool(IBreakpointsTool.class);
            CheckboxMenuItem bpCbMi = new CheckboxMenuItem("断点");
            bpCbMi.addItemListener(new BreakpointsMenuItemListener(breakpointsTool, bpCbMi));
            // AWT setState does not fire item events, so setting it after the listener is attached
            // does not toggle the tool. The tool listener keeps the checkbox current afterwards.
            bpCbMi.setState(breakpointsTool.isActive());
            popup.add(bpCbMi);
            breakpointsTool.addToolListener(new BreakpointsToolStateListener(bpCbMi));

            popup.addSeparator();

            // 系统代理

            // Windows
            if (WindowsProxySettings.isSupported()) {
                // This item is added only where Windows proxy settings are supported, while the
                // Mozilla item below is added on every platform.
                final CheckboxMenuItem winProxyCbMi = new CheckboxMenuItem("Windows 代理");
                winProxyCbMi.setState(WindowsProxySettings.isProxyEnabled());
                winProxyCbMi.addItemListener(new WindowsProxyMenuItemListener(winProxyCbMi));
                WindowsProxySettings.addProxyListener(new WindowsProxyStateListener(winProxyCbMi));
                popup.add(winProxyCbMi);
            }

            // macOS
            if (PlatformInfo.isMacOSX()) {
                final CheckboxMenuItem macProxyCbMi = new CheckboxMenuItem("macOS 代理");
                macProxyCbMi.setState(PlatformInfo.getMacOSSupport().isProxyEnabled());
                macProxyCbMi.addItemListener(new MacOSProxyMenuItemListener(macProxyCbMi));
                PlatformInfo.getMacOSSupport().addProxyListener(new MacOSProxyStateListener(macProxyCbMi));

                popup.add(macProxyCbMi);
            }
            // Mozilla
            CheckboxMenuItem mozCbMi = new CheckboxMenuItem("Mozilla Firefox代理");
            mozCbMi.setState(MozillaProxySettings.isProxyEnabled());
            mozCbMi.addItemListener(new MozillaProxyMenuItemListener(mozCbMi));
            MozillaProxySettings.addProxyListener(new MozillaProxyStateListener(mozCbMi));
            popup.add(mozCbMi);

            popup.addSeparator();

            final ExternalProxyConfiguration externalProxyConfiguration = CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration();
            final CheckboxMenuItem upstreamCbMi = new CheckboxMenuItem("外部代理服务器");
            upstreamCbMi.setState(externalProxyConfiguration.isEnabled());
            upstreamCbMi.addItemListener(new ExternalProxyMenuItemListener(externalProxyConfiguration));
            externalProxyConfiguration.addPropertyChangeListener(new ExternalProxyStateListener(upstreamCbMi));

            popup.add(upstreamCbMi);

            popup.addSeparator();

            MenuItem exitItem = new MenuItem(PlatformInfo.isMacOSX() ? "退出 Charles" : "退出 Charles");
            // Exit reuses the frame's quit action, so quitting from the tray follows the same path
            // as quitting from the main window.
            exitItem.addActionListener(frame.quitAction);
            popup.add(exitItem);

            icon.setPopupMenu(popup);

            // If adding fails with AWTException, current stays null and the failure is only
            // logged, so isInstalled reports false.
            SystemTray.getSystemTray().add(icon);

            current = new TrayIconState(icon, statusListener, componentListener, macListener);
        } catch (AWTException awte) {
            LOG.log(Level.WARNING, awte.toString(), awte);
        }
    }

    private static final int BASE_ICON_SIZE = 22;
    boolean recordingEnabled;
    boolean throttlingEnabled;
    private int iconWidth;

    /**
     * First tries an image made for exactly iconWidth. Only when a width is known does it fall
     * back to the default-size image, which it scales unless the width already equals the 22-pixel
     * base. With width 16 on a HiDPI display, the fallback is scaled to 32 pixels wide, with
     * height -1 keeping the aspect ratio. The result is null if no image loads.
     */
    final Image createIcon() {
        Image icon;
        // 先尝试指定宽度的图标; 没有时载入默认尺寸的图标并缩放
        icon = loadIcon(recordingEnabled, throttlingEnabled, iconWidth);
        if (icon == null) {
            if (iconWidth != 0) {
                icon = loadIcon(recordingEnabled, throttlingEnabled, 0);
                if (icon != null && iconWidth != 0 && BASE_ICON_SIZE != iconWidth) {
                    icon = icon.getScaledInstance(com.xk72.charles.gui.lib.IconUtils.isHiDPI() ? iconWidth << 1 : iconWidth, -1, Image.SCALE_SMOOTH);
                }
            }
        }
        return icon;
    }

    /**
     * Tries the platform-specific directory first and falls back to the shared one when that load
     * returns null.
     */
    private static Image loadIcon(boolean recording, boolean throttling, int width) {
        // 优先使用平台专用的图标
        Image icon = com.xk72.charles.gui.lib.IconUtils.loadImage(iconPath(recording, throttling, width, true));
        if (icon != null) {
            return icon;
        }
        return com.xk72.charles.gui.lib.IconUtils.loadImage(iconPath(recording, throttling, width, false));
    }

    private static String iconPath(boolean recording, boolean throttling, int width, boolean perPlatform) {
        // A width of 0 adds nothing to the directory name, and the platform part is "win" only on
        // Windows with perPlatform set. Recording without throttling at width 16 on Windows gives
        // "/icons/menubarwin16/recording.png", and with perPlatform false it gives
        // "/icons/menubar16/recording.png".
        String widthS = width != 0 ? "" + width : "";
        String platformS = perPlatform ? (com.xk72.charles.nativesupport.OperatingSystem.isWindows() ? "win" : "") : "";
        if (recording) {
            if (throttling) {
                return "/icons/menubar" + platformS + widthS + "/recording_throttling.png";
            } else {
                return "/icons/menubar" + platformS + widthS + "/recording.png";
            }
        } else {
            if (throttling) {
                return "/icons/menubar" + platformS + widthS + "/recording_off_throttling.png";
            } else {
                return "/icons/menubar" + platformS + widthS + "/recording_off.png";
            }
        }
    }

    /**
     * Undoes install using the listener instances saved in the state, so the frame passed in
     * should be the one install attached them to. Clearing current afterwards lets install run
     * again.
     */
    public static void uninstall(final CharlesFrame frame) {
        if (current != null) {
            SystemTray.getSystemTray().remove(current.trayIcon);
            // Remove the window listener
            frame.removeWindowListener(current.windowListener); // 移除窗口监听器
            frame.removeComponentListener(current.componentListener);

            if (PlatformInfo.isMacOSX()) {
                PlatformInfo.getMacOSSupport().removeAppVisibilityListener(current.macListener);
            }
            current = null;
        }
    }

    public static boolean isInstalled() {
        return current != null;
    }

    private static void showError(String caption, String message) {
        showMessage(caption, message, TrayIcon.MessageType.ERROR);
    }

    private static void showInfo(String caption, String message) {
        showMessage(caption, message, TrayIcon.MessageType.INFO);
    }

    /**
     * Does nothing when no icon is installed, so callers need not check isInstalled first.
     */
    private static void showMessage(String caption, String message, TrayIcon.MessageType type) {
        // macOS 上不显示托盘消息
        if (current != null && !PlatformInfo.isMacOSX()) {
            current.trayIcon.displayMessage(caption, message, type);
        }
    }

    /**
     * Public route for warnings; the error and info variants pass through the same showMessage
     * path with their own message type.
     */
    public static void showWarning(String caption, String message) {
        showMessage(caption, message, TrayIcon.MessageType.WARNING);
    }

}
