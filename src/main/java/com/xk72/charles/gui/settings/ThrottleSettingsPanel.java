/*
 * Edits throttling through an on/off host list with a table of locations, plus a form for the
 * global setting and its presets. setPanelConfiguration fills the preset list, the form and the
 * host rows from a configuration, and getPanelConfiguration writes them back. customPresets is
 * package-private so that classes in this package, such as AddPresetAction, can append to it.
 * Built-in presets are checked before custom ones when matching by content or by name.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration.PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleHost;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.tools.gui.HostListPanel;
import com.xk72.net.LocationRow;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ThrottleSettingsPanel
        extends AbstractImportExportSettingsPanel<ThrottlingConfiguration> {
    /**
     * Custom presets in display order; setPanelConfiguration refills this list and AddPresetAction
     * appends to it.
     */
    final List<ThrottlePreset> customPresets = new ArrayList<ThrottlePreset>();
    final ThrottleConfigurationForm globalConfig;
    private final HostListPanel pMode;
    private final LocationsTableHelper helper;

    public ThrottleSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Throttling.name"));
        setHelp(CharlesContext.getInstance().getBundle().getString("tools.Throttling.help"));

        pMode = new HostListPanel(getTitle(), 2, "hosts");
        add(pMode.createPanel());

        // Starts with no rows; setPanelConfiguration fills it.
        helper = new LocationsTableHelper(new ArrayList<>(), false, true);
        helper.setPreferredWidth(100);
        pMode.addDependentTable(helper);
        helper.setParent(this);

        PanelLayout.applyLayout(this);

        globalConfig = new ThrottleConfigurationForm(this);
        JPanel gp = globalConfig.getPanel();
        // The form panel is registered with the host list panel as a dependent, like the table.
        pMode.addDependentComponent(gp, false);
        add(gp);
    }

    @Override
    protected ThrottlingConfiguration getConfiguration() {
        return ctx.getConfiguration().getThrottlingConfiguration();
    }

    @Override
    protected ThrottlingConfiguration newConfiguration() {
        return new ThrottlingConfiguration();
    }

    @Override
    protected void getPanelConfiguration(ThrottlingConfiguration cfg) {
        try {
            // Relies on preSave having already validated the form, so a SettingsException here is
            // treated as a programming error.
            cfg.configure(globalConfig.getSetting());
        } catch (SettingsException e) {
            throw new IllegalStateException("意外的设置异常", e);
        }
        cfg.setSelectedHosts(pMode.isSelectedHostsOnly());
        // Each table row becomes a ThrottleHost that keeps its location and enabled flag.
        List list = new ArrayList();
        for (LocationRow row : helper.getTableModel().getRows())
            list.add(new ThrottleHost(row.getLocation(), row.isEnabled()));
        cfg.getHosts().setList(list);
        // Passes the list itself, while saveCustomPresets hands over a copy.
        cfg.setCustomPresets(customPresets);
    }

    void saveCustomPresets() {
        ThrottlingConfiguration cfg = getConfiguration();
        cfg.setCustomPresets(new ArrayList<ThrottlePreset>(customPresets));
        CharlesContext.getInstance().saveConfig();
    }

    @Override
    protected void setPanelConfiguration(ThrottlingConfiguration cfg) {
        // Clearing first keeps a reload of the same configuration from duplicating presets.
        customPresets.clear();
        customPresets.addAll(cfg.getCustomPresets());
        // Built-in presets are loaded into the form before the custom ones are appended.
        reloadPresets();
        // The enable box shows whether throttling is on. A box that is already ticked is never
        // unticked here.
        pMode.setActive(ctx.getProxyManager().isThrottling() || pMode.isActive());
        pMode.setSelectedHostsOnly(cfg.isSelectedHosts());

        globalConfig.setSetting(cfg.getGlobalThrottleSetting());

        List list = new ArrayList();
        for (ThrottleHost host : cfg.getHosts().getList())
            list.add(host.clone());
        helper.getTableModel().setRows(list);
    }

    private void reloadPresets() {
        globalConfig.loadPresets();

        for (ThrottlePreset preset : customPresets)
            addPreset(preset);
    }

    private void addPreset(ThrottlePreset preset) {
        globalConfig.addPreset(preset);
    }

    private void removePreset(Object preset) {
        globalConfig.removePreset(preset);
    }

    @Override
    protected void configurationUpdated() {
        // The proxy reload runs before the host-list switch is applied.
        ctx.getProxyManager().reloadSettings();
        ctx.getProxyManager().setHostListEnabled(pMode.isActive());
    }

    ThrottlePreset findPreset(ThrottleSetting setting) {
        if (setting == null)
            return null;

        // Built-in presets are searched first, so a custom preset with the same values as a
        // built-in one yields the built-in one. Returns null when nothing matches.
        for (PermanentThrottlePreset preset : ThrottlingConfiguration.PRESETS)
            if (preset.contentEquals(setting))
                return preset;

        for (int i = 0; i < customPresets.size(); i++) {
            ThrottlePreset preset = customPresets.get(i);
            if (preset.contentEquals(setting)) {
                return preset;
            }
        }

        return null;
    }

    private boolean hasPresetNamed(String name) {
        // Exact, case-sensitive match; built-in names are checked first.
        for (PermanentThrottlePreset preset : ThrottlingConfiguration.PRESETS)
            if (name.equals(preset.getName()))
                return true;

        for (int i = 0; i < customPresets.size(); i++) {
            ThrottlePreset preset = customPresets.get(i);
            if (name.equals(preset.getName()))
                return true;
        }
        return false;
    }

    static String formatNumber(double num) {
        // Prints whole numbers without a decimal part: 2.0 gives "2" and 2.5 gives "2.5". Values
        // beyond int range fail this test because the cast saturates, so 1e10 gives "1.0E10".
        if (num == (int) num)
            return String.valueOf((int) num);
        else
            return String.valueOf(num);
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Validates the form; throws if a field is invalid
        globalConfig.getSetting();
        // Runs after the form check, so an invalid field throws before the superclass step.
        return super.preSave();
    }
}
