/*
 * Settings page for caching parsed protobuf descriptors. It loads the enable flag and the
 * heuristic TTL from the protobuf configuration, and it shows the live descriptor cache's size,
 * hit, miss and 304 counters along with its stored locations. preSave checks the TTL before save
 * writes both values back. The clear button's listener gets the cache, the counter labels and the
 * table model so it can update them after clearing.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.util.ResourceCache;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableRowSorter;

public class ProtobufSettingsPanel$CachingPanel extends SettingsPanel
{
	private final JCheckBox bCacheProtobufDescriptors = new JCheckBox("缓存已解析的 protobuf 描述符");
	private final JTextField fCacheTTL = new JTextField(7);

	public ProtobufSettingsPanel$CachingPanel()
	{
		super("缓存");

		ProtobufConfiguration config = ctx.getConfiguration().getProtobufConfiguration();
		bCacheProtobufDescriptors.setSelected(config.isCacheDescriptors());
		// The configuration keeps the TTL in milliseconds but the field shows seconds; for
		// example, 3600000 is shown as 3600.
		fCacheTTL.setText(String.valueOf(config.getHeuristicTTL() / 1000L));

		JPanel tri = new JPanel(PanelLayout.createLayout(null));

		tri.add(bCacheProtobufDescriptors, "span, left, gaptop u");
		tri.add(new EnableAwareJLabel("缓存 TTL (秒):", fCacheTTL));
		tri.add(fCacheTTL);
		bindEnabledTo(bCacheProtobufDescriptors, fCacheTTL);

		ResourceCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache = AbstractProtocolBuffersViewer.getDescriptorLoader().getCache();
		// Each counter label is read once, at construction, and is tied to the TTL field so it
		// greys out with it. Only the clear listener, which receives these labels, updates them
		// later.
		EnableAwareJLabel cacheSize = new EnableAwareJLabel(cache.getSize() + "", fCacheTTL);
		EnableAwareJLabel cacheHitsLb = new EnableAwareJLabel(cache.getHits() + "", fCacheTTL);
		EnableAwareJLabel cacheMissLb = new EnableAwareJLabel(cache.getMisses() + "", fCacheTTL);
		EnableAwareJLabel cacheNotModifiedLb = new EnableAwareJLabel(cache.getNotModifiedCount() + "", fCacheTTL);

		tri.add(new EnableAwareJLabel("缓存大小:", fCacheTTL));
		tri.add(cacheSize);

		tri.add(new EnableAwareJLabel("匹配数:", fCacheTTL));
		tri.add(cacheHitsLb);

		tri.add(new EnableAwareJLabel("未命中:", fCacheTTL));
		tri.add(cacheMissLb);

		tri.add(new EnableAwareJLabel("304s:", fCacheTTL));
		tri.add(cacheNotModifiedLb);

		ProtobufSettingsPanel$CacheLocationsTableModel model = new ProtobufSettingsPanel$CacheLocationsTableModel(cache);
		JTable table = new JTable(model);
		table.setRowSorter(new TableRowSorter<>(model));
		// Starts the table sorted on the URI column.
		table.getRowSorter().toggleSortOrder(0);
		TableUtils.setupTable(table);
		tri.add(new JScrollPane(table), "span, grow, pushx, height 200px");

		JButton bClear = new JButton("清除缓存");
		// The listener needs the same model and labels that are laid out above, so it can refresh
		// what the user sees after the cache is cleared.
		bClear.addActionListener(new ProtobufSettingsPanel$CachingPanel$1(this, cache, cacheSize, cacheHitsLb, cacheMissLb, cacheNotModifiedLb, model));
		tri.add(bClear, "span, left, wmin button, gaptop r");
		add(tri);
	}

	/**
	 * Sets the target's state now, enabled only when both the panel and the checkbox are enabled.
	 * It then adds a change listener on the checkbox so the state follows later toggles.
	 */
	private void bindEnabledTo(JCheckBox master, Component target)
	{
		target.setEnabled(isEnabled() && master.isSelected());
		master.addChangeListener(new EnableOnCheckListener(ProtobufSettingsPanel$CachingPanel.this, target, master));
	}

	public boolean preSave() throws SettingsException
	{
		// Rejects a negative TTL before save runs, because save parses the same text again and
		// does not check it.
		int cttl = prefToInt("启发式缓存 TTL", fCacheTTL.getText());
		if (cttl < 0)
		{
			throw new SettingsException("启发式缓存 TTL", "请输入非负数.");
		}
		return super.preSave();
	}

	public boolean save()
	{
		ProtobufConfiguration config = ctx.getConfiguration().getProtobufConfiguration();
		// Turns the seconds in the field back into milliseconds; for example, 30 is stored as
		// 30000L.
		config.setHeuristicTTL(prefToIntSafe(fCacheTTL.getText()) * 1000L);
		config.setCacheDescriptors(bCacheProtobufDescriptors.isSelected());
		return true;
	}
}
