package com.xk72.charles.gui.lib;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Builds a window on demand and shows it; a null window shows nothing. */
public abstract class CharlesShowDialogAction extends AbstractAction {

    public CharlesShowDialogAction(String name) {
        super(name);
    }

    public abstract Window createDialog(ActionEvent e);

    @Override
    public void actionPerformed(ActionEvent e) {
        Window w = createDialog(e);
        if (w != null) {
            w.setVisible(true);
        }
    }
}
