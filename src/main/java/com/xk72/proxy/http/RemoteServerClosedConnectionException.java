package com.xk72.proxy.http;

import java.io.IOException;

/**
 * The server closed the connection before the message was complete.
 */
public class RemoteServerClosedConnectionException extends IOException {

    public RemoteServerClosedConnectionException(String message) {
        super(message);
    }
}
