/*
 * Builds the Map Remote settings page: a table of mappings backed by a LocationMappingsTableModel,
 * with add, remove and move buttons, where editing a row opens MapTool$MapFormPanel through
 * model.edit. importConfiguration passes the configuration's mappings through ListUtils.copy into
 * the model, and populate passes the model's rows back the same way. configurationUpdated then
 * calls tool.update.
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
 * Map Remote settings: the enable box and the table of mappings, each edited in MapTool$MapFormPanel.
 */
class MapTool$MySettingsPanel extends EnabledToolSettingsPanel<MapTool$MapConfiguration> {

    private final MapTool tool;
    private final LocationMappingsTableModel<MapTool$MapConfiguration$MapMapping> model;

    MapTool$MySettingsPanel(MapTool tool) {
        super(tool.getName(), CharlesContext.getInstance().getBundle().getString("tools.Map.blurb"));
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.Map.help"));
        // The model starts with an empty list that importConfiguration later fills. newRow
        // supplies the blank mapping that a new edit starts from, and getDest supplies the value
        // shown in the third column.
        model = new LocationMappingsTableModel<MapTool$MapConfiguration$MapMapping>(new ArrayList<MapTool$MapConfiguration$MapMapping>()) {
            @Override
            public MapTool$MapConfiguration$MapMapping newRow() {
                return new MapTool$MapConfiguration$MapMapping();
            }

            @Override
            protected Object getDest(MapTool$MapConfiguration$MapMapping row) {
                return row.getDestLocation();
            }
        };
        TablePanelHelper<MapTool$MapConfiguration$MapMapping> table = new TablePanelHelper<>(model);
        // Column 0 holds the enabled check box, so it is kept narrow.
        table.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
        table.setButtons(TablePanelHelper.ADD | TablePanelHelper.REMOVE | TablePanelHelper.MOVE);
        MapTool$MapFormPanel form = new MapTool$MapFormPanel(this);
        // model.edit treats a negative row as a new mapping, which is added only when form.edit
        // returns true.
        table.setEditHandler(row -> model.edit(form, row));
        table.addTo(this);
    }

    @Override
    protected MapTool$MapConfiguration getConfiguration() {
        return (MapTool$MapConfiguration) tool.getConfiguration();
    }

    @Override
    protected MapTool$MapConfiguration newConfiguration() {
        return new MapTool$MapConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(MapTool$MapConfiguration config) {
        config.setMappings(ListUtils.copy(model.getRows()));
    }

    @Override
    protected void importConfiguration(MapTool$MapConfiguration config) {
        List<MapTool$MapConfiguration$MapMapping> rows = ListUtils.copy(config.getMappings());
        model.setRows(rows);
    }
}
