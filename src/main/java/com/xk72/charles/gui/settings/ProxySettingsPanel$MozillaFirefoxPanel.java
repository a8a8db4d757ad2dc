/*
 * Firefox page of the proxy settings: a profile folder field with a browse button and a box that
 * turns on this proxy in that profile. Every edit of the path rechecks it, and the box can be used
 * only while the path names an existing folder. ProxySettingsPanel reads getProfilePath and
 * bEnable when it saves.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** The Firefox profile whose proxy this program sets, and whether to set it. */
class ProxySettingsPanel$MozillaFirefoxPanel extends JPanel {

    final JTextField profilePath = new JTextField(30);
    final JCheckBox bEnable = new JCheckBox("配置 Mozilla Firefox 使用此代理");
    private final JButton browse = new JButton("选择…");

    ProxySettingsPanel$MozillaFirefoxPanel(ProxySettingsPanel owner, String path) {
        super(PanelLayout.createLayout("ins dialog"));
        profilePath.setText(path == null ? "" : path);
        // The tick starts from Firefox's current proxy state, not from the stored configuration.
        bEnable.setSelected(MozillaProxySettings.isProxyEnabled());
        add(bEnable, "span");
        add(new EnableAwareJLabel("配置文件目录:", profilePath));
        add(profilePath, "split 2");
        add(browse, "growx 0, wmin button");
        add(PanelLayout.createHelpText("Firefox 在下次启动时读取代理设置."), "skip");
        browse.addActionListener(new FirefoxProfileBrowseAction(this, owner));
        profilePath.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateForm(); }
            public void removeUpdate(DocumentEvent e) { updateForm(); }
            public void changedUpdate(DocumentEvent e) { updateForm(); }
        });
        // Runs once here, so a stored path that no longer exists starts with the box disabled and
        // cleared.
        updateForm();
    }

    /** The proxy can be set only for an existing profile folder. */
    void updateForm() {
        boolean valid = new File(profilePath.getText().trim()).isDirectory();
        bEnable.setEnabled(valid);
        // Clearing the tick means an invalid path can't stay marked for enabling; typing a valid
        // path again does not restore the tick.
        if (!valid) bEnable.setSelected(false);
    }

    String getProfilePath() {
        String p = profilePath.getText().trim();
        // Blank text becomes null, so an empty field stores no profile path.
        return p.isEmpty() ? null : p;
    }
}
