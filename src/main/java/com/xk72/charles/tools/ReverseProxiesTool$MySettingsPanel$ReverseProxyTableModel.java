/*
 * Presents reverse proxy entries from the inherited rows list as a three-column table: source
 * port, destination host and destination port, typed Integer, String and Integer. newRow builds
 * the entry used when a row is added.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

class ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel
        extends AbstractRowsTableModel<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> {
    final ReverseProxiesTool$MySettingsPanel settingsPanel;

    ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel(ReverseProxiesTool$MySettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int r, int c) {
        // The row index goes straight to rows.get. Column 0 can be null when no source port is
        // set, while column 2 uses getDestPortOrDefault, so that cell always holds an Integer.
        ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy rp = rows.get(r);
        switch (c) {
            case 0:
                return rp.getSourcePort();
            case 1:
                return rp.getDestHost();
            case 2:
                return new Integer(rp.getDestPortOrDefault());
        }
        // Columns outside 0 to 2 yield null, matching getColumnClass and getColumnName.
        return null;
    }

    @Override
    public Class<?> getColumnClass(int c) {
        switch (c) {
            case 0:
            case 2:
                return Integer.class;
            case 1:
                return String.class;
        }
        return null;
    }

    @Override
    public String getColumnName(int c) {
        switch (c) {
            case 0:
                return "\u672c\u5730\u7aef\u53e3";
            case 1:
                return "\u8fdc\u7a0b\u4e3b\u673a";
            case 2:
                return "\u8fdc\u7a0b\u7aef\u53e3";
            default:
                return null;
        }
    }

    @Override
    public ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy newRow() {
        // A new entry is pre-filled by setAvailableSourcePort and setDefaultDestPort before it is
        // returned.
        ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy reverseProxy = new ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy();
        reverseProxy.setAvailableSourcePort();
        reverseProxy.setDefaultDestPort();
        return reverseProxy;
    }
}
