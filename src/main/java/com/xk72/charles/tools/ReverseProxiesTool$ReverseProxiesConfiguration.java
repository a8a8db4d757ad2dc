/*
 * Serializable configuration of the Reverse Proxies tool: the list of reverse proxy entries that
 * the settings panel loads into its table and writes back.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;

import java.util.ArrayList;
import java.util.List;

public class ReverseProxiesTool$ReverseProxiesConfiguration extends Configuration {

    private static final long serialVersionUID = 1L;

    /**
     * A new configuration starts with an empty list, not null, so it has no entries until some are
     * set.
     */
    private List<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> reverseProxies = new ArrayList<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy>();

    public List<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> getReverseProxies() {
        return reverseProxies;
    }

    public void setReverseProxies(List<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> reverseProxies) {
        this.reverseProxies = reverseProxies;
    }
}
