/*
 * Settings panel for Map Local that edits a table of mappings and moves them between the table and
 * the tool's configuration. importConfiguration hands the table model the list ListUtils.copy
 * makes from the stored mappings, and populate stores a list made the same way from the table
 * rows. configurationUpdated then calls the tool's update so its filter receives the new
 * configuration.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.TablePanelHelper;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.gui.LocationMappingsTableModel;
import com.xk72.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Map Local settings: the enable box and the table of mappings, each edited in MapLocalTool$MapLocalFormPanel.
 */
class MapLocalTool$MySettingsPanel extends EnabledToolSettingsPanel<MapLocalTool$MapLocalConfiguration> {

    private final MapLocalTool tool;
    private final LocationMappingsTableModel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> model;

    MapLocalTool$MySettingsPanel(MapLocalTool tool) {
        super(tool.getName(), CharlesContext.getInstance().getBundle().getString("tools.MapLocal.blurb"));
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.MapLocal.help"));
        // newRow supplies the blank mapping a new row starts from, and getDest gives the dest
        // string the table shows for each row.
        model = new LocationMappingsTableModel<MapLocalTool$MapLocalConfiguration$MapLocalMapping>(new ArrayList<MapLocalTool$MapLocalConfiguration$MapLocalMapping>()) {
            @Override
            public MapLocalTool$MapLocalConfiguration$MapLocalMapping newRow() {
                return new MapLocalTool$MapLocalConfiguration$MapLocalMapping();
            }

            @Override
            protected Object getDest(MapLocalTool$MapLocalConfiguration$MapLocalMapping row) {
                return row.getDest();
            }
        };
        TablePanelHelper<MapLocalTool$MapLocalConfiguration$MapLocalMapping> table = new TablePanelHelper<>(model);
        table.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
        table.setButtons(TablePanelHelper.ADD | TablePanelHelper.REMOVE | TablePanelHelper.MOVE);
        MapLocalTool$MapLocalFormPanel form = new MapLocalTool$MapLocalFormPanel(this);
        // Every row edit goes through one form panel built once with this panel as its owner, so
        // the form is reused rather than rebuilt per edit.
        table.setEditHandler(row -> model.edit(form, row));
        table.addTo(this);
    }

    @Override
    protected MapLocalTool$MapLocalConfiguration getConfiguration() {
        return (MapLocalTool$MapLocalConfiguration) tool.getConfiguration();
    }

    @Override
    protected MapLocalTool$MapLocalConfiguration newConfiguration() {
        return new MapLocalTool$MapLocalConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(MapLocalTool$MapLocalConfiguration config) {
        // Storing a list made from the rows, not the model's own list, keeps later table edits out
        // of the saved configuration until the next populate.
        config.setMappings(ListUtils.copy(model.getRows()));
    }

    @Override
    protected void importConfiguration(MapLocalTool$MapLocalConfiguration config) {
        List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> rows = ListUtils.copy(config.getMappings());
        model.setRows(rows);
    }
}
