/*
 * Binds a name to three callbacks built by ConfigurationImportExport: exporter copies from the
 * live configuration into an export, importer copies back, and present tests whether the export
 * carries data for this option. All fields are final and the instances are reused across calls.
 */
package com.xk72.charles.config;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * One choosable part of the configuration for import and export, holding a T (a section or a tool
 * configuration).
 */
public class ConfigurationImportExport$Option<T> {
    private final String name;
    private final String displayName;
    private final BiConsumer<CharlesConfiguration, ConfigurationImportExport$CharlesExport> exporter;
    private final BiConsumer<ConfigurationImportExport$CharlesExport, CharlesConfiguration> importer;
    private final Predicate<ConfigurationImportExport$CharlesExport> present;

    ConfigurationImportExport$Option(String name, String displayName,
                                     BiConsumer<CharlesConfiguration, ConfigurationImportExport$CharlesExport> exporter,
                                     BiConsumer<ConfigurationImportExport$CharlesExport, CharlesConfiguration> importer,
                                     Predicate<ConfigurationImportExport$CharlesExport> present) {
        this.name = name;
        this.displayName = displayName;
        this.exporter = exporter;
        this.importer = importer;
        this.present = present;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    void exportTo(CharlesConfiguration configuration, ConfigurationImportExport$CharlesExport export) {
        exporter.accept(configuration, export);
        // Recorded after the exporter runs, and only once, so exporting the same option twice
        // leaves a single entry.
        if (!export.getOptions().contains(name))
            export.getOptions().add(name);
    }

    void importFrom(ConfigurationImportExport$CharlesExport export, CharlesConfiguration configuration) {
        importer.accept(export, configuration);
    }

    boolean isIn(ConfigurationImportExport$CharlesExport export) {
        // Both tests are needed: several options share one section, and a tool option records its
        // name even when the tool had no configuration to export.
        return export.getOptions().contains(name) && present.test(export);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
