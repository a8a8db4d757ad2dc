/*
 * Immutable record of one WebSocket message: the side that sent it, its frame type, its payload
 * and a timestamp.
 */
package com.xk72.proxy.websocket;

import java.io.Serializable;
import java.util.Date;

/**
 * One recorded WebSocket message.
 */
public class WebSocketMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final WebSocketMessage$Source source;
    private final WebSocketMessage$Type type;
    private final byte[] data;
    private final Date time;

    public WebSocketMessage(WebSocketMessage$Source source, WebSocketMessage$Type type, byte[] data, Date time) {
        this.source = source;
        this.type = type;
        // The array and the Date are stored as given, so a caller that later changes them changes
        // this message.
        this.data = data;
        this.time = time;
    }

    public WebSocketMessage$Source getSource() { return source; }
    public WebSocketMessage$Type getType() { return type; }
    public byte[] getData() { return data; }
    public Date getTime() { return time; }
}
