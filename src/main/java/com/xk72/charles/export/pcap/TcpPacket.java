package com.xk72.charles.export.pcap;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Captured TCP segment read from a pcap file, with raw address bytes, flag bits, a timestamp in
 * milliseconds and its offset in the reassembled stream.
 */
final class TcpPacket extends PacketRecord {
    public int sourcePort;
    public int destinationPort;
    public byte[] sourceAddress;
    public byte[] destinationAddress;
    public int sequenceNumber;
    public int acknowledgementNumber;
    public boolean synFlag;
    public boolean ackFlag;
    public boolean finFlag;
    public boolean rstFlag;
    public byte[] payload;

    public long timestampMillis;
    public long streamOffset;

    /**
     * InetAddress.getByAddress accepts only 4- or 16-byte arrays, so any other length is reported
     * as IllegalStateException.
     */
    public final InetAddress getSourceInetAddress() {
        try {
            return InetAddress.getByAddress(sourceAddress);
        } catch (UnknownHostException e) {
            throw new IllegalStateException("TCP 数据包源地址无效长度");
        }
    }

    public final InetAddress getDestinationInetAddress() {
        try {
            return InetAddress.getByAddress(destinationAddress);
        } catch (UnknownHostException e) {
            throw new IllegalStateException("TCP 数据包的地址长度无效");
        }
    }
}
