/*
 * Blocks, at the request-header stage, every request whose location the tool does not report as
 * selected. Action 1, the "return 403" item in the settings panel, throws ProxyDenyException; any
 * other action, such as 0 for abort, drops the connection. Configuration updates are ignored,
 * since the action is read per request.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

final class WhitelistFilter extends ProxyAdapter implements CharlesToolFilter {

    private WhitelistTool tool;

    WhitelistFilter(WhitelistTool tool) {
        this.tool = tool;
    }

    @Override
    public final void update(Configuration configuration) {
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent proxyEvent) throws ProxyAbortException, ProxyDenyException {
        if (!tool.isSelectedLocation(proxyEvent.toLocation())) {
            if (((WhitelistTool$WhitelistConfiguration) tool.getConfiguration()).getAction() == 1) {
                throw new ProxyDenyException("未列入白名单 " + proxyEvent.toString() + " - 返回错误响应");
            } else {
                throw new ProxyAbortException("未列入白名单 " + proxyEvent.toString() + " - 连接已断开");
            }
        }
    }

    @Override
    public final int getOrder() {
        return 60;
    }
}
