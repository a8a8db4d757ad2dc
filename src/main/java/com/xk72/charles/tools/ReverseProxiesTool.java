package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.proxy.ProxyModule;
import com.xk72.charles.proxy.ReverseProxyModule;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;

import java.io.IOException;

import javax.swing.Action;

/**
 * Reverse Proxies: local ports that forward to remote servers. The proxy's reverse proxy module
 * listens on them; update makes the proxy pick up changes.
 */
public class ReverseProxiesTool extends CharlesTool {

    public ReverseProxiesTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.ReverseProxies.name"));
    }

    @Override
    public Action getAction() {
        if (action == null) {
            action = new ToolSettingsPanelAction(this, true);
        }
        return action;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new ReverseProxiesTool$MySettingsPanel(this);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return ReverseProxiesTool$ReverseProxiesConfiguration.class;
    }

    /** Restarts the reverse proxy module with the current configuration. */
    @Override
    public void update() {
        if (context.getProxyManager() == null) {
            return;
        }
        for (ProxyModule module : context.getProxyManager().getModules()) {
            if (module instanceof ReverseProxyModule) {
                try {
                    module.reconfigure();
                } catch (IOException e) {
                    context.error("反向代理", "无法启动反向代理: " + e.getMessage(), e);
                }
            }
        }
    }
}
