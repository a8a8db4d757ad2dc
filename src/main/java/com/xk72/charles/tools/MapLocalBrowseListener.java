/*
 * Opens a chooser that accepts files or folders and, when the user approves, writes the chosen
 * absolute path into the form panel's local path field; cancelling leaves the field as it was.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FileChoosers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

/**
 * Chooses the local file or folder a mapping serves.
 */
final class MapLocalBrowseListener implements ActionListener {

    private final MapLocalTool$MapLocalFormPanel panel;

    MapLocalBrowseListener(MapLocalTool$MapLocalFormPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = FileChoosers.createFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (chooser.showDialog(panel, "选择") == JFileChooser.APPROVE_OPTION) {
            panel.localPath.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
