/*
 * Settings panel with two checkboxes for session prompts and a reset-warnings button handled by
 * ResetWarningsListener. The checkboxes are loaded from the user-interface configuration at
 * construction and written back only when save is called. save always returns true.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class PromptsSettingsPanel extends SettingsPanel {

    private final JCheckBox bPromptToSaveSessions = new JCheckBox("提示保存会话");
    private final JCheckBox bPromptToClearSessions = new JCheckBox("清除会话时发出警告");
    private final JButton bResetWarnings = new JButton("重置警告");

    public PromptsSettingsPanel() {
        super("警告");

        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        bPromptToSaveSessions.setSelected(userInterfaceConfiguration.isPromptToSaveSessions());
        bPromptToClearSessions.setSelected(userInterfaceConfiguration.isPromptToClearSession());
        bResetWarnings.addActionListener(new ResetWarningsListener(this));

        add(bPromptToSaveSessions);
        add(bPromptToClearSessions);
        // "grow 0" keeps the button at its own width instead of stretching it across the panel.
        add(bResetWarnings, "grow 0, wmin button");
    }

    /**
     * Shows the panel on its own through test().
     */
    public static void main(String[] args) {
        new PromptsSettingsPanel().test();
    }

    @Override
    public boolean save() {
        // Fetches the user-interface configuration again, so the values go to whatever
        // configuration the context holds at save time.
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        userInterfaceConfiguration.setPromptToSaveSessions(bPromptToSaveSessions.isSelected());
        userInterfaceConfiguration.setPromptToClearSession(bPromptToClearSessions.isSelected());
        return true;
    }
}
