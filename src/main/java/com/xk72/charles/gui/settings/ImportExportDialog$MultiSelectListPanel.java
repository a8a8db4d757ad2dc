/*
 * Shows one checkbox per configuration option, grouped under section headings, with a select-all
 * box that every option box is registered with. setOptions decides which boxes are usable and
 * ticks them. getSelectedOptions returns the options whose boxes are both enabled and ticked, so a
 * disabled box never counts even when ticked. The constructor leaves the panel and every box
 * disabled until setOptions is called. The action word passed in is placed into the prompt label.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.PanelLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

class ImportExportDialog$MultiSelectListPanel extends EnableAwareJPanel {
    /**
     * Starts ticked. Its children are the register of all option boxes, and both setOptions and
     * getSelectedOptions iterate over them.
     */
    final ImportExportDialog$SelectAllCheckBox selectAll = new ImportExportDialog$SelectAllCheckBox("全部选择", true);

    public ImportExportDialog$MultiSelectListPanel(String action) {
        super(PanelLayout.createWrapLayout(null, true, true));
        add(PanelLayout.createLabel("选择设置以" + action + ":"));
        add(this.selectAll, "gapy u");
        JPanel optionsPanel = new JPanel(new MigLayout("wrap,fill,ins u", "[fill,grow][fill,grow]", "[fill,grow]r[fill,grow]"));
        optionsPanel.add(PanelLayout.createSectionLabel("代理"), "wrap");
        // Counts the boxes added so far. Headings therefore depend on position in getOptions
        // order, so reordering the options moves them between sections.
        int i = 0;
        for (ConfigurationImportExport$Option option : ConfigurationImportExport.getInstance().getOptions()) {
            ImportExportDialog$OptionCheckBox box = new ImportExportDialog$OptionCheckBox(option);
            box.setEnabled(false);
            this.selectAll.register(box);
            optionsPanel.add(box, "gapx i");
            // a new section heading follows the 10th and the 21st option
            switch (++i) {
                case 10:
                    optionsPanel.add(PanelLayout.createSectionLabel("工具"), "newline u, wrap");
                    break;
                case 21:
                    optionsPanel.add(PanelLayout.createSectionLabel("首选项"), "newline u, wrap");
            }
        }

        // The scroll pane keeps the long option grid within a fixed height.
        add(new JScrollPane(optionsPanel), "push, height 256lp");

        // Disabled until setOptions supplies at least one option.
        setEnabled(false);
    }

    public void setOptions(List<ConfigurationImportExport$Option<?>> options) {
        // An empty list disables the whole panel; any non-empty list enables it.
        setEnabled(!options.isEmpty());
        // Every box is then set explicitly. Boxes not in the list are disabled and unticked, so
        // they drop out of getSelectedOptions.
        this.selectAll.setSelected(true);
        for (ImportExportDialog$OptionCheckBox box : this.selectAll.getChildren())
            if (options.contains(box.getOption())) {
                box.setEnabled(true);
                box.setSelected(true);
            } else {
                box.setEnabled(false);
                box.setSelected(false);
            }
    }

    public List<ConfigurationImportExport$Option<?>> getSelectedOptions()
    {
        List list = new ArrayList();
        ImportExportDialog$OptionCheckBox box;
        // Reads the select-all box's children field directly, the same boxes setOptions walks
        // through getChildren.
        for (Iterator iterator = this.selectAll.children.iterator(); iterator.hasNext(); ) { box = (ImportExportDialog$OptionCheckBox)iterator.next();
            if ((box.isEnabled()) && (box.isSelected()))
                list.add(box.getOption());
        }
        return list;
    }
}
