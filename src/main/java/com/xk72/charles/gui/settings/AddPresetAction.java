/*
 * Captures the throttle form's current values as a new custom preset, asks the user for a name,
 * and stores the preset in the owner panel's list and its form. It then saves the whole
 * configuration. Invalid form input stops the action before any dialog appears.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration.PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.util.StringUtil;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class AddPresetAction
        extends AbstractAction {
    final ThrottleSettingsPanel panel;
    final ThrottleConfigurationForm form;

    AddPresetAction(ThrottleConfigurationForm form, ThrottleSettingsPanel panel) {
        this.form = form;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ThrottlePreset preset;
        try {
            preset = new ThrottlePreset();
            // writeSetting fills the fresh preset from the form; if it fails, nothing has been
            // added anywhere yet.
            form.writeSetting(preset);
        } catch (SettingsException ex) {
            String field = ex.getField();
            form.owner.ctx.error(form.owner.getTitle() + " 错误", (field != null ? field + ": " : "") + ex.getMessage());
            return;
        } catch (NumberFormatException nfe) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        String newName;
        // Loops until a usable name is entered or the dialog is cancelled.
        for (; ; ) {
            newName = JOptionPane.showInputDialog(form.addPresetButton, "预设名称", "新限流预置", JOptionPane.QUESTION_MESSAGE);
            // A null result means the dialog was cancelled, so the preset is discarded.
            if (newName == null)
                return;

            if (StringUtil.isBlank(newName)) {
                form.owner.ctx.info("必须提供非空预设名称.");
                continue;
            }

            // Names are trimmed and compared exactly, case included, against both built-in and
            // custom presets; for example " Fast " clashes with an existing "Fast".
            boolean found = false;
            for (PermanentThrottlePreset tPreset : ThrottlingConfiguration.PRESETS) {
                if (newName.trim().equals(tPreset.getName())) {
                    found = true;
                    break;
                }
            }
            for (ThrottlePreset tPreset : form.owner.customPresets) {
                if (newName.trim().equals(tPreset.getName())) {
                    found = true;
                    break;
                }
            }

            if (!found)
                break;

            form.owner.ctx.info("必须提供唯一的预设名称, '" + newName.trim() + "' 已使用.");
        }

        preset.setName(newName.trim());
        form.owner.customPresets.add(preset);
        form.owner.globalConfig.addPreset(preset);
        form.updatePresetSelection();
        ThrottlingConfiguration cfg = form.owner.getConfiguration();
        // Stores a copy of the list and writes the configuration out straight away.
        cfg.setCustomPresets(new ArrayList<ThrottlePreset>(form.owner.customPresets));
        CharlesContext.getInstance().saveConfig();
    }
}
