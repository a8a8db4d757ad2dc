/*
 * Holds one location pattern together with an on/off flag. Rows can be serialized, and a clone
 * gets its own Location from location.clone() rather than sharing the original's.
 */
package com.xk72.net;

import java.io.Serializable;

/**
 * One row of a location list: a location pattern and whether it is switched on.
 */
public class LocationRow implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Location location;
    /**
     * Rows made with the no-argument constructor start enabled and have a null location until
     * setLocation is called.
     */
    private boolean enabled = true;

    public LocationRow() {
    }

    public LocationRow(Location location, boolean enabled) {
        this.location = location;
        this.enabled = enabled;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public LocationRow clone() {
        try {
            // super.clone() copies both fields as they are, so the Location reference is swapped
            // for a clone next; a null location stays null in the copy.
            LocationRow row = (LocationRow) super.clone();
            if (location != null) {
                row.location = location.clone();
            }
            return row;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable, so it is turned into an error
            // rather than declared.
            throw new InternalError(e);
        }
    }
}
