package com.xk72.charles.gui.lib;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel shown as one tab of the main window; its component name is the tab title.
 */
public abstract class ContentFrame extends JPanel {
    protected ContentFrame(LayoutManager layout) {
        super(layout);
    }

    public String getTitle() {
        return getName();
    }
}
