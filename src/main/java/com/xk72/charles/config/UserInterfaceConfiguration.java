/*
 * A bean of user interface preferences: boolean and int options with fixed defaults, an optional
 * display font and size, the validator address, a list of warning keys, and a string map for other
 * properties. Most members just store and return values. The warning methods treat the list as a
 * set of keys. The typed property methods convert to and from strings and fall back to the
 * caller's default when a key is missing or, for ints, cannot be parsed.
 */
package com.xk72.charles.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Window and viewer preferences, the warnings already shown, and free-form UI properties.
 */
public class UserInterfaceConfiguration {
    private boolean promptToSaveSessions = true;
    private boolean promptToClearSession = true;
    private boolean autoScroll = false;
    private boolean showTrayIcon = true;
    private boolean minimiseToTray = false;
    private boolean showMemoryUsage = false;
    private boolean enableHotkeys = false;
    private boolean alwaysOnTop = false;
    private boolean highlightTreeChanges = true;
    private boolean showLineNumbers = false;
    private boolean lineWrap = false;
    private boolean combineHeadersAndBody = false;
    private boolean combineRequestAndResponse = false;
    /**
     * Null means no font was chosen. displayFontSize is an Integer for the same reason, so null
     * stays distinct from any size.
     */
    private String displayFont;
    private Integer displayFontSize;
    /**
     * The layout and unit settings are int codes defaulting to 0, and nothing here checks their
     * range.
     */
    private int sessionNavStructureLayout = 0;
    private int sessionNavSequenceLayout = 0;
    private int unitsSpeed = 0;
    private int unitsTime = 0;
    /**
     * This is the default address; setValidatorURL stores any string without checking it.
     */
    private String validatorURL = "https://validator.w3.org/nu/";
    /**
     * Keys of warnings already shown. setWarned keeps each key at most once, and every contains
     * check walks the whole list.
     */
    private List<String> warnings = new ArrayList<String>();
    /**
     * Holds free-form string values. The typed methods below convert through String.valueOf and
     * the parse methods, so any key can be read as either type.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public boolean isPromptToSaveSessions() {
        return promptToSaveSessions;
    }

    public void setPromptToSaveSessions(boolean promptToSaveSessions) {
        this.promptToSaveSessions = promptToSaveSessions;
    }

    public boolean isPromptToClearSession() {
        return promptToClearSession;
    }

    public void setPromptToClearSession(boolean promptToClearSession) {
        this.promptToClearSession = promptToClearSession;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public boolean isShowTrayIcon() {
        return showTrayIcon;
    }

    public void setShowTrayIcon(boolean showTrayIcon) {
        this.showTrayIcon = showTrayIcon;
    }

    public boolean isMinimiseToTray() {
        return minimiseToTray;
    }

    public void setMinimiseToTray(boolean minimiseToTray) {
        this.minimiseToTray = minimiseToTray;
    }

    public boolean isShowMemoryUsage() {
        return showMemoryUsage;
    }

    public void setShowMemoryUsage(boolean showMemoryUsage) {
        this.showMemoryUsage = showMemoryUsage;
    }

    public boolean isEnableHotkeys() {
        return enableHotkeys;
    }

    public void setEnableHotkeys(boolean enableHotkeys) {
        this.enableHotkeys = enableHotkeys;
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        this.alwaysOnTop = alwaysOnTop;
    }

    public boolean isHighlightTreeChanges() {
        return highlightTreeChanges;
    }

    public void setHighlightTreeChanges(boolean highlightTreeChanges) {
        this.highlightTreeChanges = highlightTreeChanges;
    }

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    public void setShowLineNumbers(boolean showLineNumbers) {
        this.showLineNumbers = showLineNumbers;
    }

    public boolean isLineWrap() {
        return lineWrap;
    }

    public void setLineWrap(boolean lineWrap) {
        this.lineWrap = lineWrap;
    }

    public boolean isCombineHeadersAndBody() {
        return combineHeadersAndBody;
    }

    public void setCombineHeadersAndBody(boolean combineHeadersAndBody) {
        this.combineHeadersAndBody = combineHeadersAndBody;
    }

    public boolean isCombineRequestAndResponse() {
        return combineRequestAndResponse;
    }

    public void setCombineRequestAndResponse(boolean combineRequestAndResponse) {
        this.combineRequestAndResponse = combineRequestAndResponse;
    }

    public String getDisplayFont() {
        return displayFont;
    }

    public void setDisplayFont(String displayFont) {
        this.displayFont = displayFont;
    }

    public Integer getDisplayFontSize() {
        return displayFontSize;
    }

    public void setDisplayFontSize(Integer displayFontSize) {
        this.displayFontSize = displayFontSize;
    }

    public int getSessionNavStructureLayout() {
        return sessionNavStructureLayout;
    }

    public void setSessionNavStructureLayout(int sessionNavStructureLayout) {
        this.sessionNavStructureLayout = sessionNavStructureLayout;
    }

    public int getSessionNavSequenceLayout() {
        return sessionNavSequenceLayout;
    }

    public void setSessionNavSequenceLayout(int sessionNavSequenceLayout) {
        this.sessionNavSequenceLayout = sessionNavSequenceLayout;
    }

    public int getUnitsSpeed() {
        return unitsSpeed;
    }

    public void setUnitsSpeed(int unitsSpeed) {
        this.unitsSpeed = unitsSpeed;
    }

    /** The HTML checker that Validate posts documents to (the Nu checker's JSON interface). */
    public String getValidatorURL() {
        return validatorURL;
    }

    public void setValidatorURL(String validatorURL) {
        this.validatorURL = validatorURL;
    }

    public int getUnitsTime() {
        return unitsTime;
    }

    public void setUnitsTime(int unitsTime) {
        this.unitsTime = unitsTime;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    /** Whether the one-time warning under key was already shown and acknowledged. */
    public boolean alreadyWarned(String key) {
        return warnings.contains(key);
    }

    public void setWarned(String key) {
        // The contains check keeps duplicates out, so calling setWarned twice with the same key
        // leaves a single entry.
        if (!warnings.contains(key))
            warnings.add(key);
    }

    public void resetWarnings() {
        // Clearing the list makes alreadyWarned false for every key, so each one-time warning is
        // shown again.
        warnings.clear();
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean getBooleanProperty(String key, boolean def) {
        String v = properties.get(key);
        // def is used only when the key is absent. Boolean.parseBoolean gives true for "true" in
        // any case and false for any other text, so a stored "yes" reads as false, not as def.
        return v != null ? Boolean.parseBoolean(v) : def;
    }

    public void setBooleanProperty(String key, boolean value) {
        // Stores "true" or "false", which getBooleanProperty reads back exactly.
        properties.put(key, String.valueOf(value));
    }

    public int getIntProperty(String key, int def) {
        String v = properties.get(key);
        try {
            // A missing key gives def. Text that parseInt rejects, such as "12 " with a trailing
            // space or "abc", also gives def through the catch, while "12" gives 12.
            return v != null ? Integer.parseInt(v) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setIntProperty(String key, int value) {
        // Stores the decimal form, so 42 is kept as "42" and getIntProperty parses it back.
        properties.put(key, String.valueOf(value));
    }
}
