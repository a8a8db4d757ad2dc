package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.ConfigurationManager;
import com.xk72.protobuf.DescriptorLoader;
import com.xk72.protobuf.DescriptorRegistry;

import java.io.File;

/** Shared state of the protobuf viewers: the descriptor registry and the descriptor loader. */
public abstract class AbstractProtocolBuffersViewer {

    private static DescriptorRegistry registry;
    private static final DescriptorLoader descriptorLoader = new DescriptorLoader();

    /** The registry, whose added descriptors live in the data folder's "protobuf" folder. */
    public static synchronized DescriptorRegistry getRegistry() {
        if (registry == null) registry = new DescriptorRegistry(new File(ConfigurationManager.getDataDir(), "protobuf"));
        return registry;
    }

    public static DescriptorLoader getDescriptorLoader() {
        return descriptorLoader;
    }
}
