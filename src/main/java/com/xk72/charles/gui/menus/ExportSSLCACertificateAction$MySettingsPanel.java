/*
 * Settings panel shown by ExportSSLCACertificateAction, holding a wrapped explanatory label and a
 * password field that the action reads directly after the dialog closes.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.JPasswordField;

final class ExportSSLCACertificateAction$MySettingsPanel extends SettingsPanel
{
	final JPasswordField passwordField;
	final ExportSSLCACertificateAction action;

	ExportSSLCACertificateAction$MySettingsPanel(ExportSSLCACertificateAction action)
	{
		super("导出证书和密钥");
		this.action = action;
		add(PanelLayout.createWrappedLabel("将 Charles 根证书和私钥导出到其他 Charles 安装中, " +
				"所以你可以共享根证书.请输入密码以保护导出的证书和密钥."), "width 500lp!");
		passwordField = new JPasswordField();
		add(passwordField);
	}

	@Override
	public final boolean save()
	{
		// There is nothing to persist, so save always reports success.
		return true;
	}
}
