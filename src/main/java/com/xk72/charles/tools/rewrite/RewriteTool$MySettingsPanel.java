/*
 * Shows the rewrite tool's main settings. The left column holds a blurb, the enabled/debugging
 * mode panel and the sets table with its buttons. The right column holds the editor for the
 * selected set, replaced by swapRightPanel from the selection listener. applyRightPanel pushes the
 * open RewriteSetPanel's edits into its set before a swap, in preSave and in save. save then
 * stores the mode flags and the table rows in the RewriteConfiguration and calls update on the
 * tool.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.lib.TablePanelHelper;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.util.logging.Level;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class RewriteTool$MySettingsPanel extends SettingsPanel {

    ToolModePanel pMode;
    /**
     * This starts as an empty placeholder panel, and applyRightPanel only acts on it once it is a
     * RewriteSetPanel.
     */
    JPanel rightPanel;
    RewriteTool$MySettingsPanel$RewriteSetsTableModel setsTableModel;
    final RewriteTool rewriteTool;


    public RewriteTool$MySettingsPanel(RewriteTool tool, String title) {
        super(title);
        this.rewriteTool = tool;

        setHelp(ctx.getBundle().getString("tools.Rewrite.help"));
        RewriteConfiguration configuration = (RewriteConfiguration) tool.getConfiguration();
        pMode = new ToolModePanel(this);
        pMode.setToolEnabled(configuration.isToolEnabled());
        pMode.setDebugging(configuration.isDebugging());
        // The table model starts from the configuration's sets, and save writes its rows back with
        // setSets.
        setsTableModel = new RewriteTool$MySettingsPanel$RewriteSetsTableModel(this, configuration.getSets());
        TablePanelHelper setsTable = new SetsTablePanelHelper(this,
                setsTableModel, tool);
        // The flags are OR-ed together to choose which buttons the sets table shows.
        setsTable.setButtons(TablePanelHelper.ADD | TablePanelHelper.REMOVE | TablePanelHelper.DUPLICATE | TablePanelHelper.IMPORT
                | TablePanelHelper.EXPORT);
        setsTable.getTable().setTableHeader(null);
        setsTable.getTable().setRowSelectionAllowed(true);
        setsTable.getTable().setShowGrid(false);
        setsTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
        setsTable.setButtonAlignment(TablePanelHelper.BUTTONS_BELOW);

        pMode.setTableHelper(setsTable);

        JPanel leftPanel = new JPanel(PanelLayout.createWrapLayout(null, false, true));
        leftPanel.add(PanelLayout.createWrappedLabel(ctx.getBundle().getString("tools.Rewrite.blurb")));
        leftPanel.add(pMode.getComponent());
        setsTable.addToPanel(leftPanel);
        rightPanel = new JPanel(PanelLayout.createDefaultLayout());

        // There are two growing columns sized 200lp and 400lp with an unrelated gap between them,
        // and one row that fills the height.
        setLayout(new MigLayout("wrap,fill,ins 0", "[200lp,fill,grow]u[400lp,fill,grow]",
                "[fill,grow]"));
        add(leftPanel);
        add(rightPanel);

        setsTable.getTable().getSelectionModel().addListSelectionListener(new SetSelectionListener(this, tool, setsTable));
        pMode.setChangeListener(new ModeChangeListener(this, tool));
    }

    /**
     * Returns true with nothing to apply when no set editor is showing. The boolean from preSave
     * is ignored, but its SettingsException still propagates to the caller.
     */
    final boolean applyRightPanel() throws SettingsException {
        if (rightPanel instanceof RewriteSetPanel) {
            ((RewriteSetPanel) rightPanel).preSave();
            return ((RewriteSetPanel) rightPanel).save();
        }
        return true;
    }

    /**
     * A failure while applying the outgoing editor is only logged, so a selection change always
     * swaps the panel.
     */
    void swapRightPanel(JPanel rightPanel) {
        try {
            applyRightPanel();
        } catch (SettingsException e) {
            RewriteTool.logger.log(Level.WARNING, e.toString(), e);
        }
        remove(this.rightPanel);
        this.rightPanel = rightPanel;
        add(rightPanel);
        // validate and repaint are needed to lay out and draw the new component after the direct
        // remove and add.
        validate();
        repaint();
    }

    @Override
    public boolean preSave() throws SettingsException {
        applyRightPanel();
        return super.preSave();
    }

    @Override
    public boolean save() {
        try {
            // If the set editor's save returns false, this save returns false without touching the
            // configuration.
            if (!applyRightPanel()) {
                return false;
            }
        } catch (SettingsException e) {
            // save cannot throw the checked SettingsException, so it is wrapped. preSave has
            // already run applyRightPanel and reported such errors.
            throw new IllegalStateException("保存编辑器不应该引发异常", e);
        }
        RewriteConfiguration configuration = (RewriteConfiguration) rewriteTool.getConfiguration();
        configuration.setToolEnabled(pMode.isToolEnabled());
        configuration.setDebugging(pMode.isDebugging());
        configuration.setSets(setsTableModel.getRows());
        // update runs only after every configuration field has been written, so it sees the full
        // new state.
        rewriteTool.update();
        return true;
    }
}
