package com.xk72.charles.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The tray's Show/Hide item: toggles the frame like a click on the icon. */
final class ShowHideMenuAction implements ActionListener {
    private final CharlesFrame frame;
    private final TrayToggleFrameAction toggle;

    ShowHideMenuAction(CharlesFrame frame, TrayToggleFrameAction toggle) {
        this.frame = frame;
        this.toggle = toggle;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        toggle.actionPerformed(e);
    }
}
