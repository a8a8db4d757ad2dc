/*
 * Provides the edit form for one reverse proxy entry. setValue copies the entry's ports,
 * destination host, two flags and optional source address into Swing fields. preSave checks that
 * both port fields parse as integers, and save writes the fields back into the same entry object
 * that getValue returns. Because the form keeps the entry passed to setValue, save changes that
 * object in place and can only run after setValue. The source address field starts disabled, and
 * its checkbox carries a listener built from this form and the owning settings panel.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel
        extends AbstractSettingsFormPanel<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> {
    private final JTextField sourcePort = new JTextField(6);
    private final JTextField destHost = new JTextField(20);
    private final JTextField destPort = new JTextField(6);
    private final JCheckBox preserveHostHeader = new JCheckBox("\u4fdd\u7559\u6807\u5934\u5b57\u6bb5\u4e2d\u7684\u4e3b\u673a");
    private final JCheckBox rewriteRedirects = new JCheckBox("\u91cd\u5199\u91cd\u5b9a\u5411");

    final JCheckBox sourceAddressEnabled = new JCheckBox("\u76d1\u542c\u7279\u5b9a\u5730\u5740:");
    /**
     * Disabled when the form is built. setValue and save treat its text as meaningful only while
     * sourceAddressEnabled is selected.
     */
    final JTextField sourceAddress;

    /**
     * Holds the entry last given to setValue. save writes into it and getValue returns it, so
     * edits land in the caller's object rather than in a copy.
     */
    private ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy reverseProxy;
    final ReverseProxiesTool$MySettingsPanel settingsPanel;

    public ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel(final ReverseProxiesTool$MySettingsPanel settingsPanel,
            Component parent) {
        super("\u7f16\u8f91\u53cd\u5411\u4ee3\u7406\u670d\u52a1\u5668", parent);

        this.settingsPanel = settingsPanel;

        sourceAddress = new JTextField(20);
        sourceAddress.setEnabled(false);
        sourceAddressEnabled.addItemListener(new SourceAddressToggleListener(this, settingsPanel));

        JPanel fields = new JPanel(PanelLayout.createLayout(null));
        fields.add(new JLabel("\u672c\u5730\u7aef\u53e3:"));
        fields.add(sourcePort, "grow 0");
        fields.add(new JLabel("\u8fdc\u7a0b\u4e3b\u673a:"));
        fields.add(destHost);
        fields.add(new JLabel("\u8fdc\u7a0b\u7aef\u53e3:"));
        fields.add(destPort, "grow 0");

        fields.add(rewriteRedirects, "skip");
        fields.add(preserveHostHeader, "skip");

        fields.add(sourceAddressEnabled, "skip");
        fields.add(new EnableAwareJLabel("\u672c\u5730\u5730\u5740:", sourceAddress), "gapx indent");
        fields.add(sourceAddress);

        add(fields);
        setHelp(ctx.getBundle().getString("tools.ReverseProxies.editor.help"));
    }

    @Override
    public void setValue(ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy rp) {
        reverseProxy = rp;
        // A null port is passed as null text, never as the string "null".
        sourcePort.setText(rp.getSourcePort() != null ? rp.getSourcePort().toString() : null);
        destHost.setText(rp.getDestHost());
        destPort.setText(rp.getDestPort() != null ? rp.getDestPort().toString() : null);
        rewriteRedirects.setSelected(rp.isRewriteRedirects());
        preserveHostHeader.setSelected(rp.isPreserveHostHeader());
        sourceAddress.setText(rp.getSourceAddress());
        // The checkbox is ticked only when the entry has an address, so a null address shows an
        // unticked box.
        sourceAddressEnabled.setSelected(rp.getSourceAddress() != null);
    }

    @Override
    public ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy getValue() {
        return reverseProxy;
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Each port is parsed only to validate it. Text such as "abc" or "" raises
        // SettingsException naming that field with the parser's message. The destination port is
        // checked only after the source port passes.
        try {
            Integer.parseInt(sourcePort.getText());
        } catch (Exception e) {
            throw new SettingsException("\u672c\u5730\u7aef\u53e3", e.getMessage());
        }
        try {
            Integer.parseInt(destPort.getText());
        } catch (Exception e) {
            throw new SettingsException("\u8fdc\u7a0b\u7aef\u53e3", e.getMessage());
        }
        return super.preSave();
    }

    @Override
    public boolean save() {
        // Relies on both port texts parsing, as preSave checks. Otherwise new Integer throws
        // NumberFormatException partway through these setters.
        reverseProxy.setSourcePort(new Integer(sourcePort.getText()));
        reverseProxy.setDestHost(destHost.getText());
        reverseProxy.setDestPort(new Integer(destPort.getText()));
        reverseProxy.setRewriteRedirects(rewriteRedirects.isSelected());
        reverseProxy.setPreserveHostHeader(preserveHostHeader.isSelected());

        // An unticked box and empty text both store null. For example, a ticked box with "" stores
        // null, so the next setValue shows the box unticked.
        String sa = sourceAddressEnabled.isSelected() ? sourceAddress.getText() : null;
        if (sa != null && sa.length() > 0) {
            reverseProxy.setSourceAddress(sa);
        } else {
            reverseProxy.setSourceAddress(null);
        }

        return true;
    }
}
