package com.xk72.charles.gui.settings;

/** A settings panel that can show a configuration not yet applied, and build one from its fields. */
public interface ImportExportPanel<C> {

    C getExportConfiguration();

    void setImportedConfiguration(C configuration);
}
