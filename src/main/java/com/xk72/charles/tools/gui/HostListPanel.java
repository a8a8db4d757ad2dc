/*
 * Keeps the enabled state of dependents in step with two check boxes. Every box change, setter and
 * newly added dependent runs updateEnabled, which recomputes all states from scratch. The panel is
 * built lazily through getPanel, and the hosts box is placed in it only in mode 2, although it is
 * always created and listened to.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.LocationsTableHelper;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The "enable" check box of a settings panel, and in mode 2 a second box limiting it to the listed
 * hosts. Components and location tables added as dependents are enabled only while the panel is
 * enabled (and, for those that ask, while the hosts box is ticked).
 */
public class HostListPanel {

    private final int mode;
    private final JCheckBox enabled;
    private final JCheckBox selectedOnly;
    private final List<Component> dependents = new ArrayList<Component>();
    /**
     * Parallel to dependents: entry i says whether dependent i also needs the hosts box, so both
     * lists must grow together, as addDependentComponent does.
     */
    private final List<Boolean> dependentsNeedSelected = new ArrayList<Boolean>();
    private final List<LocationsTableHelper> tables = new ArrayList<LocationsTableHelper>();
    private JPanel panel;

    public HostListPanel(String title, int mode) {
        this(title, mode, null);
    }

    public HostListPanel(String title, int mode, String hostsName) {
        this.mode = mode;
        enabled = new JCheckBox("启用" + title);
        selectedOnly = new JCheckBox("仅限下列" + (hostsName != null ? " " + hostsName : "位置"));
        enabled.addItemListener(e -> updateEnabled());
        selectedOnly.addItemListener(e -> updateEnabled());
        // Run once so the hosts box starts disabled, since the enable box starts unticked.
        updateEnabled();
    }

    public JPanel createPanel() {
        panel = new JPanel(new MigLayout("wrap, ins 0"));
        panel.add(enabled);
        if (mode == 2) {
            panel.add(selectedOnly, "gapx indent");
        }
        return panel;
    }

    public JPanel getPanel() {
        // Calls after the first return the same panel, whereas createPanel builds a new one every
        // time it is called.
        return panel != null ? panel : createPanel();
    }

    public boolean isActive() {
        return enabled.isSelected();
    }

    public void setActive(boolean active) {
        enabled.setSelected(active);
        updateEnabled();
    }

    /** Whether only the listed hosts are included (mode 2). */
    public boolean isSelectedHostsOnly() {
        return mode == 2 && selectedOnly.isSelected();
    }

    public void setSelectedHostsOnly(boolean selected) {
        selectedOnly.setSelected(selected);
        updateEnabled();
    }

    public void addDependentComponent(Component c, boolean needsSelectedHosts) {
        dependents.add(c);
        dependentsNeedSelected.add(needsSelectedHosts);
        updateEnabled();
    }

    public void addDependentTable(LocationsTableHelper table) {
        tables.add(table);
        updateEnabled();
    }

    private void updateEnabled() {
        boolean on = enabled.isSelected();
        selectedOnly.setEnabled(on);
        // Outside mode 2 the hosts box is ignored: in mode 1 with enable ticked, hosts is true
        // even when the hosts box is unticked. In mode 2 both boxes must be ticked.
        boolean hosts = on && (mode != 2 || selectedOnly.isSelected());
        for (int i = 0; i < dependents.size(); i++) {
            dependents.get(i).setEnabled(dependentsNeedSelected.get(i) ? hosts : on);
        }
        for (LocationsTableHelper table : tables) {
            // Location tables always follow hosts, never just the enable box.
            table.setEnabled(hosts);
        }
    }
}
