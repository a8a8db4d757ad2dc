/*
 * Button handler that opens a folder-only chooser over the mirror settings panel. When the user
 * approves, it writes the chosen folder's absolute path into the panel's path field; any other
 * result leaves the field unchanged.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FileChoosers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

/**
 * Chooses the mirror's save folder.
 */
final class MirrorBrowseListener implements ActionListener {

    private final MirrorTool$MySettingsPanel panel;

    MirrorBrowseListener(MirrorTool$MySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = FileChoosers.createFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showDialog(panel, "选择") == JFileChooser.APPROVE_OPTION) {
            panel.tfPath.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
