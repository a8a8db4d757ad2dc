/*
 * Adds duplicate, import and export actions to the rewrite sets table. Duplicating builds an
 * independent deep copy and appends it, and import appends every set read from a chosen file.
 * Export first commits the open set editor, then writes either the selected sets or all of them to
 * a file.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.TablePanelHelper;
import com.xk72.net.LocationRow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The sets table with duplicate, and import/export of sets as XML files.
 */
final class SetsTablePanelHelper extends TablePanelHelper<RewriteSet> {

    private final RewriteTool$MySettingsPanel panel;

    SetsTablePanelHelper(RewriteTool$MySettingsPanel panel, RewriteTool$MySettingsPanel$RewriteSetsTableModel model, RewriteTool tool) {
        super(model);
        this.panel = panel;
    }

    @Override
    protected void duplicateRow(int row) {
        RewriteSet set = model.getRowAt(row);
        // The copy gets the name plus a suffix, the same active flag, cloned host rows and
        // serialized copies of each rule, so editing it never touches the original's hosts or
        // rules.
        RewriteSet copy = new RewriteSet();
        copy.setName(set.getName() + " 副本");
        copy.setActive(set.isActive());
        List<LocationRow> hosts = new ArrayList<LocationRow>();
        for (LocationRow r : set.getHosts().getLocationPatterns()) {
            hosts.add(r.clone());
        }
        copy.setHosts(new LocationPatternConfiguration(hosts));
        for (RewriteRule rule : set.getRules()) {
            copy.getRules().add(copyRule(rule));
        }
        model.addRow(copy);
    }

    /**
     * Deep-copies a rule by writing it to an in-memory object stream and reading it back.
     * RewriteRule and everything it refers to must be serializable, and any failure becomes an
     * IllegalStateException.
     */
    private static RewriteRule copyRule(RewriteRule rule) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(rule);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (RewriteRule) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void importRows() {
        JFileChooser chooser = RewriteTool.createSetsFileChooser();
        if (chooser.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        RewriteSet[] sets = RewriteTool.loadSets(chooser.getSelectedFile());
        // A null result means the file could not be read, and nothing is added; otherwise the sets
        // are appended in file order.
        if (sets == null) {
            JOptionPane.showMessageDialog(panel, "无法读取重写设置文件: " + chooser.getSelectedFile(), "导入", JOptionPane.ERROR_MESSAGE);
            return;
        }
        for (RewriteSet set : sets) {
            model.addRow(set);
        }
    }

    @Override
    protected void exportRows() {
        try {
            // Pending edits in the right-hand editor are applied first so the export holds them; a
            // settings error cancels the export.
            panel.applyRightPanel();
        } catch (com.xk72.charles.gui.settings.SettingsException e) {
            JOptionPane.showMessageDialog(panel, e.getMessage(), "导出", JOptionPane.ERROR_MESSAGE);
            return;
        }
        List<RewriteSet> sets = new ArrayList<RewriteSet>();
        int[] selected = table.getSelectedRows();
        // With no selection every set is exported; otherwise the selected view rows are mapped to
        // model rows.
        if (selected.length == 0) {
            sets.addAll(model.getRows());
        }
        for (int v : selected) {
            sets.add(model.getRowAt(table.convertRowIndexToModel(v)));
        }
        JFileChooser chooser = RewriteTool.createSetsFileChooser();
        if (chooser.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // A name with no dot gets .xml, so sets becomes sets.xml, while my.sets is kept as typed.
        if (!file.getName().contains(".")) {
            file = new File(file.getPath() + ".xml");
        }
        if (!RewriteTool.saveSets(sets.toArray(new RewriteSet[0]), file)) {
            JOptionPane.showMessageDialog(panel, "无法写入重写设置文件: " + file, "导出", JOptionPane.ERROR_MESSAGE);
        }
    }
}
