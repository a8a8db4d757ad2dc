/*
 * Handles the certificate form's choose button. It opens a file chooser limited to .p12 and
 * .pkcs12 files, stores the chosen file in the context's file store and shows the resulting
 * certificate on the form. The stored-file reference and the file's original name together form
 * the CertificateConfiguration that the form later saves.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * 证书文件监听器
 */
final class CertificateFileListener implements ActionListener {

    private ClientSSLCertificatesSettingsPanel settingsPanel;
    private ClientSSLCertificatesSettingsPanel$MyFormPanel formPanel;

    CertificateFileListener(
            final ClientSSLCertificatesSettingsPanel$MyFormPanel formPanel,
            final ClientSSLCertificatesSettingsPanel settingsPanel) {
        this.formPanel = formPanel;
    }

    /**
     * 选择 PKCS#12 证书文件并保存到文件存储
     *
     * @param e 行为事件
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        JFileChooser fileChooser = FileChoosers.createFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle("选择一个 PKCS#12 证书文件");
        fileChooser.setFileFilter(new ExtensionFileFilter(new String[] { "p12", "pkcs12" }, "PKCS#12 密钥文件"));
        int op = fileChooser.showOpenDialog(formPanel);
        // Cancelling or closing the dialog leaves the form's current certificate unchanged.
        if (op == JFileChooser.APPROVE_OPTION) {
            File f = fileChooser.getSelectedFile();
            try {
                String certFile = formPanel.settingsPanel.ctx.getFileStore().storeFile(f);
                formPanel.showCertificate(new CertificateConfiguration(f.getName(), certFile));
            } catch (final IOException e1) {
                // If storing fails, an error is reported and the form keeps its previous
                // certificate.
                formPanel.settingsPanel.ctx.error("证书错误", "未能存储证书.", e1);
            }
        }
    }
}
