/*
 * Holds the configuration as one bean field per section. XMLPersistence writes and reads it, so a
 * section absent from a loaded file stays null until init creates a default for it. Each setter
 * replaces a whole section and fires a property change named after the field, with the old and new
 * section as values. Listeners registered for that name therefore hear replacements, not edits
 * made inside a section.
 */
package com.xk72.charles.config;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * The whole configuration, written and read by XMLPersistence. Sections left out of a file are
 * created by init(); replacing a section fires a property change named after it.
 */
public class CharlesConfiguration {
    /**
     * Null until init, a setter, or loading fills it in; every getter can return null before init
     * has run.
     */
    private StartupConfiguration startupConfiguration;
    private RegistrationConfiguration registrationConfiguration;
    private ToolConfiguration toolConfiguration;
    private FocusConfiguration focusConfiguration;
    private ProxyConfiguration proxyConfiguration;
    private AccessControlConfiguration accessControlConfiguration;
    private ExternalProxyConfiguration externalProxyConfiguration;
    private ThrottlingConfiguration throttlingConfiguration;
    private RecordingConfiguration recordingConfiguration;
    private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration;
    private ProtobufConfiguration protobufConfiguration;
    private UserInterfaceConfiguration userInterfaceConfiguration;
    private GistIntegrationConfiguration gistIntegrationConfiguration;
    /**
     * transient keeps the listener support out of Java serialization; listeners are not part of
     * the stored configuration.
     */
    private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /** Fills in every section still missing. */
    public void init() {
        // Only missing sections are created, so loaded values survive, and calling init again
        // changes nothing.
        if (startupConfiguration == null)
            startupConfiguration = new StartupConfiguration();
        if (registrationConfiguration == null)
            registrationConfiguration = new RegistrationConfiguration();
        if (toolConfiguration == null)
            toolConfiguration = new ToolConfiguration();
        if (focusConfiguration == null)
            focusConfiguration = new FocusConfiguration();
        if (proxyConfiguration == null)
            proxyConfiguration = new ProxyConfiguration();
        if (accessControlConfiguration == null)
            accessControlConfiguration = new AccessControlConfiguration();
        if (externalProxyConfiguration == null)
            externalProxyConfiguration = new ExternalProxyConfiguration();
        if (throttlingConfiguration == null)
            throttlingConfiguration = new ThrottlingConfiguration();
        if (recordingConfiguration == null)
            recordingConfiguration = new RecordingConfiguration();
        if (clientSSLCertificatesConfiguration == null)
            clientSSLCertificatesConfiguration = new ClientSSLCertificatesConfiguration();
        if (protobufConfiguration == null)
            protobufConfiguration = new ProtobufConfiguration();
        if (userInterfaceConfiguration == null)
            userInterfaceConfiguration = new UserInterfaceConfiguration();
        if (gistIntegrationConfiguration == null)
            gistIntegrationConfiguration = new GistIntegrationConfiguration();
    }

    /** Takes over the port settings of an old properties file. */
    public void loadLegacyProperties(Properties properties) {
        // init first guarantees proxyConfiguration is not null before it is written to.
        init();
        String port = properties.getProperty("port");
        if (port != null)
            proxyConfiguration.setPort(Integer.parseInt(port.trim()));
        String socksPort = properties.getProperty("socksPort");
        // An absent key leaves the port from init or the earlier load untouched.
        if (socksPort != null)
            proxyConfiguration.setSocksPort(Integer.parseInt(socksPort.trim()));
    }

