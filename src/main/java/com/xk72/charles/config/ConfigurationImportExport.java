/*
 * Builds the ordered list of import/export options on first use and moves settings between the
 * live configuration and an export through them. Section options copy bean properties by
 * reflection, all of them or a named subset, between a live section and the export's matching
 * section; tool options pass one tool's Configuration object between the two ToolConfigurations.
 * exportOptions fills an export, saveExport writes it, readExport loads one, getOptionsIn lists
 * what it holds, and importOptions writes the chosen ones onto the existing configuration objects.
 */
package com.xk72.charles.config;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.repeat.StreamCopier;
import com.xk72.lib.ResourceBundleWrapper;
import com.xk72.util.XMLPersistence;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Export and import of chosen parts of the configuration (options) through an XML file. The order
 * of getOptions is shown to the user: 10 proxy options, 11 tool options, then preferences.
 */
public final class ConfigurationImportExport {
    private static final Logger logger = Logger.getLogger(ConfigurationImportExport.class.getName());
    /**
     * Created lazily by getInstance; the constructor reads the strings resource bundle, so nothing
     * is loaded before the first call.
     */
    private static ConfigurationImportExport instance;

    /**
     * Fixed at construction; its order is the order users see and the order getOptionsIn returns.
     */
    private final ConfigurationImportExport$Option<?>[] options;

    private ConfigurationImportExport() {
        ResourceBundle bundle = new ResourceBundleWrapper(ResourceBundle.getBundle("com.xk72.charles.strings"));
        List<ConfigurationImportExport$Option<?>> list = new ArrayList<ConfigurationImportExport$Option<?>>();
        // The first three options all write into the export's single ProxyConfiguration, each
        // limited to its own property names, so the port settings can be exported without the SSL
        // locations.
        list.add(section("proxy", "代理设置", ProxyConfiguration.class, CharlesConfiguration::getProxyConfiguration,
                ConfigurationImportExport$CharlesExport::getProxyConfiguration, ConfigurationImportExport$CharlesExport::setProxyConfiguration,
                "port", "socksEnabled", "socksPort"));
        // Bean property names follow Introspector rules: getSSLLocations gives SSLLocations,
        // because a name whose first two letters are capitals is not decapitalized.
        list.add(section("ssl", "SSL 代理", ProxyConfiguration.class, CharlesConfiguration::getProxyConfiguration,
                ConfigurationImportExport$CharlesExport::getProxyConfiguration, ConfigurationImportExport$CharlesExport::setProxyConfiguration,
                "decryptSSL", "SSLLocations"));
        list.add(section("rootCertificate", "SSL 根证书", ProxyConfiguration.class, CharlesConfiguration::getProxyConfiguration,
                ConfigurationImportExport$CharlesExport::getProxyConfiguration, ConfigurationImportExport$CharlesExport::setProxyConfiguration,
                "SSLRootCertificate"));
        list.add(section("clientCertificates", "客户端 SSL 证书", ClientSSLCertificatesConfiguration.class, CharlesConfiguration::getClientSSLCertificatesConfiguration,
                ConfigurationImportExport$CharlesExport::getClientSSLCertificatesConfiguration, ConfigurationImportExport$CharlesExport::setClientSSLCertificatesConfiguration));
        list.add(section("accessControl", "访问控制", AccessControlConfiguration.class, CharlesConfiguration::getAccessControlConfiguration,
                ConfigurationImportExport$CharlesExport::getAccessControlConfiguration, ConfigurationImportExport$CharlesExport::setAccessControlConfiguration));
        list.add(section("externalProxy", "外部代理", ExternalProxyConfiguration.class, CharlesConfiguration::getExternalProxyConfiguration,
                ConfigurationImportExport$CharlesExport::getExternalProxyConfiguration, ConfigurationImportExport$CharlesExport::setExternalProxyConfiguration));
        list.add(section("throttling", "限流", ThrottlingConfiguration.class, CharlesConfiguration::getThrottlingConfiguration,
                ConfigurationImportExport$CharlesExport::getThrottlingConfiguration, ConfigurationImportExport$CharlesExport::setThrottlingConfiguration));
        list.add(section("recording", "记录", RecordingConfiguration.class, CharlesConfiguration::getRecordingConfiguration,
                ConfigurationImportExport$CharlesExport::getRecordingConfiguration, ConfigurationImportExport$CharlesExport::setRecordingConfiguration));
        list.add(section("focus", "焦点主机", FocusConfiguration.class, CharlesConfiguration::getFocusConfiguration,
                ConfigurationImportExport$CharlesExport::getFocusConfiguration, ConfigurationImportExport$CharlesExport::setFocusConfiguration));
        list.add(section("protobuf", "Protocol Buffers", ProtobufConfiguration.class, CharlesConfiguration::getProtobufConfiguration,
                ConfigurationImportExport$CharlesExport::getProtobufConfiguration, ConfigurationImportExport$CharlesExport::setProtobufConfiguration));
        // Each tool key is looked up as tools.<key>.name; the text found becomes the option name,
        // the display name and the key into ToolConfiguration, and an empty text falls back to the
        // key itself, such as Rewrite.
        for (String tool : new String[] {"Breakpoints", "Map", "MapLocal", "Rewrite", "Blacklist", "Whitelist", "Mirror", "ClientProcess", "ReverseProxies", "Validate"}) {
            String name = bundle.getString("tools." + tool + ".name");
            list.add(tool(name.isEmpty() ? tool : name));
        }
        list.add(section("gist", "发布 Gist", GistIntegrationConfiguration.class, CharlesConfiguration::getGistIntegrationConfiguration,
                ConfigurationImportExport$CharlesExport::getGistIntegrationConfiguration, ConfigurationImportExport$CharlesExport::setGistIntegrationConfiguration));
        // Only three startup properties are exported, and import copies only those, so the rest of
        // the live StartupConfiguration is left as it was.
        list.add(section("startup", "启动", StartupConfiguration.class, CharlesConfiguration::getStartupConfiguration,
                ConfigurationImportExport$CharlesExport::getStartupConfiguration, ConfigurationImportExport$CharlesExport::setStartupConfiguration,
                "newSession", "throttling", "checkUpdates"));
        list.add(section("userInterface", "用户界面", UserInterfaceConfiguration.class, CharlesConfiguration::getUserInterfaceConfiguration,
                ConfigurationImportExport$CharlesExport::getUserInterfaceConfiguration, ConfigurationImportExport$CharlesExport::setUserInterfaceConfiguration));
        options = list.toArray(new ConfigurationImportExport$Option<?>[0]);
    }

