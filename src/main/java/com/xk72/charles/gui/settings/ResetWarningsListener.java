/*
 * Reset button of the prompts page: clears the stored "don't show again" flags in the user
 * interface configuration through resetWarnings, then confirms with a message.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/** Shows again every warning the user chose not to see. */
final class ResetWarningsListener implements ActionListener {

    private final PromptsSettingsPanel panel;

    ResetWarningsListener(PromptsSettingsPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.ctx.getConfiguration().getUserInterfaceConfiguration().resetWarnings();
        JOptionPane.showMessageDialog(panel, "所有警告都将再次显示.", "重置警告", JOptionPane.INFORMATION_MESSAGE);
    }
}
