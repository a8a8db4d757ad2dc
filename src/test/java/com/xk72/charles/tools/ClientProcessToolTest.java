/*
 * Checks that the client-process filter, given the address and port the proxy sees for a client
 * connection, adds a note naming the process that owns the client end. Both ends of the loopback
 * connection belong to this JVM, so the expected name is this process's own command after its last
 * '/'.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xk72.charles.CharlesContext;
import com.xk72.proxy.ProxyEvent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientProcessToolTest {

    @Test
    @SuppressWarnings("unchecked")
    void notesTheProcessOwningTheClientSocket() throws Exception {
        if (CharlesContext.getInstance() == null) {
            new CharlesContext() {
            };
        }
        ClientProcessTool tool = new ClientProcessTool();
        ClientProcessFilter filter = new ClientProcessFilter(tool);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Backlog 1 on loopback is enough for the single client that accept returns.
        try (ServerSocket server = new ServerSocket(0, 1, loopback); Socket client = new Socket(loopback, server.getLocalPort());
             Socket accepted = server.accept()) {
            ProxyEvent event = new ProxyEvent(null);
            // as the proxy sees it: the client's end of the connection
            event.setClientAddress(accepted.getInetAddress());
            event.setClientPort(accepted.getPort());
            filter.receivedRequestHeader(event);
            String command = ProcessHandle.current().info().command().orElse("java");
            // For example a command /usr/bin/java gives java; a command with no '/' is kept whole.
            String name = command.substring(command.lastIndexOf('/') + 1);
            // The notes attribute must hold exactly one entry, the tool's name, a colon and a
            // space, then the process name.
            assertEquals(List.of(tool.getName() + ": " + name), event.getAttribute("com.xk72.charles.NOTES"));
        }
    }
}
