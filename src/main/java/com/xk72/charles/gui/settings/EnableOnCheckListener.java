package com.xk72.charles.gui.settings;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Keeps a component enabled only while the panel is and the box is ticked. */
final class EnableOnCheckListener implements ChangeListener {

    private final Component panel;
    private final Component target;
    private final JCheckBox master;

    EnableOnCheckListener(Component panel, Component target, JCheckBox master) {
        this.panel = panel;
        this.target = target;
        this.master = master;
    }

    public void stateChanged(ChangeEvent e) {
        target.setEnabled(panel.isEnabled() && master.isSelected());
    }
}
