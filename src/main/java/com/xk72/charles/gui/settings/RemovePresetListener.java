/*
 * Remove button for throttle presets: drops the selected custom preset from the panel's list and
 * from the form's combo, refreshes the selection and buttons, then stores the remaining custom
 * presets.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration.PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Removes the selected custom preset and saves the custom presets at once, as adding does. */
final class RemovePresetListener implements ActionListener {

    private final ThrottleConfigurationForm form;
    private final ThrottleSettingsPanel panel;

    RemovePresetListener(ThrottleConfigurationForm form, ThrottleSettingsPanel panel) {
        this.form = form;
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        Object selected = form.presetCombo.getSelectedItem();
        // Built-in PermanentThrottlePreset entries and anything that is not a ThrottlePreset are
        // ignored, so only custom presets can be removed.
        if (!(selected instanceof ThrottlePreset) || selected instanceof PermanentThrottlePreset) return;
        panel.customPresets.remove(selected);
        form.removePreset(selected);
        form.updatePresetSelection();
        form.updateButtons();
        panel.saveCustomPresets();
    }
}
