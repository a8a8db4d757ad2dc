package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JLabel;

/** A label that is enabled exactly while the component it names is. */
public class EnableAwareJLabel extends JLabel {

    public EnableAwareJLabel(String text, Component target) {
        this(text, null, target);
    }

    public EnableAwareJLabel(String text, String tooltip, Component target) {
        super(text);
        setToolTipText(tooltip);
        if (target != null) {
            setEnabled(target.isEnabled());
            target.addPropertyChangeListener("enabled", e -> setEnabled(target.isEnabled()));
        }
    }
}
