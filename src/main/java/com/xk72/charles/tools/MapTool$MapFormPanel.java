/*
 * Edits one remote mapping: the source and destination locations, plus whether the Host header is
 * preserved. setValue loads the editors, and save writes them back into the same mapping object,
 * so setValue must come first. Nothing here checks the locations; MapFilter.update later skips
 * mappings whose source or destination is null.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LocationEditor;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

class MapTool$MapFormPanel extends AbstractSettingsFormPanel<MapTool$MapConfiguration$MapMapping> {

    private final LocationEditor source;
    private final LocationEditor dest;
    private final JCheckBox preserveHostHeader;
    private MapTool$MapConfiguration$MapMapping value;

    public MapTool$MapFormPanel(Component parent) {
        super("编辑映射", parent);
        setHelp(ctx.getBundle().getString("tools.Map.editor.help"));

        source = new LocationEditor("映射从");
        add(source.getPanel());
        dest = new LocationEditor("映射到");
        add(dest.getPanel());

        JPanel misc = new JPanel(PanelLayout.createDefaultLayout());
        // In MapFilter this flag decides whether the Host header is rewritten and whether a
        // request handler is created.
        preserveHostHeader = new JCheckBox("在标题字段中保留主机");
        misc.add(preserveHostHeader);

        String blurb = ctx.getBundle().getString("tools.Map.editor.blurb");
        if (blurb != null && blurb.length() > 0) {
            misc.add(PanelLayout.createWrappedLabel(blurb), "left");
        }
        add(misc);
    }

    @Override
    public void setValue(MapTool$MapConfiguration$MapMapping value) {
        this.value = value;
        source.setLocation(value.getSourceLocation());
        dest.setLocation(value.getDestLocation());
        preserveHostHeader.setSelected(value.isPreserveHostHeader());
    }

    @Override
    public MapTool$MapConfiguration$MapMapping getValue() {
        return value;
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Only the base class checks run; neither location is validated here.
        return super.preSave();
    }

    @Override
    public boolean save() {
        value.setSourceLocation(source.getLocation());
        value.setDestLocation(dest.getLocation());
        value.setPreserveHostHeader(preserveHostHeader.isSelected());
        return true;
    }
}
