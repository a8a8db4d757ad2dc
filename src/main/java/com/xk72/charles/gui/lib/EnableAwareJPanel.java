/*
 * Passes an enable or disable down the whole component tree under this panel, so every child
 * follows the panel's state.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/** A panel whose enabled state reaches every component inside it. */
public class EnableAwareJPanel extends JPanel {

    public EnableAwareJPanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setEnabled(this, enabled);
    }

    private static void setEnabled(Container c, boolean enabled) {
        for (Component child : c.getComponents()) {
            child.setEnabled(enabled);
            // A nested EnableAwareJPanel is not walked here, because its own setEnabled, called
            // just above, already covers its subtree.
            if (child instanceof Container && !(child instanceof EnableAwareJPanel)) setEnabled((Container) child, enabled);
        }
    }
}
