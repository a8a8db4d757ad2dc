/*
 * Settings panel for the mirror tool. It adds a save-directory row to the selected-hosts panel and
 * copies that path to and from the configuration alongside the base class's fields. The directory
 * is validated only when the mode panel is active. When a configuration is applied,
 * configurationUpdated calls tool.update.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class MirrorTool$MySettingsPanel extends SelectedHostsToolSettingsPanel<MirrorTool$MirrorConfiguration> {

    /**
     * Created in afterModePanel, so it stays null until that hook has run; the panel holding it is
     * handed to the browse listener.
     */
    JTextField tfPath;
    final MirrorTool tool;

    public MirrorTool$MySettingsPanel(MirrorTool tool, String name) {
        super(name, CharlesContext.getInstance().getBundle().getString("tools.Mirror.blurb"));
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.Mirror.help"));
        init();
    }

    @Override
    protected MirrorTool$MirrorConfiguration getConfiguration() {
        return (MirrorTool$MirrorConfiguration) tool.getConfiguration();
    }

    @Override
    protected MirrorTool$MirrorConfiguration newConfiguration() {
        return new MirrorTool$MirrorConfiguration();
    }

    @Override
    public boolean preSave() throws SettingsException {
        // The checks run only when the mode is active. The text is not trimmed, so a path that is
        // missing or names a plain file fails with its own message.
        if (pMode.isActive()) {
            if (tfPath.getText() == null || tfPath.getText().length() == 0) {
                throw new SettingsException(null, "在启用镜像工具之前, 请选择要保存到的目录.");
            }
            File save = new File(tfPath.getText());
            if (!save.exists()) {
                throw new SettingsException(null, "所选的保存目录不存在.");
            }
            if (!save.isDirectory()) {
                throw new SettingsException(null, "所选的保存目录存在, 但不是目录.");
            }
        }
        return super.preSave();
    }

    @Override
    protected void afterModePanel() {
        JPanel pPath = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow][]"));
        pPath.add(new JLabel("保存到:"));
        tfPath = new JTextField();
        pPath.add(tfPath);
        JButton browse = new JButton("选择…");
        browse.addActionListener(new MirrorBrowseListener(this));
        pPath.add(browse);
        // The path row is registered as dependent on the mode panel, like the action row in the
        // whitelist panel.
        pMode.addDependentComponent(pPath, false);
        add(pPath);
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void getPanelConfiguration(MirrorTool$MirrorConfiguration config) {
        // The base class fields are copied first, then the save path.
        super.getPanelConfiguration(config);
        config.setSavePath(tfPath.getText());
    }

    @Override
    protected void setPanelConfiguration(MirrorTool$MirrorConfiguration config) {
        super.setPanelConfiguration(config);
        // The path is loaded into the field after the base class has applied its part.
        tfPath.setText(config.getSavePath());
    }
}
