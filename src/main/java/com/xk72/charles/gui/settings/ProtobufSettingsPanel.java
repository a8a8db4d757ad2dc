package com.xk72.charles.gui.settings;

/** Protocol Buffers settings: the descriptor registry and the descriptor cache, as tabs. */
public class ProtobufSettingsPanel extends TabbedSettingsPanel {

    public ProtobufSettingsPanel() {
        super("Protocol Buffers 设置", new ProtobufSettingsPanel$RegistryPanel(), new ProtobufSettingsPanel$CachingPanel());
    }
}
