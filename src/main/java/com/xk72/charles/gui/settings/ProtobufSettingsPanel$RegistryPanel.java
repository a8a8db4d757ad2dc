/*
 * Settings page that puts the descriptor registry table into an editable table panel with a help
 * text and a blurb. Rows are added and removed through the table model, which applies each change
 * to the registry straight away.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableTablePanel;

import javax.swing.table.TableRowSorter;

public class ProtobufSettingsPanel$RegistryPanel extends SettingsPanel
{
	public ProtobufSettingsPanel$RegistryPanel()
	{
		super("注册表");

		setHelp(ctx.getBundle().getString("settings.protobuf.help"));

		ProtobufSettingsPanel$RegistryPanel$RegistryTableModel tableModel = new ProtobufSettingsPanel$RegistryPanel$RegistryTableModel(ProtobufSettingsPanel$RegistryPanel.this);
		EditableTablePanel panel = new EditableTablePanel<>(tableModel, new RegistryRowHandler(ProtobufSettingsPanel$RegistryPanel.this),
				new TableRowSorter<>(tableModel));

		panel.setBlurb(ctx.getBundle().getString("settings.protobuf.blurb"));
		// With no row editor set, rows cannot be edited in place.
		panel.setRowEditor(null);
		panel.addTo(ProtobufSettingsPanel$RegistryPanel.this);
	}

	/**
	 * Nothing is left to write here, because adds and removes already reached the registry when
	 * they happened.
	 */
	public boolean save()
	{
		return true;
	}
}
