/*
 * Opens a help dialog for whichever settings panel is currently shown, titled with that panel's
 * title and filled with its help text.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.HelpJDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsHelpAction implements ActionListener 
{
	private SettingsDialog dialog;

	SettingsHelpAction(SettingsDialog settingsDialog) 
	{
		this.dialog = settingsDialog;            
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		SettingsPanel currentPanel = dialog.getCurrentPanel();

		String currentPanelHelp = currentPanel.getHelp();

		// A null or empty help string gets a fixed placeholder message so the dialog never opens
		// blank.
		if (currentPanelHelp == null || currentPanelHelp.length() == 0) 
		{
			currentPanelHelp = "没有可用的帮助.";            
		}

		HelpJDialog helpDialog = new HelpJDialog(dialog, currentPanel.getTitle() + " 帮助");

		helpDialog.setBody(currentPanelHelp);

		helpDialog.setVisible(true);
	}
}
