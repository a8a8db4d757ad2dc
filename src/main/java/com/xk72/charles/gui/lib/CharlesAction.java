package com.xk72.charles.gui.lib;

import javax.swing.AbstractAction;

/** An action with a name and a tooltip description. */
public abstract class CharlesAction extends AbstractAction {

    public CharlesAction(String name, String description) {
        super(name);
        putValue(SHORT_DESCRIPTION, description);
    }
}
