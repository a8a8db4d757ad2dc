/*
 * Writes the configuration given at construction to a stream as XML through XMLPersistence, so it
 * can be handed to code that takes an OutputWriter.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.repeat.OutputWriter;
import com.xk72.util.XMLPersistence;

import java.io.OutputStream;

/**
 * Writes the whole configuration as XML.
 */
final class ConfigurationWriter implements OutputWriter {
    private final CharlesConfiguration configuration;

    ConfigurationWriter(CharlesConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void write(OutputStream out) {
        XMLPersistence.write(out, configuration);
    }
}
