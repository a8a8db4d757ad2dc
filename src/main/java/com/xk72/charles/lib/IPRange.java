package com.xk72.charles.lib;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An address range in CIDR form, e.g. "192.168.1.0/24"; an address without "/n" is that one
 * address. Written by the ACL settings (a bean, and a String constructor for the table editor).
 */
public class IPRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private String address = "127.0.0.1";
    private int prefix = 32;

    public IPRange() {
    }

    public IPRange(String range) {
        String s = range.trim();
        int slash = s.indexOf('/');
        String addr = slash == -1 ? s : s.substring(0, slash);
        byte[] bytes = parseLiteral(addr);
        int bits = bytes.length * 8;
        if (slash != -1) {
            try {
                bits = Integer.parseInt(s.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("无效的前缀长度: " + range);
            }
            if (bits < 0 || bits > bytes.length * 8) throw new IllegalArgumentException("无效的前缀长度: " + range);
        }
        this.address = addr;
        this.prefix = bits;
    }

    private static byte[] parseLiteral(String addr) {
        if (!addr.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !addr.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("无效的 IP 地址: " + addr);
        }
        try {
            return InetAddress.getByName(addr).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("无效的 IP 地址: " + addr);
        }
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    /** Number of leading bits that must match. */
    public int getPrefix() { return prefix; }
    public void setPrefix(int prefix) { this.prefix = prefix; }

    /** True when the address lies in the range (IPv4 and IPv6 compare only with their own kind). */
    public boolean contains(InetAddress candidate) {
        byte[] net = parseLiteral(address);
        byte[] a = candidate.getAddress();
        if (a.length != net.length) return false;
        for (int bit = 0; bit < prefix; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (net[bit / 8] & mask)) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IPRange && ((IPRange) o).address.equals(address) && ((IPRange) o).prefix == prefix;
    }

    @Override
    public int hashCode() {
        return address.hashCode() * 31 + prefix;
    }

    @Override
    public String toString() {
        return address + "/" + prefix;
    }
}
