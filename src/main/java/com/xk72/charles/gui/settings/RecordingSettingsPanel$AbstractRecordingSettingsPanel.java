/*
 * Base for the pages of the recording settings: each subclass copies between its fields and a
 * RecordingConfiguration, with setPanelConfiguration filling the fields and getPanelConfiguration
 * writing them back.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RecordingConfiguration;

/** A page of the recording settings; RecordingSettingsPanel loads and saves it. */
abstract class RecordingSettingsPanel$AbstractRecordingSettingsPanel extends SettingsPanel {

    final RecordingSettingsPanel parent;

    RecordingSettingsPanel$AbstractRecordingSettingsPanel(RecordingSettingsPanel parent, String title) {
        super(title);
        this.parent = parent;
    }

    protected abstract void getPanelConfiguration(RecordingConfiguration config);

    protected abstract void setPanelConfiguration(RecordingConfiguration config);

    @Override
    public boolean save() {
        // Saving a page on its own writes straight into the context's live recording
        // configuration.
        getPanelConfiguration(ctx.getConfiguration().getRecordingConfiguration());
        return true;
    }
}
