/*
 * Builds a two-column form of labels and fields for a Location and converts between that form and
 * a Location. setValue fills every field, including fields that are not shown, while getValue
 * reads back only the shown ones, trimming each and turning blanks into null parts. A round trip
 * with withPath false therefore drops any path or query text.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.xk72.net.Location;

/**
 * Fields for a Location: host and port, with the protocol and the path and query when asked
 * for. Empty fields give null parts, which match anything.
 */
public class LocationField {

    /**
     * The two columns come from createLayout, so each label added below shares a row with the next
     * field added.
     */
    private final JPanel panel = new JPanel(PanelLayout.createLayout(null));
    private final JComboBox<String> protocol = new JComboBox<>(new String[] { "", "http", "https" });
    private final JTextField host = new JTextField(20);
    private final JTextField port = new JTextField(5);
    private final JTextField path = new JTextField(20);
    private final JTextField query = new JTextField(20);
    private final boolean withProtocol;
    private final boolean withPath;

    public LocationField(String title, boolean withProtocol, boolean withPath) {
        this.withProtocol = withProtocol;
        this.withPath = withPath;
        if (title != null) UIUtils.setTitledBorder(panel, title);
        if (withProtocol) {
            panel.add(new JLabel("协议:"));
            // growx 0 keeps the protocol box, like the port field, at its preferred width while
            // host, path and query stretch.
            panel.add(protocol, "growx 0");
        }
        panel.add(new JLabel("主机:"));
        panel.add(host);
        panel.add(new JLabel("端口:"));
        panel.add(port, "growx 0");
        if (withPath) {
            panel.add(new JLabel("路径:"));
            panel.add(path);
            panel.add(new JLabel("查询:"));
            panel.add(query);
        }
    }

    public Component getComponent() {
        return panel;
    }

    public void setValue(Location l) {
        // A null location, or a null part, shows as an empty field; the empty protocol item stands
        // for any protocol.
        protocol.setSelectedItem(l == null || l.getProtocol() == null ? "" : l.getProtocol());
        host.setText(l == null ? "" : nz(l.getHost()));
        port.setText(l == null ? "" : nz(l.getPort()));
        path.setText(l == null ? "" : nz(l.getPath()));
        query.setText(l == null ? "" : nz(l.getQuery()));
    }

    public Location getValue() {
        // Arguments go in the order protocol, host, port, path, query. Hidden parts are null
        // whatever their fields hold. For example, host " a.b " becomes "a.b", and a blank port
        // becomes null.
        return new Location(withProtocol ? part((String) protocol.getSelectedItem()) : null, part(host.getText()), part(port.getText()),
                withPath ? part(path.getText()) : null, withPath ? part(query.getText()) : null);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String part(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
