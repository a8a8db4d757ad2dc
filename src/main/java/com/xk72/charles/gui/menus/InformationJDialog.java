/*
 * Wraps a caller's panel in a dialog owned by the main window, with 12-pixel padding and a close
 * button underneath that disposes the dialog.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/** A dialog showing a panel with one close button. */
class InformationJDialog extends JDialog {
    InformationJDialog(String title, boolean modal, JPanel panel) {
        super(CharlesFrame.getInstance(), title, modal);
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        p.add(panel, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        JButton close = new JButton("关闭");
        close.addActionListener(e -> dispose());
        buttons.add(close);
        p.add(buttons, BorderLayout.SOUTH);
        setContentPane(p);
        // The close button is the default button, so Enter closes the dialog; pack sizes the
        // dialog before it is centred on its owner.
        getRootPane().setDefaultButton(close);
        pack();
        setLocationRelativeTo(getOwner());
    }
}
