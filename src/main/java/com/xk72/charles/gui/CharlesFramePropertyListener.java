/*
 * Reacts to property changes forwarded to the main frame by updating the throttling,
 * connection-quality and recording indicator labels and posting a status message for each. A
 * recording change is also handed to the frame with both the new and old session, so it can switch
 * sessions. Property names other than these three are ignored.
 */
package com.xk72.charles.gui;

import com.xk72.charles.model.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class CharlesFramePropertyListener implements PropertyChangeListener {
    private CharlesFrame frame;

    CharlesFramePropertyListener(CharlesFrame f) {
        frame = f;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("throttling")) {
            if ((Boolean) evt.getNewValue()) {
                frame.ctx.status("限流开始");
                frame.throttlingIndicatorLabel.setVisible(true);
            } else {
                frame.ctx.status("限流停止");
                frame.throttlingIndicatorLabel.setVisible(false);
            }
        } else if (evt.getPropertyName().equals("tunnel")) {
            // Quality is a percentage: 100 or more hides the warning, and anything lower shows it
            // with the value, so 85 gives the label text "Unstable (85%)".
            int q = ((Integer) evt.getNewValue());
            if (q >= 100) {
                frame.ctx.status("完整连接质量");
                frame.unstableIndicatorLabel.setVisible(false);
            } else { 
                frame.ctx.status("连接质量下降");
                frame.unstableIndicatorLabel.setText("Unstable (" + q + "%)");
                frame.unstableIndicatorLabel.setVisible(true);
            }
        } else if (evt.getPropertyName().equals("recordingSession")) {
            if (evt.getNewValue() != null) {
                frame.recordingIndicatorLabel.setVisible(true);
                frame.ctx.status("记录开始");
            } else {
                frame.recordingIndicatorLabel.setVisible(false);
                frame.ctx.status("记录停止");
            }
            frame.updateRecording((Session) evt.getNewValue(), (Session) evt.getOldValue());
        }
    }
}