    /**
     * Synchronized so that two first calls on different threads cannot build two instances.
     */
    public static synchronized ConfigurationImportExport getInstance() {
        if (instance == null)
            instance = new ConfigurationImportExport();
        return instance;
    }

    public ConfigurationImportExport$Option<?>[] getOptions() {
        // A copy of the array, so callers cannot reorder or replace entries; the Option objects
        // themselves are shared.
        return options.clone();
    }

    /** The options that an export holds. */
    public List<ConfigurationImportExport$Option<?>> getOptionsIn(ConfigurationImportExport$CharlesExport export) {
        List<ConfigurationImportExport$Option<?>> in = new ArrayList<ConfigurationImportExport$Option<?>>();
        for (ConfigurationImportExport$Option<?> option : options)
            if (option.isIn(export))
                in.add(option);
        return in;
    }

    public static void exportOptions(CharlesConfiguration configuration, ConfigurationImportExport$CharlesExport export, List<? extends ConfigurationImportExport$Option<?>> options) {
        // Options sharing a section each fill their own properties of the same object, so the
        // order of the list makes no difference to the result.
        for (ConfigurationImportExport$Option<?> option : options)
            option.exportTo(configuration, export);
    }

    /** Copies the chosen options that the export holds into the configuration, in place. */
    public static void importOptions(ConfigurationImportExport$CharlesExport export, CharlesConfiguration configuration, List<? extends ConfigurationImportExport$Option<?>> options) {
        // Options the export lacks are skipped silently, so importing a partial file leaves those
        // sections unchanged.
        for (ConfigurationImportExport$Option<?> option : options)
            if (option.isIn(export))
                option.importFrom(export, configuration);
    }

    /** Reads an export file; a file that is not an export throws IllegalArgumentException. */
    public ConfigurationImportExport$CharlesExport readExport(File file) throws FileNotFoundException {
        // Whatever XMLPersistence returns is checked before the cast, so a readable file of
        // another type fails here rather than later.
        Object o = XMLPersistence.read(file);
        if (!(o instanceof ConfigurationImportExport$CharlesExport))
            throw new IllegalArgumentException("不是Charles设置文件: " + file);
        return (ConfigurationImportExport$CharlesExport) o;
    }

