package com.xk72.proxy.websocket;

/**
 * WebSocket frame types (RFC 6455 opcodes); ENCODED_TEXT is text carried in a compressed frame.
 */
public enum WebSocketMessage$Type {
    TEXT, ENCODED_TEXT, BINARY, CLOSE, PING, PONG;

    public boolean isControl() {
        return this == CLOSE || this == PING || this == PONG;
    }
}
