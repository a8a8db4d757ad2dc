/*
 * Imports a PKCS#12 file chosen by the user as the SSL root certificate. The file is copied into
 * the application's file store, and the key ID it returns is paired with the file name in a
 * certificate configuration. That configuration is registered with the SSL manager's certificate
 * store before the settings panel is told to use it.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.store.FileStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

final class ImportCertificateAction implements ActionListener 
{
	private ServerSSLCertificateSettingsPanel certificatePanel;

	ImportCertificateAction(ServerSSLCertificateSettingsPanel certificatePanel) 
	{
		this.certificatePanel = certificatePanel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		JFileChooser chooser = FileChoosers.createFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("选择一个 PKCS#12 证书文件");
		chooser.setFileFilter(new ExtensionFileFilter(new String[] { "p12", "pkcs12" }, "PKCS#12 密钥文件"));        

		if (chooser.showOpenDialog(certificatePanel) == JFileChooser.APPROVE_OPTION) 
		{
			try 
			{
				File keyFile = chooser.getSelectedFile();

				FileStore fileStore = CharlesContext.getInstance().getFileStore();

				String keyID = fileStore.storeFile(keyFile);

				CertificateConfiguration rootCertificateConfiguration = new CertificateConfiguration(keyFile.getName(), keyID);

				// A null result means the store did not accept the certificate, so the copy stored
				// above is deleted by its key ID rather than left behind; only a non-null result
				// updates the panel.
				if (certificatePanel.ctx.getSSLManager().getCertificateStore().addRootCertificate(rootCertificateConfiguration, "Charles SSL代理的SSL根证书") != null)
				{
					certificatePanel.setRootCertificate(rootCertificateConfiguration);
				}
				else
				{
					fileStore.deleteFile(keyID);
				}
			} 
			catch (IOException ioe) 
			{
				CharlesContext.getInstance().error("证书错误", "未能存储证书.", ioe);
			}
		}
	}
}
