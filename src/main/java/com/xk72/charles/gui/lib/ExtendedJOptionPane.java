/*
 * Static wrappers over JOptionPane that can add a "don't show again" check box under the message.
 * The box exists only when a callback is given. withBox then puts the message and box in one
 * panel, the dialog runs modally, and after it closes the callback fires if the box was ticked.
 * The confirm dialogs and the exception dialog pass straight through with no box.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.xk72.charles.lib.ExceptionFormatter;

import net.miginfocom.swing.MigLayout;

/**
 * JOptionPane dialogs; with a DontShowAgainCallback a "don't show again" box is added and the
 * callback runs when it is ticked.
 */
public class ExtendedJOptionPane {

    private static Object withBox(Object message, JCheckBox box) {
        if (box == null) return message;
        JPanel p = new JPanel(new MigLayout("wrap, ins 0"));
        // A message that is already a component is placed as it is. Any other value becomes a
        // wrapping label of its text, so a null message shows the text "null".
        p.add(message instanceof Component ? (Component) message : PanelLayout.createWrappedLabel(String.valueOf(message)));
        p.add(box, "gaptop u");
        return p;
    }

    private static JCheckBox box(DontShowAgainCallback cb) {
        return cb == null ? null : new JCheckBox("不再显示此消息");
    }

    private static void after(JCheckBox box, DontShowAgainCallback cb) {
        // The box is non-null only when a callback was given, so cb is never null when it is
        // called here.
        if (box != null && box.isSelected()) cb.dontShowAgain();
    }

    public static void showMessageDialog(Component parent, Object message, String title, int type) {
        showMessageDialog(parent, message, title, type, null);
    }

    public static void showMessageDialog(Component parent, Object message, String title, int type, DontShowAgainCallback cb) {
        JCheckBox box = box(cb);
        JOptionPane.showMessageDialog(parent, withBox(message, box), title, type);
        after(box, cb);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
    }

    public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType,
            Icon icon, Object[] options, Object initial) {
        return showOptionDialog(parent, message, title, optionType, messageType, icon, options, initial, null);
    }

    /** The "don't show again" choice counts only when the user chose an option. */
    public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType,
            Icon icon, Object[] options, Object initial, DontShowAgainCallback cb) {
        JCheckBox box = box(cb);
        int r = JOptionPane.showOptionDialog(parent, withBox(message, box), title, optionType, messageType, icon, options, initial);
        // Closing the dialog without choosing gives CLOSED_OPTION, and the box is then ignored
        // even if it was ticked.
        if (r != JOptionPane.CLOSED_OPTION) after(box, cb);
        return r;
    }

    public static void showException(Component parent, Throwable t, String title, int type) {
        // ExceptionFormatter turns the throwable into the message text, and no "don't show again"
        // box is offered.
        JOptionPane.showMessageDialog(parent, ExceptionFormatter.format(t), title, type);
    }
}
