package com.xk72.charles.gui.lib;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Shared MigLayout setups and text components for settings panels and dialogs.
 */
public class PanelLayout {

    static final String DEFAULT = "wrap, fillx, ins 0";

    private static String lc(String base, String extra) {
        return extra == null || extra.isEmpty() ? base : base + ", " + extra;
    }

    /** One column, each component on its own row. */
    public static MigLayout createDefaultLayout() {
        return new MigLayout(DEFAULT, "[fill,grow]");
    }

    /** Label and field pairs in two columns. */
    public static MigLayout createLayout() {
        return createLayout(null);
    }

    public static MigLayout createLayout(String extra) {
        return new MigLayout(lc("wrap 2, fillx, ins 0", extra), "[label]r[fill,grow]");
    }

    /** One column; insets gives dialog insets, fill lets rows grow too. */
    public static MigLayout createWrapLayout(String extra, boolean insets, boolean fill) {
        return new MigLayout(lc("wrap, " + (fill ? "fill" : "fillx") + ", ins " + (insets ? "dialog" : "0"), extra), "[fill,grow]");
    }

    /** One column of the given width in logical pixels, with dialog insets. */
    public static MigLayout createPanelLayout(int width) {
        return new MigLayout("wrap, fill, ins dialog", "[" + width + "lp,fill,grow]");
    }

    public static MigLayout createFixedWidthLayout(int width) {
        return new MigLayout("wrap, ins 0", "[" + width + "lp!,fill]");
    }

    public static MigLayout createFormLayout(String extra) {
        return new MigLayout(lc("wrap 2, fillx, ins 0", extra), "[right]r[fill,grow]");
    }

    /** Content above a row of buttons. */
    public static MigLayout createDialogLayout() {
        return new MigLayout("wrap, fill, ins dialog", "[fill,grow]", "[fill,grow][]");
    }

    /** Gives the container the default layout constraints, keeping its components' constraints. */
    public static void applyLayout(Container c) {
        if (c.getLayout() instanceof MigLayout) {
            MigLayout layout = (MigLayout) c.getLayout();
            layout.setLayoutConstraints(DEFAULT + ", hidemode 3");
            c.invalidate();
        } else {
            c.setLayout(createDefaultLayout());
        }
    }

    /** Ends the current row and leaves an unrelated gap before the next one. */
    public static void finishRow(JPanel p) {
        p.add(Box.createRigidArea(new Dimension(0, 0)), "newline, span, height 0!, gapbottom u");
    }

    /** Read-only text that wraps at word boundaries and looks like a label, about 400 pixels wide. */
    public static JTextArea createWrappedLabel(String text) {
        return createWrappedLabel(text, 400);
    }

    /** A wrapped label whose height fits the text laid out at the given width in pixels. */
    public static JTextArea createWrappedLabel(String text, int width) {
        JTextArea a = createTextArea(text);
        a.setEditable(false);
        a.setFocusable(false);
        a.setOpaque(false);
        a.setBorder(null);
        a.setFont(UIManager.getFont("Label.font"));
        a.setSize(new Dimension(width, Short.MAX_VALUE));
        a.setPreferredSize(new Dimension(width, a.getPreferredSize().height));
        return a;
    }

    /** A wrapped label in a smaller font, for notes under fields. */
    public static JTextArea createHelpText(String text) {
        JTextArea a = createWrappedLabel(text);
        Font f = a.getFont();
        a.setFont(f.deriveFont(f.getSize2D() - 2));
        a.setPreferredSize(null);
        a.setPreferredSize(new Dimension(400, a.getPreferredSize().height));
        return a;
    }

    public static JTextArea createTextArea(String text) {
        JTextArea a = new JTextArea(text);
        a.setLineWrap(true);
        a.setWrapStyleWord(true);
        return a;
    }

    public static JLabel createLabel(String text) {
        return new JLabel(text);
    }

    public static JLabel createSectionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        return l;
    }
}
