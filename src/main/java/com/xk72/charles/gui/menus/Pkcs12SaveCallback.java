/*
 * Save callback that completes the chosen file name, then writes the root certificate and key
 * through the export action, using the password it was built with.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.SaveCallback;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;

/** Writes the root certificate and key as PKCS#12 to the chosen file (".p12" added if missing). */
final class Pkcs12SaveCallback implements SaveCallback {
    private final ExportSSLCACertificateAction action;
    private final ExtensionFileFilter filter;
    private final char[] password;

    /**
     * The password array is kept as passed in, not copied.
     */
    Pkcs12SaveCallback(ExportSSLCACertificateAction action, ExtensionFileFilter filter, char[] password) {
        this.action = action;
        this.filter = filter;
        this.password = password;
    }

    @Override
    public File getFile(File chosen) {
        // A name the filter rejects gets ".p12" appended, so "root" becomes "root.p12".
        return filter.accept(chosen) ? chosen : new File(chosen.getPath() + ".p12");
    }

    @Override
    public void save(File file) throws IOException {
        action.savePKCS12(password, file);
    }
}
