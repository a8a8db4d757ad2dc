/*
 * Lets the user pick a Firefox profile directory. It opens a directory-only chooser at the path
 * currently typed in the panel's profile field, and an approved choice replaces that text with the
 * absolute path and asks the panel to refresh its form.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

final class FirefoxProfileBrowseAction implements ActionListener 
{
	private ProxySettingsPanel proxySettingsPanel;
	private ProxySettingsPanel$MozillaFirefoxPanel firefoxPanel;

	FirefoxProfileBrowseAction(ProxySettingsPanel$MozillaFirefoxPanel firefoxPanel, ProxySettingsPanel proxySettingsPanel) 
	{
		this.firefoxPanel = firefoxPanel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		JFileChooser chooser = new JFileChooser(firefoxPanel.profilePath.getText());

		chooser.setDialogTitle("选择Mozilla Firefox配置文件目录或特定的配置文件");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		int resp = chooser.showOpenDialog(firefoxPanel);

		if (resp == JFileChooser.APPROVE_OPTION) 
		{
			firefoxPanel.profilePath.setText(chooser.getSelectedFile().getAbsolutePath());
			firefoxPanel.updateForm();   
		}
	}
}
