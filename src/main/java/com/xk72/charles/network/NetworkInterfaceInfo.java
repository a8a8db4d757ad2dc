/*
 * Pairs a local interface with one of its addresses, so an interface with several usable addresses
 * gives several entries. getAddresses walks the interfaces the system reports, skips those that
 * are down and keeps the addresses another device could use. AddressComparator then orders them.
 */
package com.xk72.charles.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One address of a local network interface. */
public class NetworkInterfaceInfo {

    public final NetworkInterface networkInterface;
    public final InetAddress address;

    public NetworkInterfaceInfo(NetworkInterface networkInterface, InetAddress address) {
        this.networkInterface = networkInterface;
        this.address = address;
    }

    /** The addresses of the interfaces that are up, without loopback and link-local ones. */
    public static List<NetworkInterfaceInfo> getAddresses() throws SocketException {
        List<NetworkInterfaceInfo> list = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp()) continue;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                // Loopback (127.x, ::1) and link-local (169.254.x, fe80::) addresses are dropped
                // because they can't be reached from another machine.
                if (!a.isLoopbackAddress() && !a.isLinkLocalAddress()) list.add(new NetworkInterfaceInfo(ni, a));
            }
        }
        return list;
    }
}
