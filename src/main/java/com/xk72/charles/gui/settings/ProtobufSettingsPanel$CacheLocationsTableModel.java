/*
 * Shows, as a one-column table, the URIs that the protobuf descriptor cache currently holds. The
 * model keeps a snapshot of the cache's location list. The snapshot changes only when refresh is
 * called, so the table does not follow the cache on its own.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.xk72.util.ResourceCache;

import java.net.URI;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class ProtobufSettingsPanel$CacheLocationsTableModel extends AbstractTableModel
{
	private final ResourceCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache;
	private List<URI> cached;

	ProtobufSettingsPanel$CacheLocationsTableModel(ResourceCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache)
	{
		this.cache = cache;
		refresh();
	}

	/**
	 * Replaces the snapshot with the cache's current locations and tells listeners that every row
	 * may have changed, so row count and contents are read again.
	 */
	public void refresh()
	{
		cached = cache.getLocations();
		fireTableDataChanged();
	}

	/**
	 * An out-of-range row makes the list lookup throw, and that is caught here, so the cell shows
	 * null rather than failing the repaint.
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			URI uri = cached.get(rowIndex);
			switch (columnIndex)
			{
				case 0:
					return uri.toString();
				default:
					return null;
			}
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	public int getRowCount()
	{
		return cached.size();
	}

	public int getColumnCount()
	{
		return 1;
	}

	public Class<?> getColumnClass(int columnIndex)
	{
		return String.class;
	}

	public String getColumnName(int columnIndex)
	{
		return "当前缓存的资源";
	}
}
