/*
 * Links the tray's recording checkbox to the frame's recording toggle, so both paths go through
 * CharlesFrame.toggleRecording.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The tray's Recording item starts or stops recording as the frame's toggle does. */
final class RecordingMenuItemListener implements ItemListener {
    private final CharlesContext ctx;
    private final CheckboxMenuItem item;
    private final CharlesFrame frame;

    RecordingMenuItemListener(CharlesContext ctx, CheckboxMenuItem item, CharlesFrame frame) {
        this.ctx = ctx;
        this.item = item;
        this.frame = frame;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Recording counts as on while the proxy manager has a recording session. The frame
        // toggles only when the checkbox disagrees with that state, so a change that already
        // matches does nothing.
        if (item.getState() != (ctx.getProxyManager().getRecordingSession() != null)) {
            frame.toggleRecording();
        }
    }
}
