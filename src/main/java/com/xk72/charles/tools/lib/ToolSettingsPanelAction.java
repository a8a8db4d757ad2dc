/*
 * Menu action that opens the tool's settings: each time it fires, it builds a new dialog around
 * tool.getSettingsPanel() and switches saving on before the dialog is shown.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the tool's settings panel in a dialog that saves the configuration when accepted.
 */
public class ToolSettingsPanelAction extends AbstractAction {

    private final CharlesTool tool;

    public ToolSettingsPanelAction(CharlesTool tool, boolean ellipsis) {
        // The ellipsis flag only appends "…" to the tool name. A null accelerator, which is the
        // CharlesTool default, leaves the action without a shortcut key.
        super(tool.getName() + (ellipsis ? "…" : ""));
        this.tool = tool;
        putValue(ACCELERATOR_KEY, tool.getAccelerator());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SettingsDialog dialog = new SettingsDialog(CharlesFrame.getInstance(), tool.getSettingsPanel());
        dialog.setSaveConfig(true);
        dialog.showAndWait();
    }
}