    /**
     * The name must match a field name as fired by the setters, e.g. "proxyConfiguration"; any
     * other name never hears an event.
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    public StartupConfiguration getStartupConfiguration() {
        return startupConfiguration;
    }

    public void setStartupConfiguration(StartupConfiguration startupConfiguration) {
        StartupConfiguration old = this.startupConfiguration;
        this.startupConfiguration = startupConfiguration;
        // PropertyChangeSupport fires nothing when old and new are non-null and equal, so setting
        // the same section again notifies no one.
        pcs.firePropertyChange("startupConfiguration", old, startupConfiguration);
    }

    public RegistrationConfiguration getRegistrationConfiguration() {
        return registrationConfiguration;
    }

    public void setRegistrationConfiguration(RegistrationConfiguration registrationConfiguration) {
        RegistrationConfiguration old = this.registrationConfiguration;
        this.registrationConfiguration = registrationConfiguration;
        // Editing the section in place, as LicenseManager.clearRegistration does, fires no event;
        // only replacing it does.
        pcs.firePropertyChange("registrationConfiguration", old, registrationConfiguration);
    }

    public ToolConfiguration getToolConfiguration() {
        return toolConfiguration;
    }

    public void setToolConfiguration(ToolConfiguration toolConfiguration) {
        ToolConfiguration old = this.toolConfiguration;
        this.toolConfiguration = toolConfiguration;
        // Listeners on "toolConfiguration" hear this replacement, while changes inside the section
        // raise nothing here.
        pcs.firePropertyChange("toolConfiguration", old, toolConfiguration);
    }

    public FocusConfiguration getFocusConfiguration() {
        return focusConfiguration;
    }

    public void setFocusConfiguration(FocusConfiguration focusConfiguration) {
        FocusConfiguration old = this.focusConfiguration;
        this.focusConfiguration = focusConfiguration;
        pcs.firePropertyChange("focusConfiguration", old, focusConfiguration);
    }

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        ProxyConfiguration old = this.proxyConfiguration;
        this.proxyConfiguration = proxyConfiguration;
        // ProxyManager reads the port through this getter, so a running proxy needs a reconfigure
        // to pick up a replaced section.
        pcs.firePropertyChange("proxyConfiguration", old, proxyConfiguration);
    }

    public AccessControlConfiguration getAccessControlConfiguration() {
        return accessControlConfiguration;
    }

    public void setAccessControlConfiguration(AccessControlConfiguration accessControlConfiguration) {
        AccessControlConfiguration old = this.accessControlConfiguration;
        this.accessControlConfiguration = accessControlConfiguration;
        // ProxyManager copies this section's ranges only in refreshAccessControl; until that runs,
        // connections are checked against the earlier copy.
        pcs.firePropertyChange("accessControlConfiguration", old, accessControlConfiguration);
    }

    public ExternalProxyConfiguration getExternalProxyConfiguration() {
        return externalProxyConfiguration;
    }

    public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
        ExternalProxyConfiguration old = this.externalProxyConfiguration;
        this.externalProxyConfiguration = externalProxyConfiguration;
        // ProxyManager.applyUpstream compares this instance with the one it watches and moves its
        // listener to the new section on its next call.
        pcs.firePropertyChange("externalProxyConfiguration", old, externalProxyConfiguration);
    }

    public ThrottlingConfiguration getThrottlingConfiguration() {
        return throttlingConfiguration;
    }

    public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
        ThrottlingConfiguration old = this.throttlingConfiguration;
        this.throttlingConfiguration = throttlingConfiguration;
        // ProxyManager.reloadSettings copies the global setting and enabled hosts from this
        // section, so a replacement matters only after that runs again.
        pcs.firePropertyChange("throttlingConfiguration", old, throttlingConfiguration);
    }

    public RecordingConfiguration getRecordingConfiguration() {
        return recordingConfiguration;
    }

    public void setRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
        RecordingConfiguration old = this.recordingConfiguration;
        this.recordingConfiguration = recordingConfiguration;
        // The event carries both sections, letting a listener compare old and new values before
        // acting.
        pcs.firePropertyChange("recordingConfiguration", old, recordingConfiguration);
    }

    public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
        return clientSSLCertificatesConfiguration;
    }

    public void setClientSSLCertificatesConfiguration(ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration) {
        ClientSSLCertificatesConfiguration old = this.clientSSLCertificatesConfiguration;
        this.clientSSLCertificatesConfiguration = clientSSLCertificatesConfiguration;
        // A null argument is stored as given and fires with null as the new value; the getter then
        // returns null until init runs.
        pcs.firePropertyChange("clientSSLCertificatesConfiguration", old, clientSSLCertificatesConfiguration);
    }

    public ProtobufConfiguration getProtobufConfiguration() {
        return protobufConfiguration;
    }

    public void setProtobufConfiguration(ProtobufConfiguration protobufConfiguration) {
        ProtobufConfiguration old = this.protobufConfiguration;
        this.protobufConfiguration = protobufConfiguration;
        // Same pattern as the other setters: swap the field, then fire with the old and new
        // section.
        pcs.firePropertyChange("protobufConfiguration", old, protobufConfiguration);
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
        UserInterfaceConfiguration old = this.userInterfaceConfiguration;
        this.userInterfaceConfiguration = userInterfaceConfiguration;
        // Fired on the calling thread; listeners run before this setter returns.
        pcs.firePropertyChange("userInterfaceConfiguration", old, userInterfaceConfiguration);
    }

    public GistIntegrationConfiguration getGistIntegrationConfiguration() {
        return gistIntegrationConfiguration;
    }

    public void setGistIntegrationConfiguration(GistIntegrationConfiguration gistIntegrationConfiguration) {
        GistIntegrationConfiguration old = this.gistIntegrationConfiguration;
        this.gistIntegrationConfiguration = gistIntegrationConfiguration;
        // Last section in init's order; a file missing it gets the default section from init.
        pcs.firePropertyChange("gistIntegrationConfiguration", old, gistIntegrationConfiguration);
    }
}
