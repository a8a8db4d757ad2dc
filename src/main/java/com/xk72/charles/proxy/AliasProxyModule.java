package com.xk72.charles.proxy;

/**
 * The host aliases. The configuration names none, so it adds no server to the proxy.
 */
public class AliasProxyModule extends ProxyModule {
}
