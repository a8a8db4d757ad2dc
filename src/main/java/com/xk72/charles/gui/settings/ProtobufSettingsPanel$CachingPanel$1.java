/*
 * Clear button of the descriptor cache page: empties the cache, reads its size, hit, miss and
 * not-modified counters back into the four labels, and refreshes the locations table.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.xk72.util.ResourceCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/** Clears the descriptor cache and shows the emptied counts and list. */
final class ProtobufSettingsPanel$CachingPanel$1 implements ActionListener {

    private final ResourceCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache;
    private final JLabel size, hits, misses, notModified;
    private final ProtobufSettingsPanel$CacheLocationsTableModel model;

    ProtobufSettingsPanel$CachingPanel$1(ProtobufSettingsPanel$CachingPanel panel,
            ResourceCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache,
            JLabel size, JLabel hits, JLabel misses, JLabel notModified, ProtobufSettingsPanel$CacheLocationsTableModel model) {
        this.cache = cache;
        this.size = size;
        this.hits = hits;
        this.misses = misses;
        this.notModified = notModified;
        this.model = model;
    }

    public void actionPerformed(ActionEvent e) {
        cache.clear();
        // The counters are read back from the cache after clear rather than set to 0, so the
        // labels show whatever values clear leaves.
        size.setText(String.valueOf(cache.getSize()));
        hits.setText(String.valueOf(cache.getHits()));
        misses.setText(String.valueOf(cache.getMisses()));
        notModified.setText(String.valueOf(cache.getNotModifiedCount()));
        // The table is refreshed last, so its rows reflect the emptied cache.
        model.refresh();
    }
}
