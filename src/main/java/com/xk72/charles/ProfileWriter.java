package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.repeat.OutputWriter;
import com.xk72.util.XMLPersistence;

import java.io.OutputStream;

/**
 * Writes a profile: the configuration's export without startup, interface and Gist settings.
 */
final class ProfileWriter implements OutputWriter {
    private final CharlesConfiguration configuration;

    ProfileWriter(CharlesConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void write(OutputStream out) {
        XMLPersistence.write(out, ConfigurationManager.createExport(configuration));
    }
}
