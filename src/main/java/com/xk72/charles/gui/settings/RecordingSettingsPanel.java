/*
 * Recording settings in tabs: the constructor fills each page from the current recording
 * configuration, preSave checks the pages in order, and save writes each one back. The help text
 * comes from whichever tab is selected.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RecordingConfiguration;

import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;

/** Recording settings: pages that each read and write part of the recording configuration. */
public class RecordingSettingsPanel extends SettingsPanel {

    private final List<RecordingSettingsPanel$AbstractRecordingSettingsPanel> pages;
    private final JTabbedPane tabs = new JTabbedPane();

    public RecordingSettingsPanel() {
        super("记录设置");
        // Only the limits page is listed; a page added to this list is loaded, checked and saved
        // by the loops below.
        pages = Arrays.asList(new RecordingSettingsPanel$LimitsPanel(this));
        RecordingConfiguration config = ctx.getConfiguration().getRecordingConfiguration();
        for (RecordingSettingsPanel$AbstractRecordingSettingsPanel p : pages) {
            p.setPanelConfiguration(config);
            tabs.addTab(p.getTitle(), p);
        }
        add(tabs, "grow, push");
    }

    @Override
    public String getHelp() {
        return ((SettingsPanel) tabs.getSelectedComponent()).getHelp();
    }

    @Override
    public boolean preSave() throws SettingsException {
        for (RecordingSettingsPanel$AbstractRecordingSettingsPanel p : pages) {
            // Each page is selected before it is checked, so the page shown is the one that failed
            // or threw; the first failure ends the loop.
            tabs.setSelectedComponent(p);
            if (!p.preSave()) return false;
        }
        return true;
    }

    @Override
    public boolean save() {
        RecordingConfiguration config = ctx.getConfiguration().getRecordingConfiguration();
        for (RecordingSettingsPanel$AbstractRecordingSettingsPanel p : pages) p.getPanelConfiguration(config);
        return true;
    }
}
