package com.xk72.charles.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Clicking the tray icon shows the frame, or hides it when it is in front. */
final class TrayToggleFrameAction implements ActionListener {
    private final CharlesFrame frame;

    TrayToggleFrameAction(CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (frame.isShowing() && frame.getState() == Frame.NORMAL) {
            frame.setVisible(false);
        } else {
            frame.bringToFront();
        }
    }
}
