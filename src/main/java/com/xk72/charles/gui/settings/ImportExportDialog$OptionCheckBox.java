/*
 * Check box labelled with an option's display name that keeps the option itself, so a ticked box
 * can be mapped back to its option through getOption.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport$Option;

import javax.swing.JCheckBox;

/** A check box for one import/export option. */
class ImportExportDialog$OptionCheckBox extends JCheckBox {

    private final ConfigurationImportExport$Option<?> option;

    ImportExportDialog$OptionCheckBox(ConfigurationImportExport$Option<?> option) {
        super(option.getDisplayName());
        this.option = option;
    }

    ConfigurationImportExport$Option<?> getOption() {
        return option;
    }
}
