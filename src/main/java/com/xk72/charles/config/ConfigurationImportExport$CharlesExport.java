/*
 * Carries the exported sections between the live configuration and an XML file, together with the
 * names of the exported options. Options fill it through its getters and setters: an option whose
 * section is still null creates an empty one, copies its properties in, then records its name in
 * options. On import an option counts as present only when its name is listed and its section is
 * non-null, so the name list is what tells apart options that share one section.
 */
package com.xk72.charles.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of an exported configuration; options lists the names of the options exported.
 * Sections not exported stay null.
 */
public class ConfigurationImportExport$CharlesExport {
    private List<String> options = new ArrayList<String>();
    /**
     * Shared by the proxy, ssl and rootCertificate options, each copying only its own named
     * properties; any other property keeps the value a new ProxyConfiguration starts with.
     */
    private ProxyConfiguration proxyConfiguration;
    /**
     * This field and those down to protobufConfiguration hold whole-section copies, covering every
     * property with both a getter and a setter.
     */
    private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration;
    private AccessControlConfiguration accessControlConfiguration;
    private ExternalProxyConfiguration externalProxyConfiguration;
    private ThrottlingConfiguration throttlingConfiguration;
    private RecordingConfiguration recordingConfiguration;
    private FocusConfiguration focusConfiguration;
    private ProtobufConfiguration protobufConfiguration;
    /**
     * One object for all tool options; each tool option stores its tool's Configuration under the
     * tool name, and the first tool option exported creates it.
     */
    private ToolConfiguration toolConfiguration;
    private GistIntegrationConfiguration gistIntegrationConfiguration;
    /**
     * Only newSession, throttling and checkUpdates are copied here; that throttling is a property
     * of the startup section, separate from throttlingConfiguration.
     */
    private StartupConfiguration startupConfiguration;
    private UserInterfaceConfiguration userInterfaceConfiguration;

    public List<String> getOptions() {
        return options;
    }

    /**
     * Option.exportTo adds to the list returned by getOptions, so a list set here has to allow
     * add.
     */
    public void setOptions(List<String> options) {
        this.options = options;
    }

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
    }

    public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
        return clientSSLCertificatesConfiguration;
    }

    public void setClientSSLCertificatesConfiguration(ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration) {
        this.clientSSLCertificatesConfiguration = clientSSLCertificatesConfiguration;
    }

    public AccessControlConfiguration getAccessControlConfiguration() {
        return accessControlConfiguration;
    }

    public void setAccessControlConfiguration(AccessControlConfiguration accessControlConfiguration) {
        this.accessControlConfiguration = accessControlConfiguration;
    }

    public ExternalProxyConfiguration getExternalProxyConfiguration() {
        return externalProxyConfiguration;
    }

    public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
        this.externalProxyConfiguration = externalProxyConfiguration;
    }

    public ThrottlingConfiguration getThrottlingConfiguration() {
        return throttlingConfiguration;
    }

    public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
        this.throttlingConfiguration = throttlingConfiguration;
    }

    public RecordingConfiguration getRecordingConfiguration() {
        return recordingConfiguration;
    }

    public void setRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
        this.recordingConfiguration = recordingConfiguration;
    }

    public FocusConfiguration getFocusConfiguration() {
        return focusConfiguration;
    }

    public void setFocusConfiguration(FocusConfiguration focusConfiguration) {
        this.focusConfiguration = focusConfiguration;
    }

    public ProtobufConfiguration getProtobufConfiguration() {
        return protobufConfiguration;
    }

    public void setProtobufConfiguration(ProtobufConfiguration protobufConfiguration) {
        this.protobufConfiguration = protobufConfiguration;
    }

    public ToolConfiguration getToolConfiguration() {
        return toolConfiguration;
    }

    public void setToolConfiguration(ToolConfiguration toolConfiguration) {
        this.toolConfiguration = toolConfiguration;
    }

    public GistIntegrationConfiguration getGistIntegrationConfiguration() {
        return gistIntegrationConfiguration;
    }

    public void setGistIntegrationConfiguration(GistIntegrationConfiguration gistIntegrationConfiguration) {
        this.gistIntegrationConfiguration = gistIntegrationConfiguration;
    }

    public StartupConfiguration getStartupConfiguration() {
        return startupConfiguration;
    }

    public void setStartupConfiguration(StartupConfiguration startupConfiguration) {
        this.startupConfiguration = startupConfiguration;
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
        this.userInterfaceConfiguration = userInterfaceConfiguration;
    }
}
