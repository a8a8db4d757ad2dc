/*
 * Builds the Reverse Proxies settings page: a table backed by
 * ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel, where editing a row opens the reverse
 * proxy form. importConfiguration passes the configuration's list through ListUtils.copy into the
 * model, and populate passes the rows back the same way. configurationUpdated calls tool.update so
 * that the proxy picks up the change.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.TablePanelHelper;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ListUtils;

/**
 * Reverse proxies settings: the enable box and the table of reverse proxies, each edited in
 * ReverseProxyFormPanel.
 */
class ReverseProxiesTool$MySettingsPanel extends EnabledToolSettingsPanel<ReverseProxiesTool$ReverseProxiesConfiguration> {

    private final ReverseProxiesTool tool;
    private final ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel model;

    ReverseProxiesTool$MySettingsPanel(ReverseProxiesTool tool) {
        super(tool.getName(), CharlesContext.getInstance().getBundle().getString("tools.ReverseProxies.blurb"));
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.ReverseProxies.help"));
        model = new ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel(this);
        TablePanelHelper<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> table = new TablePanelHelper<>(model);
        ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel form = new ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel(this, this);
        // A negative row means a new entry: a blank proxy from newRow that is added to the table
        // only when the form is saved.
        table.setEditHandler(row -> {
            ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy rp = row < 0 ? model.newRow() : model.getRowAt(row);
            // When form.edit returns false, nothing is added, redrawn or marked dirty. An existing
            // row is edited as the same object, so the redraw and setDirty are the only signals of
            // the change.
            if (form.edit(rp)) {
                if (row < 0) {
                    model.addRow(rp);
                } else {
                    model.fireTableRowsUpdated(row, row);
                    model.setDirty();
                }
            }
        });
        table.addTo(this);
    }

    @Override
    protected ReverseProxiesTool$ReverseProxiesConfiguration getConfiguration() {
        return (ReverseProxiesTool$ReverseProxiesConfiguration) tool.getConfiguration();
    }

    @Override
    protected ReverseProxiesTool$ReverseProxiesConfiguration newConfiguration() {
        return new ReverseProxiesTool$ReverseProxiesConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(ReverseProxiesTool$ReverseProxiesConfiguration config) {
        config.setReverseProxies(ListUtils.copy(model.getRows()));
    }

    @Override
    protected void importConfiguration(ReverseProxiesTool$ReverseProxiesConfiguration config) {
        model.setRows(ListUtils.copy(config.getReverseProxies()));
    }
}
