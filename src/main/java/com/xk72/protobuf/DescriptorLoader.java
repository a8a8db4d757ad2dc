package com.xk72.protobuf;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.xk72.util.ResourceCache;

/** Descriptor sets named by URL in a message's content type, fetched once and kept in a cache. */
public class DescriptorLoader {

    private final ResourceCache<FileDescriptorSet, DescriptorValidationException> cache = new ResourceCache<>();

    public ResourceCache<FileDescriptorSet, DescriptorValidationException> getCache() {
        return cache;
    }
}
