/*
 * Holds one Map Remote mapping as a serializable bean: a source and a destination Location, plus
 * enabled and preserve-host-header flags, each read and written through plain getters and setters.
 * It implements LocationMapping, so LocationMappingsTableModel can show its enabled box and source
 * location, and can toggle enabled straight from the table.
 */
package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.net.LocationMapping;

import java.io.Serializable;

/**
 * Requests matching the source location are sent to the destination location.
 */
public class MapTool$MapConfiguration$MapMapping implements LocationMapping, Serializable {

    private static final long serialVersionUID = 1L;

    private Location sourceLocation;
    private Location destLocation;
    /**
     * New mappings start enabled, so a blank row made by newRow shows as ticked in the table.
     */
    private boolean enabled = true;
    private boolean preserveHostHeader;

    @Override
    public Location getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(Location sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public Location getDestLocation() {
        return destLocation;
    }

    public void setDestLocation(Location destLocation) {
        this.destLocation = destLocation;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPreserveHostHeader() {
        return preserveHostHeader;
    }

    public void setPreserveHostHeader(boolean preserveHostHeader) {
        this.preserveHostHeader = preserveHostHeader;
    }
}
