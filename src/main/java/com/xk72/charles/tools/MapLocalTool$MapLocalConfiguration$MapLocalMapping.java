/*
 * Serializable bean for one Map Local rule: the source location requests are matched against, the
 * local path dest, a case-sensitivity flag and an enabled flag. From the field defaults a new
 * mapping starts enabled with caseSensitive false and null source and dest. The fixed
 * serialVersionUID lets saved configurations load again while the fields stay compatible.
 */
package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.net.LocationMapping;

import java.io.Serializable;

/**
 * Requests matching the source location are answered from the local file or folder dest.
 */
public class MapLocalTool$MapLocalConfiguration$MapLocalMapping implements LocationMapping, Serializable {

    private static final long serialVersionUID = 1L;

    private Location sourceLocation;
    private String dest;
    private boolean caseSensitive;
    private boolean enabled = true;

    @Override
    public Location getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(Location sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
