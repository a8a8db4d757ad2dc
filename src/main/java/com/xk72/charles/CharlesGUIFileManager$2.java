/*
 * Swing action that lets the user pick one or more session files and imports them through the
 * CharlesGUIFileManager given at construction. The chooser offers a combined filter over all the
 * manager's formats, selected by default, plus one filter per format, and allows multiple
 * selection. Approved files go to importFiles(). Cancelling does nothing, and a failure is logged
 * as a warning on the manager's logger and shown in an error dialog.
 */
package com.xk72.charles;

import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.lib.ExceptionFormatter;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class CharlesGUIFileManager$2 extends CharlesAction {
    /**
     * Provides the format filters, importFiles() and the logger used on failure.
     */
    final CharlesGUIFileManager manager;

    CharlesGUIFileManager$2(CharlesGUIFileManager manager, String name, String desc) {
      super(name, desc);
      this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
      final JFileChooser fileChooser = FileChoosers.createFileChooser();
      // Its extensions are the union of the ten per-format filters added below.
      final ExtensionFileFilter aggregateFilter = new ExtensionFileFilter();
      aggregateFilter.addExtensions(manager.charlesFormat.getExtensions());
      aggregateFilter.addExtensions(manager.serFormat.getExtensions());
      aggregateFilter.addExtensions(manager.amfFormat.getExtensions());
      aggregateFilter.addExtensions(manager.traceFormat.getExtensions());
      aggregateFilter.addExtensions(manager.csvFormat.getExtensions());
      aggregateFilter.addExtensions(manager.xmlFormat.getExtensions());
      aggregateFilter.addExtensions(manager.jsonSessionFormat.getExtensions());
      aggregateFilter.addExtensions(manager.harFormat.getExtensions());
      aggregateFilter.addExtensions(manager.sazFormat.getExtensions());
      aggregateFilter.addExtensions(manager.pcapFormat.getExtensions());
      aggregateFilter.setDescription("所有可用");
      aggregateFilter.setIncludeAll(false);
      fileChooser.addChoosableFileFilter(aggregateFilter);
      fileChooser.addChoosableFileFilter(manager.charlesFormat);
      fileChooser.addChoosableFileFilter(manager.serFormat);
      fileChooser.addChoosableFileFilter(manager.amfFormat);
      fileChooser.addChoosableFileFilter(manager.traceFormat);
      fileChooser.addChoosableFileFilter(manager.csvFormat);
      fileChooser.addChoosableFileFilter(manager.xmlFormat);
      fileChooser.addChoosableFileFilter(manager.jsonSessionFormat);
      fileChooser.addChoosableFileFilter(manager.harFormat);
      fileChooser.addChoosableFileFilter(manager.sazFormat);
      fileChooser.addChoosableFileFilter(manager.pcapFormat);
      // Starts on the combined filter so every importable type is visible at once.
      fileChooser.setFileFilter(aggregateFilter);
      fileChooser.setMultiSelectionEnabled(true);
      // The dialog is shown over the active window, which can be null when none of this program's
      // windows has focus.
      int option = fileChooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());

      // Anything other than approval, such as a cancel, a close or an error, leaves the session
      // untouched.
      if (option != JFileChooser.APPROVE_OPTION)
        return;

      try {
        // All selected files are handed over together.
        manager.importFiles(fileChooser.getSelectedFiles());
      } catch (Exception ex) {
        // Unlike opening, a failed import is logged through the manager's logger at WARNING before
        // the dialog appears.
        CharlesGUIFileManager.logger.log(Level.WARNING, "导入失败", ex);
        ExtendedJOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), ExceptionFormatter.format(ex), "导入失败", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
