/*
 * Proxy filter that adds a note naming the local process behind each request from a client on this
 * machine. For each request header it builds the client's address and port, looks up the process
 * with ClientProcessTool.findProcessByAddress and adds the result to the event's NOTES list
 * attribute. The last address and its process are cached so further requests on a kept-alive
 * connection skip the lookup; update clears that cache whenever the configuration changes.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Notes the local process that opened each client connection, looked up once per connection
 * with lsof by the client's address and port.
 */
final class ClientProcessFilter extends ProxyAdapter implements CharlesToolFilter {

    static final String NOTES = "com.xk72.charles.NOTES";

    private final ClientProcessTool tool;
    private volatile String lastAddress;
    private volatile String lastProcess;

    ClientProcessFilter(ClientProcessTool tool) {
        this.tool = tool;
    }

    @Override
    public void update(Configuration configuration) {
        lastAddress = null;
        lastProcess = null;
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        InetAddress client = event.getClientAddress();
        // Only a client on this machine has a local process to find, so remote clients are
        // skipped.
        if (client == null || !isLocal(client)) {
            return;
        }
        String address = (client.getAddress().length == 16 ? "[" + client.getHostAddress() + "]" : client.getHostAddress()) + ":" + event.getClientPort();
        String process;
        synchronized (this) {
            // requests kept alive on one connection share its process
            if (address.equals(lastAddress)) {
                process = lastProcess;
            } else {
                process = ClientProcessTool.findProcessByAddress(address);
                lastAddress = address;
                lastProcess = process;
            }
        }
        // A failed lookup adds no note, yet its null result stays cached for that address.
        if (process != null) {
            event.addToListAttribute(NOTES, tool.getName() + ": " + process);
        }
    }

    private static boolean isLocal(InetAddress address) {
        try {
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    @Override
    public int getOrder() {
        return 5;
    }
}
