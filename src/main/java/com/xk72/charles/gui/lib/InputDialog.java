package com.xk72.charles.gui.lib;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/** Asks for one value in a panel the caller builds around the text field. */
public class InputDialog {

    /** Modal; on OK the callback gets the field's text. Extra buttons come before OK and Cancel. */
    public static void showDialog(String title, JComponent panel, JTextField field, InputCallback callback, JButton[] buttons, Frame owner) {
        Object[] options;
        int extra = buttons == null ? 0 : buttons.length;
        options = new Object[extra + 2];
        for (int i = 0; i < extra; i++) options[i] = buttons[i];
        options[extra] = "确定";
        options[extra + 1] = "取消";
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, options[extra]);
        javax.swing.JDialog dialog = pane.createDialog(owner, title);
        dialog.addWindowFocusListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowGainedFocus(java.awt.event.WindowEvent e) {
                field.requestFocusInWindow();
            }
        });
        dialog.setVisible(true);
        dialog.dispose();
        if ("确定".equals(pane.getValue())) callback.input(field.getText());
    }
}
