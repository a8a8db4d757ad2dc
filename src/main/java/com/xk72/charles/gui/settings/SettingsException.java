package com.xk72.charles.gui.settings;

/** A value in a settings panel that cannot be saved; field names it, or is null. */
public class SettingsException extends Exception {

    private final String field;

    public SettingsException(String field, String message) {
        super(message);
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
