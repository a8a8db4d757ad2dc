/*
 * Item listener for a throttle form's preset combo: a newly selected ThrottleSetting is loaded
 * into the fields, and the buttons are refreshed on every event.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Choosing a preset in the combo fills the fields with its values. */
final class PresetItemListener implements ItemListener {

    private final ThrottleConfigurationForm form;

    PresetItemListener(ThrottleConfigurationForm form, ThrottleSettingsPanel panel) {
        this.form = form;
    }

    public void itemStateChanged(ItemEvent e) {
        // Skipped while form.updatingFields is set, so the form's own combo changes don't
        // overwrite the fields; deselections and non-setting items only refresh the buttons.
        if (e.getStateChange() == ItemEvent.SELECTED && !form.updatingFields && e.getItem() instanceof ThrottleSetting) {
            form.setSetting((ThrottleSetting) e.getItem());
        }
        form.updateButtons();
    }
}
