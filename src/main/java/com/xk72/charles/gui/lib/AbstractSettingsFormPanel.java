package com.xk72.charles.gui.lib;

import java.awt.Component;

import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsDialog$SubSettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

/** A settings panel that edits one row object in a dialog over its parent component. */
public abstract class AbstractSettingsFormPanel<T> extends SettingsPanel {

    private final Component parent;

    public AbstractSettingsFormPanel(String title, Component parent) {
        super(title);
        this.parent = parent;
    }

    public abstract void setValue(T value);

    public abstract T getValue();

    /** Shows the value in a dialog; true when the user saved it into the value. */
    public boolean edit(T value) {
        setValue(value);
        return new SettingsDialog$SubSettingsDialog(parent, getTitle(), this).showAndWait() == SettingsDialog.SAVED;
    }
}
