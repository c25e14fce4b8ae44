/*
 * Builds the caching settings page for protobuf descriptors: a checkbox that turns descriptor
 * caching on, a TTL field in seconds, counters and a location table read from the shared
 * descriptor cache, and a button that clears it. The configuration keeps the TTL in milliseconds,
 * so the field shows the stored value divided by 1000 and save multiplies it back. preSave rejects
 * a negative TTL before save writes the checkbox and the TTL to the protobuf configuration.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.util.DescriptorCache;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableRowSorter;

public class ProtobufSettingsPanel$CachingPanel extends SettingsPanel {
    private final JCheckBox bCacheProtobufDescriptors = new JCheckBox("缓存解析原型描述符");
    private final JTextField fCacheTTL = new JTextField(7);

    public ProtobufSettingsPanel$CachingPanel() {
        super("缓存");

        ProtobufConfiguration config = ctx.getConfiguration().getProtobufConfiguration();

        bCacheProtobufDescriptors.setSelected(config.isCacheDescriptors());
        // Integer division truncates: a stored TTL of 90500 ms shows as 90 and is saved back as
        // 90000 ms.
        fCacheTTL.setText(String.valueOf(config.getHeuristicTTL() / 1000L));

        JPanel panel = new JPanel(FormUtils.createPanelLayout());

        panel.add(bCacheProtobufDescriptors, "span, left, gaptop u");
        panel.add(new EnableAwareJLabel("缓存TTL(秒):", fCacheTTL));
        panel.add(fCacheTTL);
        bindEnabledToBox(bCacheProtobufDescriptors, fCacheTTL);

        DescriptorCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache = AbstractProtocolBuffersViewer.getDescriptorSource().getDescriptorCache();

        // The counter labels are filled once from the cache here and follow the TTL field's
        // enabled state; after construction only the Clear Cache listener rewrites their text.
        EnableAwareJLabel currentCacheSize = new EnableAwareJLabel(cache.getSize() + "", fCacheTTL);
        EnableAwareJLabel currentCacheHits = new EnableAwareJLabel(cache.getHitCount() + "", fCacheTTL);
        EnableAwareJLabel currentCacheStale = new EnableAwareJLabel(cache.getStaleCount() + "", fCacheTTL);
        EnableAwareJLabel currentCacheNotModified = new EnableAwareJLabel(cache.getNotModifiedCount() + "", fCacheTTL);

        panel.add(new EnableAwareJLabel("缓存大小:", fCacheTTL));
        panel.add(currentCacheSize);

        panel.add(new EnableAwareJLabel("命中:", fCacheTTL));
        panel.add(currentCacheHits);

        panel.add(new EnableAwareJLabel("失效:", fCacheTTL));
        panel.add(currentCacheStale);

        panel.add(new EnableAwareJLabel("304s:", fCacheTTL));
        panel.add(currentCacheNotModified);

        ProtobufSettingsPanel$CacheLocationsTableModel tm = new ProtobufSettingsPanel$CacheLocationsTableModel(cache);

        JTable table = new JTable(tm);
        // The sorter must be installed before toggleSortOrder is called on it, so these two lines
        // keep their order; the first toggle on column 0 sorts the locations ascending.
        table.setRowSorter(new TableRowSorter<ProtobufSettingsPanel$CacheLocationsTableModel>(tm));
        table.getRowSorter().toggleSortOrder(0);

        TableUtils.configureTable(table);

        panel.add(new JScrollPane(table), "span, grow, pushx, height 200px");

        JButton bClearCache = new JButton("清除缓存");

        // The listener holds the cache, the four counter labels and the table model, so one click
        // refreshes all of them together.
        bClearCache.addActionListener(new ClearCacheListener(this, cache,
                currentCacheSize, currentCacheHits, currentCacheStale, currentCacheNotModified, tm));

        panel.add(bClearCache, "span, left, wmin button, gaptop r");

        add(panel);
    }

    private void bindEnabledToBox(JCheckBox box, Component component) {
        // Sets the starting enabled state from both the panel and the box, then registers
        // CheckBoxEnableListener on the box's change events to handle later toggles.
        component.setEnabled(isEnabled() && box.isSelected());
        box.addChangeListener(new CheckBoxEnableListener(this, component, box));
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Parsing is left to prefToInt, which gets the field label; a parsed negative number is
        // rejected here because save, which goes through prefToIntSafe, does not check the sign.
        int defaultTTL = prefToInt("启发式缓存TTL", fCacheTTL.getText());
        if (defaultTTL < 0) {
           throw new SettingsException("启发式缓存TTL", "请输入一个非负数.");
        }

        return super.preSave();
    }

    @Override
    public boolean save() {
        ProtobufConfiguration config = ctx.getConfiguration().getProtobufConfiguration();

        // Seconds from the field become milliseconds: an entry of 30 is stored as 30000.
        config.setHeuristicTTL(prefToIntSafe(fCacheTTL.getText()) * 1000L);
        config.setCacheDescriptors(bCacheProtobufDescriptors.isSelected());

        return true;
    }

    /** Clear Cache: empties the descriptor cache and shows the new counts. */
    private static final class ClearCacheListener implements ActionListener {
        private final DescriptorCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache;
        private final JLabel size, hits, stale, notModified;
        private final ProtobufSettingsPanel$CacheLocationsTableModel locations;

        ClearCacheListener(ProtobufSettingsPanel$CachingPanel panel,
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
            // Clearing comes first so that the labels read the emptied cache's counts and the
            // table model re-reads the new location list.
            cache.clear();
            size.setText(String.valueOf(cache.getSize()));
            hits.setText(String.valueOf(cache.getHitCount()));
            stale.setText(String.valueOf(cache.getStaleCount()));
            notModified.setText(String.valueOf(cache.getNotModifiedCount()));
            locations.refresh();
        }
    }
}
