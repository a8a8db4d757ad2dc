/*
 * Asks for a destination under a PEM or DER filter and completes the name's extension to match the
 * selected filter. It then copies the SSL manager's certificate file for that format over the
 * destination.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.gui.lib.SaveCallback;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/** Saves the root certificate (no key) as a .pem or .cer/.crt file. */
class SaveSSLCACertificateAction extends AbstractAction {
    SaveSSLCACertificateAction() {
        super("保存 Charles 根证书…");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser fc = FileChoosers.createFileChooser();
        final ExtensionFileFilter pem = new ExtensionFileFilter("pem", "Base64 编码的证书 (PEM)");
        final ExtensionFileFilter der = new ExtensionFileFilter("crt", "二进制证书 (DER)");
        fc.addChoosableFileFilter(pem);
        fc.addChoosableFileFilter(der);
        fc.setFileFilter(pem);
        // With the accept-all filter turned off, the user must pick PEM or DER, so getFile always
        // has an extension to apply.
        fc.setAcceptAllFileFilterUsed(false);
        fc.setSelectedFile(new File(fc.getCurrentDirectory(), "charles-ssl-proxying-certificate.pem"));
        final JFileChooser chooser = fc;
        FileChoosers.showSaveDialog(fc, new SaveCallback() {
            public File getFile(File chosen) {
                ExtensionFileFilter f = chooser.getFileFilter() == der ? der : pem;
                // A name the selected filter rejects gets that filter's extension, so "root" under
                // the DER filter becomes "root.crt".
                return f.accept(chosen) ? chosen : new File(chosen.getPath() + (f == der ? ".crt" : ".pem"));
            }

            public void save(File file) throws IOException {
                // The source follows the final name, not the filter: a name the DER filter accepts
                // copies getCrtFile, and any other name copies getPemFile.
                File source = der.accept(file) ? CharlesContext.getInstance().getSSLManager().getCrtFile() : CharlesContext.getInstance().getSSLManager().getPemFile();
                if (!source.exists()) {
                    throw new IOException("找不到 Charles 根证书.");
                }
                // An existing file at the destination is overwritten.
                Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        });
    }
}
