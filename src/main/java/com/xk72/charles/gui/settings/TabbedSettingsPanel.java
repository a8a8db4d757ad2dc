/*
 * Presents several settings pages as tabs of one page, in the varargs order, which is also the
 * order in which every page is checked and then saved. Help follows the selected tab.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JTabbedPane;

/** Settings panels shown as tabs of one panel; each is checked, then each is saved. */
public class TabbedSettingsPanel extends SettingsPanel {

    private final SettingsPanel[] panels;
    private final JTabbedPane tabs = new JTabbedPane();

    public TabbedSettingsPanel(String title, SettingsPanel... panels) {
        super(title);
        this.panels = panels;
        for (SettingsPanel p : panels) tabs.addTab(p.getTitle(), p);
        add(tabs, "grow, push");
    }

    SettingsPanel[] getPanels() {
        return panels;
    }

    @Override
    public String getHelp() {
        return ((SettingsPanel) tabs.getSelectedComponent()).getHelp();
    }

    @Override
    public boolean preSave() throws SettingsException {
        for (SettingsPanel p : panels) {
            try {
                if (!p.preSave()) return false;
            } catch (SettingsException e) {
                // The failing page is selected before the exception is rethrown, so it is on
                // screen when the caller reports the error.
                tabs.setSelectedComponent(p);
                throw e;
            }
        }
        return true;
    }

    @Override
    public boolean save() {
        for (SettingsPanel p : panels) {
            if (!p.save()) return false;
        }
        return true;
    }
}
