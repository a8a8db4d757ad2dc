package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesGUIContext;

import javax.swing.JFrame;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A page of settings shown in a SettingsDialog. The dialog calls preSave on every page, and only
 * when all pass, save.
 */
public abstract class SettingsPanel extends JPanel {

    static {
        // A panel's own main() runs without the program's start: make the context as it does.
        if (CharlesContext.getInstance() == null) new CharlesGUIContext().init();
    }

    protected final CharlesContext ctx = CharlesContext.getInstance();
    private final String title;
    private String help;

    public SettingsPanel(String title) {
        super(new MigLayout("wrap, fillx, ins 0", "[fill,grow]"));
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public String getHelp() {
        return help;
    }

    /** Checks the entered values; throws for the first that cannot be saved. */
    public boolean preSave() throws SettingsException {
        return true;
    }

    /** Writes the entered values into the configuration and applies them. */
    public abstract boolean save();

    public int prefToInt(String label, String text) throws SettingsException {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new SettingsException(label, "请输入一个整数.");
        }
    }

    public int prefToInt(String label, String text, int min, int max) throws SettingsException {
        int i = prefToInt(label, text);
        if (i < min || i > max) {
            throw new SettingsException(label, max == Integer.MAX_VALUE ? "值必须大于或等于 " + min + "." : "值必须介于 " + min + " 和 " + max + " 之间.");
        }
        return i;
    }

    /** The number, or 0 when the text is not one. */
    public int prefToIntSafe(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public double prefToDouble(String label, String text, boolean nonNegative) throws SettingsException {
        double d;
        try {
            d = Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new SettingsException(label, "请输入一个数字.");
        }
        if (Double.isNaN(d) || Double.isInfinite(d) || (nonNegative && d < 0)) {
            throw new SettingsException(label, "请输入一个非负数.");
        }
        return d;
    }

    /** Shows this panel alone in a settings dialog (for the panels' main methods); the program ends with it. */
    public void test() {
        if (ctx instanceof CharlesGUIContext) ((CharlesGUIContext) ctx).closeSplash();
        JFrame frame = new JFrame(title);
        SettingsDialog dialog = new SettingsDialog(frame, this);
        dialog.setSaveConfig(false);
        dialog.showAndWait();
        frame.dispose();
        System.exit(0);
    }
}
