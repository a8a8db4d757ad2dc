package com.xk72.charles.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationImportExportTest {
    @TempDir
    File dir;

    @Test
    void onlyTheChosenOptionsTravelThroughTheFile() throws Exception {
        ConfigurationImportExport ie = ConfigurationImportExport.getInstance();
        CharlesConfiguration source = new CharlesConfiguration();
        source.init();
        source.getProxyConfiguration().setPort(9123);
        source.getProxyConfiguration().setDecryptSSL(true);
        source.getExternalProxyConfiguration().setEnabled(true);
        source.getExternalProxyConfiguration().getConfiguration("http").setHost("upstream.test");
        source.getUserInterfaceConfiguration().setAlwaysOnTop(true);

        List<ConfigurationImportExport$Option<?>> chosen = new ArrayList<>();
        for (ConfigurationImportExport$Option<?> o : ie.getOptions())
            if (o.getDisplayName().equals("SSL 代理") || o.getDisplayName().equals("外部代理"))
                chosen.add(o);
        ConfigurationImportExport$CharlesExport export = new ConfigurationImportExport$CharlesExport();
        ConfigurationImportExport.exportOptions(source, export, chosen);
        File file = new File(dir, "settings.xml");
        assertTrue(ConfigurationImportExport.saveExport(export, file));

        ConfigurationImportExport$CharlesExport read = ie.readExport(file);
        assertEquals(chosen, ie.getOptionsIn(read));
        CharlesConfiguration target = new CharlesConfiguration();
        target.init();
        ConfigurationImportExport.importOptions(read, target, ie.getOptionsIn(read));

        assertTrue(target.getProxyConfiguration().isDecryptSSL());
        assertEquals(8888, target.getProxyConfiguration().getPort(), "proxy port belongs to another option");
        assertTrue(target.getExternalProxyConfiguration().isEnabled());
        assertEquals("upstream.test", target.getExternalProxyConfiguration().getConfiguration("http").getHost());
        assertFalse(target.getUserInterfaceConfiguration().isAlwaysOnTop());
    }
}
