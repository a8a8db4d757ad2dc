package com.xk72.charles.gui.settings;

/** The preferences: user interface, viewers, startup, warnings, sequence view and Gist publishing, as tabs. */
public class PreferencesPanel extends TabbedSettingsPanel {

    public PreferencesPanel() {
        super("首选项", new UISettingsPanel(), new ViewersSettingsPanel(), new StartupSettingsPanel(), new PromptsSettingsPanel(),
                new SequenceSettingsPanel(), new GistIntegrationSettingsPanel());
    }
}
