/*
 * Edits one RewriteSet through a name field, a host location table and a rule table. Name edits go
 * to a document listener that holds the set. A rule row is edited through a handler that holds
 * this panel. editRule opens a non-modal sub-dialog around a RewriteRulePanel, and a change
 * listener given the row index and rule handles the result. Host patterns reach the set only when
 * save runs, which also writes the name.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.lib.SimpleTablePanelHelper;
import com.xk72.charles.gui.lib.TablePanelHelper;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.settings.SettingsDialog$SubSettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.JLabel;
import javax.swing.JTextField;

class RewriteSetPanel extends SettingsPanel {

    /**
     * Builds the panel around a fresh empty RewriteSet and calls the inherited test method.
     */
    private static void showDemo() {
        RewriteSet set = new RewriteSet();
        RewriteSetPanel panel = new RewriteSetPanel(set);
        panel.test();
    }

    private final RewriteSet set;
    final JTextField nameField;
    private final LocationsTableHelper hostsTable;
    final RewriteSetPanel$RewriteRulesTableModel rulesTableModel;

    public RewriteSetPanel(RewriteSet set) {
        super("重写设置");
        nameField = new JTextField();
        this.set = set;
        nameField.setText(set.getName());
        nameField.getDocument().addDocumentListener(new SetNameDocumentListener(this, set));

        // The rules table model wraps the set's own rule list, so the rules are not copied into
        // the table.
        rulesTableModel = new RewriteSetPanel$RewriteRulesTableModel(this, set.getRules());
        TablePanelHelper rulesTable = new SimpleTablePanelHelper<>(rulesTableModel);
        rulesTable.getTable().setShowGrid(false);
        rulesTable.getTable().setRowSelectionAllowed(true);
        // This caps the first column at 30 pixels and the second at 60.
        rulesTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
        rulesTable.getTable().getColumnModel().getColumn(1).setMaxWidth(60);
        rulesTable.setEditHandler(new RulesTableEditHandler(this));

        setLayout(PanelLayout.createLayout(null));
        add(new JLabel("名称:"), "label");
        add(nameField);

        hostsTable = new LocationsTableHelper(set.getHosts().getLocationPatterns());
        hostsTable.addTo(this, "span,grow");
        rulesTable.addTo(this, "span,grow");
    }

    void editRule(final RewriteRule rule, final int index) {
        RewriteRulePanel panel = new RewriteRulePanel();
        panel.setRule(rule);
        SettingsDialog$SubSettingsDialog dialog = new SettingsDialog$SubSettingsDialog(this, "重写规则", panel);
        dialog.addChangeListener(new RuleChangeListener(this, index, rule));
        // Because the dialog is non-modal, editRule returns at once, and the outcome is handled
        // only in the change listener.
        dialog.setModal(false);
        dialog.setVisible(true);
    }

    @Override
    public boolean save() {
        // Any cell still open in its editor is ended before getRows reads the host rows.
        TableUtils.stopEditing(hostsTable.getView());
        set.setName(nameField.getText());
        set.setHosts(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));
        return true;
    }
}
