/*
 * Identifies one TCP connection by the addresses and ports of its two ends, so it can serve as a
 * hash or map key. equals and hashCode both use all four values, and their order counts: a key
 * with the client and remote ends swapped is a different key.
 */
package com.xk72.charles.export.pcap;

import java.net.InetAddress;
import java.util.Objects;

/** The two ends of one TCP connection, client first. */
final class FlowKey {

    final InetAddress clientAddress;
    final InetAddress remoteAddress;
    final int clientPort;
    final int remotePort;

    FlowKey(InetAddress clientAddress, InetAddress remoteAddress, int clientPort, int remotePort) {
        this.clientAddress = clientAddress;
        this.remoteAddress = remoteAddress;
        this.clientPort = clientPort;
        this.remotePort = remotePort;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FlowKey)) {
            return false;
        }
        FlowKey k = (FlowKey) o;
        // The cheap int port checks run before the InetAddress comparisons.
        return clientPort == k.clientPort && remotePort == k.remotePort
                && clientAddress.equals(k.clientAddress) && remoteAddress.equals(k.remoteAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientAddress, remoteAddress, clientPort, remotePort);
    }

    @Override
    public String toString() {
        // Prints the client end first, then the remote end, each address in numeric form.
        return clientAddress.getHostAddress() + ":" + clientPort + " -> " + remoteAddress.getHostAddress() + ":" + remotePort;
    }
}
