package com.xk72.charles.gui.lib;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/** File choosers that start in the directory last chosen in any of them. */
public class FileChoosers {

    private static File lastDirectory;

    public static JFileChooser createFileChooser() {
        JFileChooser chooser = new JFileChooser(lastDirectory) {
            @Override
            public void approveSelection() {
                File f = getSelectedFile();
                if (f != null) {
                    lastDirectory = f.isDirectory() ? f : f.getParentFile();
                }
                super.approveSelection();
            }
        };
        return chooser;
    }

    /**
     * Shows the save dialog over the active window; an existing file is replaced only after the
     * user agrees. Errors from the callback are shown to the user.
     */
    public static void showSaveDialog(JFileChooser chooser, SaveCallback callback) {
        java.awt.Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = callback.getFile(chooser.getSelectedFile());
        if (file.exists() && JOptionPane.showConfirmDialog(parent, "文件 " + file.getName() + " 已存在. 要替换它吗?", "保存",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            callback.save(file);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, e.getMessage(), "保存失败", JOptionPane.ERROR_MESSAGE);
        }
    }
}
