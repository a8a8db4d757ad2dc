/*
 * Lets the user pick or remove the SSL root certificate, holding the choice in rootCertificate
 * until save applies it. The import and remove action objects are given this panel, and
 * setRootCertificate replaces the pending choice and refreshes the label and Remove button through
 * updateForm. save compares the pending choice with the stored root and, when they differ, deletes
 * the old certificate's stored file before storing the new one.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.ssl.CertificateConfiguration;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class ServerSSLCertificateSettingsPanel extends SettingsPanel
{
  private static final String defaultRootLabel = "使用自动生成的根证书";
  private final JLabel certificateName;
  private final JPanel certificatePanel;
  private final JButton removeButton;
  CertificateConfiguration rootCertificate;

  public ServerSSLCertificateSettingsPanel()
  {
    super(CharlesContext.getInstance().getBundle().getString("settings.serverSSLCertificates.name"));

    setHelp(ctx.getBundle().getString("settings.serverSSLCertificates.help"));
    rootCertificate = ctx.getConfiguration().getProxyConfiguration().getSSLRootCertificate();

    add(PanelLayout.createWrappedLabel(ctx.getBundle().getString("settings.serverSSLCertificates.blurb")));

    certificateName = new JLabel();

    JButton importButton = new JButton("选择");

    certificatePanel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow][][]"));
    certificatePanel.add(certificateName);
    certificatePanel.add(importButton, "wmin button");
    add(certificatePanel);

    importButton.addActionListener(new ImportCertificateAction(this));

    removeButton = new JButton("移除");
    certificatePanel.add(removeButton, "wmin button");
    removeButton.addActionListener(new RemoveCertificateAction(this));

    removeButton.setEnabled(rootCertificate != null);

    // Called only after removeButton is created, because updateForm enables or disables it.
    updateForm();
  }

  void setRootCertificate(CertificateConfiguration certificate)
  {
    rootCertificate = certificate;

    updateForm();
  }

  @Override
  public boolean save()
  {
    ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

    CertificateConfiguration existingRoot = proxyConfiguration.getSSLRootCertificate();
    // A reference comparison: re-selecting the same stored object leaves the file store untouched.
    if(rootCertificate != existingRoot)
    {
      // The replaced certificate's file is deleted even when the new choice is null, so removing
      // falls back to the generated root with no leftover file.
      if(existingRoot != null)
        if(existingRoot.getFileAlias() != null)
          ctx.getFileStore().deleteFile(existingRoot.getFileAlias());

      proxyConfiguration.setSSLRootCertificate(rootCertificate);
    }

    return true;
  }

  public void updateForm()
  {
    if(rootCertificate != null)
    {
      this.certificateName.setText(rootCertificate.getName());
      removeButton.setEnabled(true);
    }
    else
    {
      this.certificateName.setText(defaultRootLabel);
      removeButton.setEnabled(false);
    }
  }
}
