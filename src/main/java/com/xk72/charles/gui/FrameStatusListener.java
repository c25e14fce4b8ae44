/*
 * Reacts to proxy state changes by posting a status message through the frame's context and
 * toggling the frame's indicator labels. "throttling" shows or hides the throttling label,
 * "tunnel" reports connection quality as a percentage, and "recordingSession" shows the recording
 * label and passes both sessions to the frame. Any other property name is ignored.
 */
package com.xk72.charles.gui;

import com.xk72.charles.model.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FrameStatusListener implements PropertyChangeListener {
    private CharlesFrame frame;
    
    FrameStatusListener(final CharlesFrame frame) {
        this.frame = frame;
    }
    
    public final void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        if (propertyChangeEvent.getPropertyName().equals("throttling")) {
            if ((boolean)propertyChangeEvent.getNewValue()) {
                frame.ctx.status("节流阀已启动");
                frame.throttlingIndicatorLabel.setVisible(true);
            }
            else {
                frame.ctx.status("节流阀已停止");
                frame.throttlingIndicatorLabel.setVisible(false);
            }
        }
        else if (propertyChangeEvent.getPropertyName().equals("tunnel")) {
            final int intValue;
            // A value of 100 or more counts as full quality and hides the label, while a value of
            // 75 shows it with the text "Unstable (75%)". The new value must be a non-null
            // Integer, because the cast unboxes it.
            if ((intValue = (int)propertyChangeEvent.getNewValue()) >= 100) {
                frame.ctx.status("完整连接质量");
                frame.unstableIndicatorLabel.setVisible(false);
            }
            else {
                frame.ctx.status("低连接质量");
                frame.unstableIndicatorLabel.setText("Unstable (" + intValue + "%)");
                frame.unstableIndicatorLabel.setVisible(true);
            }
        }
        else if (propertyChangeEvent.getPropertyName().equals("recordingSession")) {
            if (propertyChangeEvent.getNewValue() != null) {
                frame.recordingIndicatorLabel.setVisible(true);
                frame.ctx.status("记录已开始");
            }
            else {
                frame.recordingIndicatorLabel.setVisible(false);
                frame.ctx.status("记录已停止");
            }
            // This runs after both branches, so the frame gets the new session (null once
            // recording stops) together with the session it replaces.
            frame.updateRecordingSession((Session)propertyChangeEvent.getNewValue(), (Session)propertyChangeEvent.getOldValue());
        }
    }
}
