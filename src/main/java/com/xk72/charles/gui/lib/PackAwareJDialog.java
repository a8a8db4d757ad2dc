package com.xk72.charles.gui.lib;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/** A dialog that sizes itself to its contents the first time it is shown. */
public class PackAwareJDialog extends JDialog {

    private boolean packed;

    public PackAwareJDialog(Dialog owner, String title) {
        super(owner, title);
    }

    public PackAwareJDialog(Frame owner, String title) {
        super(owner, title);
    }

    @Override
    public void pack() {
        packed = true;
        super.pack();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !packed) {
            pack();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }
}
