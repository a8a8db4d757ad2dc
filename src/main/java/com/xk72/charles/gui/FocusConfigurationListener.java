/*
 * Hands the host list of a newly set focus configuration to the GUI context's host focus model.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.FocusConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Passes a changed focus configuration on to the host focus model. */
final class FocusConfigurationListener implements PropertyChangeListener {
    private final CharlesGUIContext ctx;

    FocusConfigurationListener(CharlesGUIContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A null new value passes null hosts to the model instead of failing. A new value of any
        // other type makes the cast throw ClassCastException.
        FocusConfiguration focus = (FocusConfiguration) evt.getNewValue();
        ctx.getHostFocusModel().setHosts(focus != null ? focus.getHosts() : null);
    }
}
