/*
 * Whenever the mode control changes state, walks the panel's rightPanel tree and sets each
 * component's enabled flag to pMode.isToolEnabled().
 */
package com.xk72.charles.tools.rewrite;

import java.awt.Component;
import java.awt.Container;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Greys out the open set editor while the rewrite tool is switched off.
 */
final class ModeChangeListener implements ChangeListener {

    private final RewriteTool$MySettingsPanel panel;

    ModeChangeListener(RewriteTool$MySettingsPanel panel, RewriteTool tool) {
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        setEnabled(panel.rightPanel, panel.pMode.isToolEnabled());
    }

    /**
     * Recurses because Swing's setEnabled on a container does not reach its children; without the
     * recursion, the fields inside would stay editable.
     */
    static void setEnabled(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }
}
