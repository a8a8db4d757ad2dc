package com.xk72.charles.tools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Enables the local address field while "listen on a specific address" is ticked.
 */
final class SourceAddressToggleListener implements ItemListener {

    private final ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel form;

    SourceAddressToggleListener(ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel form, ReverseProxiesTool$MySettingsPanel settingsPanel) {
        this.form = form;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        form.sourceAddress.setEnabled(form.sourceAddressEnabled.isSelected());
    }
}
