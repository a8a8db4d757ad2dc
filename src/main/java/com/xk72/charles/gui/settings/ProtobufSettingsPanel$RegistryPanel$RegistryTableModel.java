/*
 * Table model and add/remove handler for the protobuf descriptor registry, one row per entry name.
 * Adding opens a file chooser and feeds the chosen file straight into the shared registry.
 * Removing also acts on the registry at once. After either change, the cached entry array is
 * reloaded and row events are fired. Direct row get, set and move operations are not supported and
 * throw.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.protobuf.DescriptorEntry;
import com.xk72.protobuf.DescriptorRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.table.AbstractTableModel;

class ProtobufSettingsPanel$RegistryPanel$RegistryTableModel extends AbstractTableModel implements EditableRowModel<File>
{
	private DescriptorRegistry registry = AbstractProtocolBuffersViewer.getRegistry();
	private DescriptorEntry[] descriptors;
	final ProtobufSettingsPanel$RegistryPanel panel;

	public ProtobufSettingsPanel$RegistryPanel$RegistryTableModel(ProtobufSettingsPanel$RegistryPanel panel)
	{
		this.panel = panel;
		refreshDescriptors();
	}

	/**
	 * Fires events that match how the length changed. For example, going from 5 entries to 3
	 * updates rows 0 to 2 and deletes rows 3 to 4, while going from 3 to 5 updates rows 0 to 2 and
	 * inserts rows 3 to 4.
	 */
	private void refreshDescriptors()
	{
		int oldLength = descriptors == null ? 0 : descriptors.length;
		descriptors = registry.getDescriptorSet().getEntries();
		int newLength = descriptors.length;
		if (newLength < oldLength)
		{
			fireTableRowsUpdated(0, newLength - 1);
			fireTableRowsDeleted(newLength, oldLength - 1);
		}
		else if (newLength > oldLength)
		{
			fireTableRowsUpdated(0, oldLength - 1);
			fireTableRowsInserted(oldLength, newLength - 1);
		}
		else
		{
			fireTableRowsUpdated(0, oldLength - 1);
		}
	}

	@Override
	public int getColumnCount()
	{
		return 1;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return String.class;
	}

	@Override
	public String getColumnName(int column)
	{
		switch (column)
		{
			case 0:
				return "描述符";
		}
		return null;
	}

	public int getRowCount()
	{
		return descriptors.length;
	}

	public Object getValueAt(int row, int column)
	{
		DescriptorEntry d = descriptors[row];
		switch (column)
		{
			case 0:
				return d.name;
		}
		return null;
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	public File newRow()
	{
		JFileChooser fc = FileChoosers.createFileChooser();
		fc.setAcceptAllFileFilterUsed(true);
		ExtensionFileFilter filter = new ExtensionFileFilter("desc");
		fc.addChoosableFileFilter(filter);
		fc.setFileFilter(filter);
		int rc = fc.showOpenDialog(panel);
		if (rc == JFileChooser.APPROVE_OPTION) return fc.getSelectedFile();
		return null;
	}

	/**
	 * Registers the file under its plain file name. The method then finds the new row by matching
	 * that name, so the caller can select it. It returns -1 for a null file, a failed load or a
	 * name that is not found, and a failure also shows an error dialog.
	 */
	public int addRow(File row)
	{
		if (row == null) return -1;

		try (InputStream is = new FileInputStream(row))
		{
			registry.addDescriptor(row.getName(), is);
			refreshDescriptors();
			for (int i = 0; i < descriptors.length; i++)
			{
				if (row.getName().equals(descriptors[i].name))
				{
					return i;
				}
			}
		}
		catch (Exception e)
		{
			panel.ctx.error("错误", "添加描述符时出错 " + row.getName() + ".  此错误的最可能原因是上载的文件不是有效的描述符, 或者缺少必需的依赖项.  您可以先上载任何必需的描述符, 然后重试.", e);
		}

		return -1;
	}

	/**
	 * Only rows past index 1 report as removable, so the first two entries always stay.
	 */
	public boolean isRemovable(int row)
	{
		if (row > 1) return true;
		return false;
	}

	/**
	 * The entry array is not reloaded until after the loop, so every index in rows still points at
	 * the entry the user selected. If one removal fails, an error is shown and the loop goes on
	 * with the rest.
	 */
	public void removeRows(int[] selectedRows, int[] rows)
	{
		for (int row : rows)
		{
			DescriptorEntry descriptor = descriptors[row];
			try
			{
				registry.removeDescriptor(descriptor);
			}
			catch (Exception e)
			{
				panel.ctx.error("错误", "删除描述符时出错 " + descriptor.name + ".  此错误的最可能原因是您试图删除的描述符包含一个剩余描述符所需的定义.", e);
			}
		}
		refreshDescriptors();
	}

	public File getRowAt(int row)
	{
		throw new UnsupportedOperationException();
	}

	public void setRowAt(int i, File row)
	{
		throw new UnsupportedOperationException();
	}

	public int[] moveRows(int[] rows, int to)
	{
		throw new UnsupportedOperationException();
	}

	public List<File> getRows()
	{
		throw new UnsupportedOperationException();
	}

	public void setRows(List<File> rows)
	{
		throw new UnsupportedOperationException();
	}
}