    /** Writes the export; a failure is reported through the context and gives false. */
    public static boolean saveExport(ConfigurationImportExport$CharlesExport export, File file) {
        try {
            // The XML writer runs as a callback inside StreamCopier.writeFile; only IOException is
            // caught and turned into false.
            StreamCopier.writeFile(file, out -> XMLPersistence.write(out, export));
            return true;
        } catch (IOException e) {
            logger.log(Level.WARNING, "无法导出设置: " + e, e);
            CharlesContext.getInstance().error("导出设置", "无法写入 " + file + ": " + e.getMessage());
            return false;
        }
    }

    /** An option over a whole section, or over the named properties of it. */
    private static <T> ConfigurationImportExport$Option<T> section(String name, String displayName, Class<T> type,
                                                                   Function<CharlesConfiguration, T> fromConfig,
                                                                   Function<ConfigurationImportExport$CharlesExport, T> fromExport,
                                                                   BiConsumer<ConfigurationImportExport$CharlesExport, T> toExport, String... properties) {
        // Export step: reuse the export's section if an earlier option created it, otherwise build
        // one through the type's no-argument constructor and attach it to the export, then copy
        // the chosen properties onto it.
        return new ConfigurationImportExport$Option<T>(name, displayName, (c, e) -> {
            T target = fromExport.apply(e);
            if (target == null) {
                try {
                    // Needs an accessible no-argument constructor; otherwise the
                    // ReflectiveOperationException becomes an IllegalStateException that ends the
                    // whole exportOptions loop.
                    target = type.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
                toExport.accept(e, target);
            }
            // Import runs the other way, onto the live section object itself, so code holding that
            // object keeps it, and setters such as ExternalProxyConfiguration.setEnabled fire
            // their change events.
            copyProperties(fromConfig.apply(c), target, properties);
        }, (e, c) -> copyProperties(fromExport.apply(e), fromConfig.apply(c), properties), e -> fromExport.apply(e) != null);
    }

    /** An option over one tool's configuration, by tool name. */
    private static ConfigurationImportExport$Option<Configuration> tool(String toolName) {
        // The tool name doubles as option name and display name; the live Configuration object is
        // handed to the export's ToolConfiguration as is, and import hands the export's object
        // back the same way.
        return new ConfigurationImportExport$Option<Configuration>(toolName, toolName, (c, e) -> {
            if (e.getToolConfiguration() == null)
                e.setToolConfiguration(new ToolConfiguration());
            Configuration tc = c.getToolConfiguration().getConfiguration(toolName);
            // A tool with no configuration puts nothing in the export, yet exportTo still lists
            // its name; present then returns false, so getOptionsIn and importOptions skip it.
            if (tc != null)
                e.getToolConfiguration().setConfiguration(toolName, tc);
        }, (e, c) -> c.getToolConfiguration().setConfiguration(toolName, e.getToolConfiguration().getConfiguration(toolName)),
                e -> e.getToolConfiguration() != null && e.getToolConfiguration().getConfiguration(toolName) != null);
    }

    /** Copies readable and writable bean properties, all of them or only those named, through the setters. */
    private static void copyProperties(Object from, Object to, String[] names) {
        try {
            // Properties come from the source's runtime class, stopping at Object so getClass is
            // left out; methods with parameters, such as getConfiguration(String), are not bean
            // properties and are not copied.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(from.getClass(), Object.class).getPropertyDescriptors()) {
                // Properties without both accessors are skipped, so derived getters such as
                // getEnterpriseURI are never written.
                if (pd.getReadMethod() == null || pd.getWriteMethod() == null)
                    continue;
                // An empty names array means every property; otherwise only listed names pass,
                // matched case-sensitively.
                if (names.length > 0 && !Arrays.asList(names).contains(pd.getName()))
                    continue;
                // The getter's value goes straight to the target's setter, so collections and
                // nested objects end up shared between source and target unless that setter copies
                // them.
                pd.getWriteMethod().invoke(to, pd.getReadMethod().invoke(from));
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            // Any introspection or invocation failure, including an exception thrown inside a
            // setter, aborts the whole copy as IllegalStateException.
            throw new IllegalStateException("无法复制设置: " + e, e);
        }
    }
}
