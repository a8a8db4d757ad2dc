/*
 * Builds the user interface settings page, with font and size choices and several display
 * checkboxes, all loaded from the user interface configuration in the constructor. Some boxes are
 * added only when SystemTray, Win32Support or the Java version check allows it, but save writes
 * every box regardless. A font or size change is found by comparing with the stored values, and it
 * triggers a restart notice.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.transaction.viewers.lib.PlatformInfo;
import com.xk72.charles.win32.Win32Support;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UISettingsPanel extends SettingsPanel {
    /**
     * Item types are mixed: index 0 is the string default entry, and the rest are font names.
     */
    private final JComboBox<Comparable<?>> cFont;
    /**
     * Holds the string default entry followed by Integer sizes 9 to 24.
     */
    private final JComboBox<Comparable<?>> cFontSize;
    final JCheckBox bShowTrayIcon = new JCheckBox(PlatformInfo.isMacOSX() ? "在菜单栏中显示Charles图标" : "显示系统托盘图标");
    final JCheckBox bMinimiseToTray = new JCheckBox("最小化到系统托盘");
    private final JCheckBox bShowMemoryUsage = new JCheckBox("显示内存使用情况");
    private final JCheckBox bEnableHotkeys = new JCheckBox("启用全局热键");
    private final JCheckBox bAlwaysOnTop = new JCheckBox("Charles窗户始终位于顶部");
    private final JCheckBox bHighlightTreeChanges = new JCheckBox("突出显示结构视图中的更改");

    public UISettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.ui.name"));
        setHelp(ctx.getBundle().getString("settings.ui.help"));

        UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();
        String[] fontNames = removeSystemFonts(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        cFont = new JComboBox<Comparable<?>>(fontNames);
        // Index 0 is the default entry, which save maps back to null.
        cFont.insertItemAt("默认", 0);
        cFont.setSelectedIndex(0);
        if (uiConfig.getDisplayFont() != null)
            cFont.setSelectedItem(uiConfig.getDisplayFont());

        cFontSize = new JComboBox<Comparable<?>>();
        cFontSize.addItem("默认");
        for (int i = 9; i <= 24; i++)
            cFontSize.addItem(new Integer(i));
        if (uiConfig.getDisplayFontSize() != null)
            cFontSize.setSelectedItem(uiConfig.getDisplayFontSize());

        bShowTrayIcon.setSelected(uiConfig.isShowTrayIcon());
        bMinimiseToTray.setSelected(uiConfig.isMinimiseToTray());
        // The minimise box starts enabled only when the tray icon box is ticked.
        bMinimiseToTray.setEnabled(bShowTrayIcon.isSelected());
        bShowTrayIcon.addChangeListener(new TrayIconListener(this));
        bShowMemoryUsage.setSelected(uiConfig.isShowMemoryUsage());
        bEnableHotkeys.setSelected(uiConfig.isEnableHotkeys());
        bAlwaysOnTop.setSelected(uiConfig.isAlwaysOnTop());
        bHighlightTreeChanges.setSelected(uiConfig.isHighlightTreeChanges());

        JPanel wrapper = new JPanel(PanelLayout.createLayout(null));
        wrapper.add(new JLabel("显示字体:"));
        wrapper.add(cFont);
        wrapper.add(new JLabel("显示字体大小:"));
        wrapper.add(cFontSize);
        PanelLayout.applyLayout(wrapper);

        // Each of these boxes is added only when its check passes; boxes not added keep their
        // loaded values and are still saved.
        if (SystemTray.isSupported())
            wrapper.add(bShowTrayIcon, "skip");
        if (Win32Support.isAvailable()) {
            wrapper.add(bMinimiseToTray, "skip");
            wrapper.add(bEnableHotkeys, "skip");
        }
        if (CharlesContext.getJavaVersion() >= 150)
            wrapper.add(bAlwaysOnTop, "skip");
        wrapper.add(bHighlightTreeChanges, "skip");
        wrapper.add(bShowMemoryUsage, "skip");
        add(wrapper);
    }

    private static String[] removeSystemFonts(String[] allFonts) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed size and cannot
        // remove items; the iterator's remove avoids a ConcurrentModificationException.
        List<String> list = new ArrayList<>(Arrays.asList(allFonts));
        for (final Iterator<String> i = list.iterator(); i.hasNext(); ) {
            String name = i.next();
            // Drops font families whose names begin with ".System".
            if (name.startsWith(".System"))
                i.remove();
        }
        return list.toArray(new String[list.size()]);
    }

    public static void main(String[] args) {
        new UISettingsPanel().test();
    }

    @Override
    public boolean save() {
        UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();

        // Choosing the default font or size entry stores null.
        String fontName = cFont.getSelectedIndex() == 0 ? null : cFont.getSelectedItem().toString();
        // The default size entry is a String, so it is saved as null.
        Integer size = cFontSize.getSelectedItem() instanceof Integer ? (Integer) cFontSize.getSelectedItem() : null;
        // Example: with a stored font of null and a stored size of 12, selecting the default font
        // and 14 makes the sizes differ, so the restart notice appears; the new values are saved
        // either way.
        boolean fontChanged = !(
                equalsNullSafe(uiConfig.getDisplayFont(), fontName)
                        &&
                        equalsNullSafe(uiConfig.getDisplayFontSize(), size)
        );
        uiConfig.setDisplayFont(fontName);
        uiConfig.setDisplayFontSize(size);

        if (fontChanged)
            ctx.info("显示字体更改", "请重新启动Charles以完成显示字体更改的应用程序.");

        uiConfig.setShowTrayIcon(bShowTrayIcon.isSelected());
        uiConfig.setMinimiseToTray(bMinimiseToTray.isSelected());

        uiConfig.setShowMemoryUsage(bShowMemoryUsage.isSelected());
        uiConfig.setEnableHotkeys(bEnableHotkeys.isSelected());
        uiConfig.setAlwaysOnTop(bAlwaysOnTop.isSelected());
        uiConfig.setHighlightTreeChanges(bHighlightTreeChanges.isSelected());

        return true;
    }

    private static boolean equalsNullSafe(Object a, Object b) {
        // Two nulls count as equal; a null against a value counts as different.
        return a == b || (a != null && b != null && a.equals(b));
    }
}
