package com.xk72.proxy.websocket;

/**
 * Which side sent a WebSocket message.
 */
public enum WebSocketMessage$Source {
    CLIENT, SERVER
}
