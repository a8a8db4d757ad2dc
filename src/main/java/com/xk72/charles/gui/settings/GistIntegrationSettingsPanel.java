/*
 * Edits the options for publishing gists: secret or public, a size limit in MB, whether to open
 * the gist afterwards, an optional GitHub Enterprise location and a stored authorization token.
 * The token area shows one of two states, either the saved token with a remove button or an
 * explanation with an authorize button, and showToken and showRequestToken switch between them.
 * Authorizing opens the token page in the browser only when not using Enterprise, then shows an
 * input dialog whose GistTokenCallback is given the paste field. The constructor loads the current
 * configuration into the form. save copies the form into that live configuration,
 * getExportConfiguration copies it into a new one, and saveAuth writes only the token.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.PanelLayout;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GistIntegrationSettingsPanel extends SettingsPanel implements ImportExportPanel<GistIntegrationConfiguration> {
    private static final Logger logger = Logger.getLogger(GistIntegrationSettingsPanel.class.getName());
    /**
     * Page opened in the browser when Enterprise is not ticked; a malformed constant would fail
     * class loading through the RuntimeException below.
     */
    final static URI authUri;

    static {
        try {
            authUri = new URI("http://www.gist-auth.example/github/auth.do");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private static final String tokenSavedNote =
            "您的当前GitHub服务器有一个保存的授权令牌.  对于其他 GitHub 安装, 此标记无效.";
    private static final String enterpriseTokenHelp =
            "您需要从您的企业GitHub帐户手动生成个人访问令牌. 然后,您可以复制并粘贴下面的令牌,以便Charles以您的名义发布gists.";

    private final JCheckBox openGist = new JCheckBox("发布后打开Gist");
    private final JRadioButton secret = new JRadioButton("私密", true);
    private final JRadioButton pub = new JRadioButton("公共", false);
    private final JTextField publishLimit = new JTextField(7);

    private final JComponent tokenMessage = PanelLayout.createWrappedLabel("Charles被授权发布到您的GitHub帐户.");
    private final JComponent requestTokenMessage = PanelLayout.createWrappedLabel("Gists will be published anonymously, as you have not authorized Charles to use a GitHub account.\n\nAnonymous Gists are not associated with any account and cannot be deleted.\n\nAuthorize Charles to publish Gists using your GitHub account. This will open GitHub.com where you can grant Charles access to publish with your account.");
    private final JButton requestToken;
    private final JButton clearToken;

    /**
     * Holds the current token text; empty text means no token, and copyToConfiguration and
     * saveAuth store that as null.
     */
    final JLabel token = new JLabel();
    final JCheckBox enterpriseGitHub = new JCheckBox("使用 GitHub 企业版");
    final JTextField enterpriseURL = new JTextField(20);


    public GistIntegrationSettingsPanel () {
        super("发布");
        JPanel formPanel = new JPanel(PanelLayout.createFormLayout(null));
        ButtonGroup radios = new ButtonGroup();
        radios.add(secret);
        radios.add(pub);
        formPanel.add(new JLabel("发布为:"));
        formPanel.add(secret, "split 2, grow 0");
        formPanel.add(pub);
        formPanel.add(new JLabel("发布限制 (MB):"));
        formPanel.add(publishLimit, "grow 0");

        formPanel.add(openGist, "skip");
        formPanel.add(enterpriseGitHub, "skip");
        // Matches the checkbox's initial state; later changes go through
        // EnterpriseGitHubItemListener.
        enterpriseURL.setEnabled(enterpriseGitHub.isSelected());
        enterpriseGitHub.addItemListener(new EnterpriseGitHubItemListener(this));
        formPanel.add(new EnableAwareJLabel("GitHub 位置:", enterpriseURL));
        formPanel.add(enterpriseURL);

        PanelLayout.finishRow(formPanel);

        JPanel pToken = new JPanel(PanelLayout.createWrapLayout(null, false, false));
        formPanel.add(pToken, "span, growx");

        Font messageFont = token.getFont();
        // Two points smaller than the label's default font; it is also used for the paste field in
        // the authorize dialog.
        final Font smallFont = messageFont.deriveFont(messageFont.getSize2D() - 2);
        token.setFont(smallFont);

        // With hidemode 3, hidden components take no space, so only the visible token state shapes
        // the panel.
        pToken.add(tokenMessage, "hidemode 3,left,width 500lp!");
        pToken.add(token, "split 2,hidemode 3");
        // Removing only switches the view and clears the token text; the configuration loses the
        // token when save, saveAuth or an export next copies the form.
        pToken.add(clearToken = new JButton(new AbstractAction("移除") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showRequestToken();
            }
        }), "hidemode 3, wmin button, growx 0");
        pToken.add(requestTokenMessage, "hidemode 3,left, width 500lp!");
        // Builds a 400-wide input dialog with an explanation and a paste field; in Enterprise mode
        // it skips the browser and adds a more-info button.
        pToken.add(requestToken = new JButton(new AbstractAction("授权") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    boolean enterprise = enterpriseGitHub.isSelected();
                    // Enterprise installations need a manually created token, so there is no page to open
                    if (!enterprise) {
                        Desktop.getDesktop().browse(authUri);
                    }

                    JPanel p = new JPanel(PanelLayout.createFixedWidthLayout(400));
                    JButton[] buttons = null;
                    if (enterprise) {
                        p.add(PanelLayout.createWrappedLabel(enterpriseTokenHelp), "width 400lp!");
                        JButton moreInfo = new JButton("更多信息");
                        moreInfo.addActionListener(new GistMoreInfoListener(GistIntegrationSettingsPanel.this));
                        buttons = new JButton[] { moreInfo };
                    } else {
                        p.add(PanelLayout.createWrappedLabel("粘贴下面的GitHub授权令牌.您可以在任何时候从您的 GitHub 帐户撤消此访问."), "width 400lp!");
                    }

                    JTextField t = new JTextField();
                    t.setFont(smallFont);
                    p.add(t);

                    com.xk72.charles.gui.lib.InputDialog.showDialog("GitHub 授权", p, t,
                            new GistTokenCallback(GistIntegrationSettingsPanel.this, t), buttons, CharlesFrame.getInstance());
                } catch (IOException ex) {
                    CharlesContext.getInstance().error("无法打开 OAuth 令牌 URI", ex);
                }
            }
        }), "hidemode 3, grow 0, wmin button");

        add(formPanel);

        setImportedConfiguration(this.ctx.getConfiguration().getGistIntegrationConfiguration());
        // Constructed last, once the loaded token and Enterprise settings are in the form.
        new GitHubTokenChecker(this);
    }

    /**
     * Null or empty falls back to the request view, so callers can pass a raw configuration value.
     */
    void showToken (String t) {
        if (t == null || t.isEmpty()) {
            showRequestToken();
            return;
        }

        this.token.setText(t);
        this.tokenMessage.setVisible(true);
        this.token.setVisible(true);
        this.clearToken.setVisible(true);
        this.requestTokenMessage.setVisible(false);
        this.requestToken.setVisible(false);

        // Revalidating and then packing the enclosing dialog, if there is one, resizes the window
        // to fit the newly visible components; outside a dialog only the layout is redone.
        revalidate();

        Dialog d = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, this);
        if (d != null) {
            d.pack();
        }
    }

    final void showRequestToken () {
        this.token.setText("");
        this.tokenMessage.setVisible(false);
        this.token.setVisible(false);
        this.clearToken.setVisible(false);
        this.requestTokenMessage.setVisible(true);
        this.requestToken.setVisible(true);

        revalidate();

        Dialog d = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, this);
        if (d != null) {
            d.pack();
        }
    }

    @Override
    public GistIntegrationConfiguration getExportConfiguration() {
        GistIntegrationConfiguration c = new GistIntegrationConfiguration();
        copyToConfiguration(c);

        return c;
    }

    @Override
    public void setImportedConfiguration(GistIntegrationConfiguration c) {
        openGist.setSelected(c.isOpenGist());
        if (c.isSecret()) {
            secret.setSelected(true);
        } else {
            pub.setSelected(true);
        }

        this.publishLimit.setText(String.valueOf(c.getPublishLimit()));
        String t = emptyIfNull(c.getAuthToken());
        showToken(t);

        // Set after showToken; the Enterprise box and URL do not affect which token state is
        // shown.
        this.enterpriseGitHub.setSelected(c.isEnterpriseGitHub());
        this.enterpriseURL.setText(emptyIfNull(c.getEnterpriseURL()));
    }

    @Override
    public boolean preSave() throws SettingsException {
        int l = prefToInt("发布限制", this.publishLimit.getText());
        if (l < 0) throw new SettingsException("发布限制", "请输入一个非负数.");

        if (this.enterpriseGitHub.isSelected()) {
            String url = nullIfEmpty(this.enterpriseURL.getText());
            if (url == null) throw new SettingsException("GitHub 位置", "请输入您的安装位置 例如 https://api.github.com");

            // Only a bare server location is accepted: no path, query or fragment
            try {
                URI u = GistIntegrationConfiguration.parseURL(url);
                String p;
                // A path of "" or "/" passes; a location ending in /api/v3 has the path /api/v3
                // and is refused.
                if ((p = u.getPath()) != null && !p.equals("/") && p.length() > 0) {
                    throw new SettingsException("GitHub 位置", "请输入一个有效位置 例如. https://api.github.com");
                }

                if ((p = u.getQuery()) != null && p.length() > 0) {
                    throw new SettingsException("GitHub 位置", "请输入一个有效位置 例如. https://api.github.com");
                }

                if ((p = u.getFragment()) != null && p.length() > 0) {
                    throw new SettingsException("GitHub 位置", "请输入一个有效位置 例如. https://api.github.com");
                }
            } catch (URISyntaxException e) {
                // An unparseable location is logged and then reported with the same message as the
                // structural checks.
                logger.log(Level.WARNING, "解析URI时出错: " + e.getMessage(), e);
                throw new SettingsException("GitHub 位置", "请输入一个有效位置 例如. https://api.github.com");
            }
        }

        return super.preSave();
    }

    /**
     * Writes only the token into the live configuration and saves the whole configuration; the
     * other form fields are not applied here.
     */
    public void saveAuth() {
        GistIntegrationConfiguration c = this.ctx.getConfiguration().getGistIntegrationConfiguration();
        c.setAuthToken(nullIfEmpty(this.token.getText()));

        this.ctx.saveConfig();
    }

    @Override
    public boolean save() {
        // Copies the form into the live configuration without validating; always returns true.
        GistIntegrationConfiguration c = this.ctx.getConfiguration().getGistIntegrationConfiguration();
        copyToConfiguration(c);

        return true;
    }

    private void copyToConfiguration (GistIntegrationConfiguration c) {
        c.setOpenGist(openGist.isSelected());
        c.setSecret(secret.isSelected());
        // Uses prefToIntSafe here, while preSave validates with prefToInt.
        c.setPublishLimit(prefToIntSafe(this.publishLimit.getText()));
        c.setAuthToken(nullIfEmpty(token.getText()));

        c.setEnterpriseGitHub(this.enterpriseGitHub.isSelected());
        c.setEnterpriseURL(nullIfEmpty(this.enterpriseURL.getText()));
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Treats empty text as absent, so blank fields are stored as null and not as "".
     */
    private static String nullIfEmpty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }
}
