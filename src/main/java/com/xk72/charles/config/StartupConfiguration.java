/*
 * Startup preferences as a plain bean: the current profile name, null until set, and three flags
 * that default to newSession true, throttling false and checkUpdates true. Getters and setters
 * store and return values unchanged.
 */
package com.xk72.charles.config;

public class StartupConfiguration {
    private String currentProfile;
    private boolean newSession = true;
    private boolean throttling;
    private boolean checkUpdates = true;

    public String getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(String currentProfile) {
        this.currentProfile = currentProfile;
    }

    public boolean isNewSession() {
        return newSession;
    }

    public void setNewSession(boolean newSession) {
        this.newSession = newSession;
    }

    public boolean isThrottling() {
        return throttling;
    }

    public void setThrottling(boolean throttling) {
        this.throttling = throttling;
    }

    public boolean isCheckUpdates() {
        return checkUpdates;
    }

    public void setCheckUpdates(boolean checkUpdates) {
        this.checkUpdates = checkUpdates;
    }
}
