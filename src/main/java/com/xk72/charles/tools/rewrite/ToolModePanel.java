/*
 * Holds the tool's enable and debug check boxes and keeps dependent controls in step. The debug
 * box and any attached table helper are enabled only while the tool is enabled. The helper and
 * listener are attached with the setters, and a helper attached later takes the state already set.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.TablePanelHelper;
import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * The "enable" and "debug" boxes of the rewrite settings. The sets table is usable only while the
 * tool is enabled; the change listener hears every switch.
 */
class ToolModePanel {

    private final JCheckBox toolEnabled;
    private final JCheckBox debugging = new JCheckBox("调试 (记录匹配的规则)");
    private final JPanel panel = new JPanel(new MigLayout("wrap, ins 0"));
    private TablePanelHelper<?> tableHelper;
    private ChangeListener changeListener;

    ToolModePanel(SettingsPanel owner) {
        toolEnabled = new JCheckBox("启用" + owner.getTitle());
        // Toggling the box updates the dependents before the listener is told, so the listener
        // sees the new state applied; changes made before a listener is set are not reported.
        toolEnabled.addItemListener(e -> {
            updateEnabled();
            if (changeListener != null) {
                changeListener.stateChanged(new ChangeEvent(this));
            }
        });
        panel.add(toolEnabled);
        panel.add(debugging);
    }

    private void updateEnabled() {
        debugging.setEnabled(toolEnabled.isSelected());
        if (tableHelper != null) {
            tableHelper.setEnabled(toolEnabled.isSelected());
        }
    }

    boolean isToolEnabled() {
        return toolEnabled.isSelected();
    }

    void setToolEnabled(boolean enabled) {
        toolEnabled.setSelected(enabled);
        // Called directly because setSelected fires no item event when the value is unchanged,
        // which would leave the dependents stale.
        updateEnabled();
    }

    boolean isDebugging() {
        return debugging.isSelected();
    }

    void setDebugging(boolean debug) {
        debugging.setSelected(debug);
    }

    void setTableHelper(TablePanelHelper<?> tableHelper) {
        this.tableHelper = tableHelper;
        updateEnabled();
    }

    void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    JComponent getComponent() {
        return panel;
    }
}
