package com.xk72.charles.gui.lib;

import java.awt.Component;

import com.xk72.net.Location;

/** A titled editor of a whole Location: protocol, host, port, path and query. */
public class LocationEditor {

    private final LocationField field;

    public LocationEditor(String title) {
        field = new LocationField(title, true, true);
    }

    public Component getPanel() {
        return field.getComponent();
    }

    public void setLocation(Location location) {
        field.setValue(location);
    }

    public Location getLocation() {
        return field.getValue();
    }
}
