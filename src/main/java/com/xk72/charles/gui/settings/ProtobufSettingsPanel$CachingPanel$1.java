package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.xk72.util.DescriptorCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/** Clear Cache: empties the descriptor cache and shows the new counts. */
final class ProtobufSettingsPanel$CachingPanel$1 implements ActionListener {
    private final DescriptorCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache;
    private final JLabel size, hits, stale, notModified;
    private final ProtobufSettingsPanel$CacheLocationsTableModel locations;

    ProtobufSettingsPanel$CachingPanel$1(ProtobufSettingsPanel$CachingPanel panel,
            DescriptorCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache,
            JLabel size, JLabel hits, JLabel stale, JLabel notModified, ProtobufSettingsPanel$CacheLocationsTableModel locations) {
        this.cache = cache;
        this.size = size;
        this.hits = hits;
        this.stale = stale;
        this.notModified = notModified;
        this.locations = locations;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        cache.clear();
        size.setText(String.valueOf(cache.getSize()));
        hits.setText(String.valueOf(cache.getHitCount()));
        stale.setText(String.valueOf(cache.getStaleCount()));
        notModified.setText(String.valueOf(cache.getNotModifiedCount()));
        locations.refresh();
    }
}
