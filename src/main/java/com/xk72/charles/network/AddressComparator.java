package com.xk72.charles.network;

import java.net.Inet4Address;
import java.util.Comparator;

/**
 * Orders addresses by how likely another device can reach this machine at them: IPv4 before
 * IPv6, private (site-local) before public, then by interface index and address.
 */
public class AddressComparator implements Comparator<NetworkInterfaceInfo> {

    @Override
    public int compare(NetworkInterfaceInfo a, NetworkInterfaceInfo b) {
        int c = Boolean.compare(!(a.address instanceof Inet4Address), !(b.address instanceof Inet4Address));
        if (c == 0) c = Boolean.compare(!a.address.isSiteLocalAddress(), !b.address.isSiteLocalAddress());
        if (c == 0) c = Integer.compare(a.networkInterface.getIndex(), b.networkInterface.getIndex());
        if (c == 0) c = a.address.getHostAddress().compareTo(b.address.getHostAddress());
        return c;
    }
}
