package com.xk72.proxy.http;

/**
 * A URL scheme the proxy has no default port for.
 */
public class HttpUtils$UnsupportedProtocolException extends Exception {

    public HttpUtils$UnsupportedProtocolException(String protocol) {
        super("不支持的协议: " + protocol);
    }
}
