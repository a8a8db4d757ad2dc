package com.xk72.charles.gui.module;

import com.xk72.charles.proxy.ProxyModule;

/**
 * The default proxy module of the GUI context. Like the base module it runs no server of its own;
 * the window follows the proxy through the ProxyManager's property changes.
 */
public class GUIProxyModule extends ProxyModule {
}
