package com.xk72.charles.gui.menus;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Runs a TransferHandler action on the component that holds the permanent focus, so the menu
 * itself taking focus does not change the target.
 */
class EditMenu$PermanentFocusAction extends AbstractAction {
    private final Action action;

    EditMenu$PermanentFocusAction(Action action) {
        this.action = action;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        java.awt.Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (c instanceof JComponent) {
            action.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.NAME)));
        }
    }
}
