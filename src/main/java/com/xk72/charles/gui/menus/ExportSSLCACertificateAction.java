/*
 * Exports the root certificate and private key as a PKCS#12 file in steps: a modal dialog asks for
 * a password, an empty password is rejected with an error, then a save chooser limited to .p12
 * files opens with a Pkcs12SaveCallback holding the password. savePKCS12 writes the file through
 * the SSL manager and reports every failure as an IOException.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import org.bouncycastle.operator.OperatorCreationException;

public class ExportSSLCACertificateAction extends AbstractAction
{
	public ExportSSLCACertificateAction()
	{
		super("导出 Charles 根证书和私钥…");
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ExportSSLCACertificateAction$MySettingsPanel settingsPanel = new ExportSSLCACertificateAction$MySettingsPanel(this);
		SettingsDialog settingsDialog = new SettingsDialog(CharlesFrame.getInstance(), settingsPanel);
		settingsDialog.setModal(true);
		settingsDialog.setSaveConfig(false);
		
		// Blocks until the modal dialog closes and returns its result code.
		int okay = settingsDialog.showAndWait();
		// Any dialog result other than SAVED ends the action without asking for a file.
		if (okay != SettingsDialog.SAVED)
		{
			return;
		}
		
		final char[] password = settingsPanel.passwordField.getPassword();
		// An empty array means the field was left blank, and the export stops before any file is
		// chosen.
		if (password.length == 0)
		{
			CharlesContext.getInstance().error("您无法导出根证书和密钥为空的密码.");
			return;
		}

		JFileChooser fileChooser = FileChoosers.createFileChooser();
		ExtensionFileFilter pkcs12FileFilter = new ExtensionFileFilter("p12", "PKCS#12 密钥文件");
		fileChooser.addChoosableFileFilter(pkcs12FileFilter);
		fileChooser.setFileFilter(pkcs12FileFilter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Suggests a default file name in the chooser's current directory; because the accept-all
		// filter is off, the .p12 filter is the only choice offered.
		fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), "charles-ssl-proxying.p12"));
		FileChoosers.showSaveDialog(fileChooser, new Pkcs12SaveCallback(this, pkcs12FileFilter, password));
	}

	protected void savePKCS12(char[] password, File pkcs12OutputFile) throws IOException
	{
		try
		{
			// A false result from exportPKCS12 becomes an IOException, so a missing certificate
			// takes the same failure path as the errors below.
			if (!CharlesContext.getInstance().getSSLManager().exportPKCS12(password, pkcs12OutputFile))
			{
				throw new IOException("找不到 Charles 根证书.");
			}
		}
		catch (UnrecoverableKeyException e)
		{
			// Each of the five checked exceptions maps to the same IOException message, and the
			// original exception is not attached as a cause.
			throw new IOException("无法提取 Charles 根证书详细信息.");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException("无法提取 Charles 根证书详细信息.");
		}
		catch (CertificateException e)
		{
			throw new IOException("无法提取 Charles 根证书详细信息.");
		}
		catch (KeyStoreException e)
		{
			throw new IOException("无法提取 Charles 根证书详细信息.");
		}
		catch (OperatorCreationException e)
		{
			throw new IOException("无法提取 Charles 根证书详细信息.");
		}
	}
}
