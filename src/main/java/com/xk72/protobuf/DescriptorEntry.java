package com.xk72.protobuf;

import com.google.protobuf.Descriptors.FileDescriptor;

/** One descriptor file of the registry, with the .proto files it defines. */
public class DescriptorEntry {

    public final String name;
    public final FileDescriptor[] files;
    final boolean builtIn;

    DescriptorEntry(String name, FileDescriptor[] files, boolean builtIn) {
        this.name = name;
        this.files = files;
        this.builtIn = builtIn;
    }
}
