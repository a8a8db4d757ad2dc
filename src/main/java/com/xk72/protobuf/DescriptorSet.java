package com.xk72.protobuf;

import com.google.protobuf.Descriptors.FileDescriptor;

/** The registry's entries at one moment; the registry replaces it on every change. */
public class DescriptorSet {

    private final DescriptorEntry[] entries;

    DescriptorSet(DescriptorEntry[] entries) {
        this.entries = entries;
    }

    public DescriptorEntry[] getEntries() {
        return entries.clone();
    }

    /** The .proto file of that name defined by any entry, or null. */
    FileDescriptor findFile(String protoName) {
        for (DescriptorEntry e : entries)
            for (FileDescriptor f : e.files)
                if (f.getName().equals(protoName)) return f;
        return null;
    }
}
