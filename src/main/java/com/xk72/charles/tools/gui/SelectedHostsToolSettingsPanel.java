package com.xk72.charles.tools.gui;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.LocationRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a tool that works on all locations or only the listed ones. Subclasses call init()
 * at the end of their constructor and may add fields in afterModePanel().
 */
public abstract class SelectedHostsToolSettingsPanel<C extends SelectedHostsToolConfiguration> extends AbstractImportExportSettingsPanel<C> {

    private final String blurb;
    protected HostListPanel pMode;
    private LocationsTableHelper locations;

    public SelectedHostsToolSettingsPanel(String title, String blurb) {
        super(title);
        this.blurb = blurb;
    }

    protected void init() {
        if (blurb != null && !blurb.isEmpty()) {
            add(PanelLayout.createWrappedLabel(blurb));
        }
        pMode = new HostListPanel(getTitle(), 2);
        add(pMode.getPanel());
        afterModePanel();
        locations = new LocationsTableHelper();
        locations.setParent(this);
        pMode.addDependentTable(locations);
        locations.addTo(this);
    }

    /** Where subclasses add fields between the mode boxes and the locations table. */
    protected void afterModePanel() {
    }

    @Override
    protected void getPanelConfiguration(C config) {
        config.setToolEnabled(pMode.isActive());
        config.setUseSelectedLocations(pMode.isSelectedHostsOnly());
        config.setLocations(new LocationPatternConfiguration(locations.getTableModel().getRows()));
    }

    @Override
    protected void setPanelConfiguration(C config) {
        pMode.setActive(config.isToolEnabled());
        pMode.setSelectedHostsOnly(config.isUseSelectedLocations());
        List<LocationRow> rows = new ArrayList<LocationRow>();
        for (LocationRow row : config.getLocations().getLocationPatterns()) {
            rows.add(row.clone());
        }
        locations.getTableModel().setRows(rows);
    }
}
