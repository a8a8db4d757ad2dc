/*
 * Mirrors the recording state onto a button or menu item. Any non-null new value means a recording
 * session exists, which selects the button and sets its tooltip to the stop action.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.ThrottlingConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

final class RecordingToggleListener implements PropertyChangeListener {
    private AbstractButton button; // 可能是一个切换按钮或菜单项
    private ThrottlingConfiguration settings;

    RecordingToggleListener(ThrottlingConfiguration t, AbstractButton b) {
        button = b;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        boolean value = (evt.getNewValue() != null);
        button.setSelected(value);
        String toolTip = (value ? "停止" : "开始") + " 记录";
        button.setToolTipText(toolTip);
    }
}
