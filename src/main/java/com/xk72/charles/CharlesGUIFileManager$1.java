/*
 * Swing action that lets the user pick one or more session files and opens them through the
 * CharlesGUIFileManager given at construction. It builds a file chooser with one combined filter
 * covering every format the manager exposes, plus each format's own filter, and selects the
 * combined one. Approved selections go to openFiles(). Cancelling does nothing, and a failure is
 * printed and shown in an error dialog.
 */
package com.xk72.charles;

import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.lib.ExceptionFormatter;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class CharlesGUIFileManager$1 extends CharlesAction {
    /**
     * The source of the format filters and the target of openFiles().
     */
    final CharlesGUIFileManager manager;

    CharlesGUIFileManager$1(CharlesGUIFileManager manager, String name, String desc) {
      super(name, desc);
      this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
      final JFileChooser fileChooser = FileChoosers.createFileChooser();
      // Built by merging the extensions of all ten format filters, so one entry lists every
      // supported file.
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
      // Chosen as the starting filter, so the dialog first shows every supported file type.
      fileChooser.setFileFilter(aggregateFilter);
      fileChooser.setMultiSelectionEnabled(true);
      // Parented to the currently active window, which may be null when no window of this program
      // has focus.
      int option = fileChooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());

      // A cancel, a close or a chooser error returns without opening anything.
      if (option != JFileChooser.APPROVE_OPTION)
        return;

      try {
        // The whole multi-file selection is passed in one call.
        manager.openFiles(fileChooser.getSelectedFiles());
      } catch (Exception ex) {
        ex.printStackTrace();
        // Any exception from opening is formatted into the message so the user sees the cause, as
        // well as the stack trace printed above.
        ExtendedJOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "由于以下错误,Charles无法打开此文件: " + ExceptionFormatter.format(ex), "Open Failed", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
