/*
 * Reads a classic pcap capture file and turns each Ethernet, IPv4 and TCP frame into a TcpPacket.
 * It answers null for frames it skips and the PacketRecord.EOF sentinel when the file runs out.
 * The constructor reads and checks the 24-byte global header and decides from the magic whether
 * multi-byte header fields must be byte-swapped; readShort and readInt apply that choice. After
 * that, each readPacket call parses one record header and its frame and hands the IP layer to
 * parsePacket, and close releases the file.
 */
package com.xk72.charles.export.pcap;

import com.xk72.core.BitInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PcapReader {

    private final static Logger LOG = Logger.getLogger("com.xk72.charles.export.pcap.PcapFileReader");

    private final DataInputStream input;
    /**
     * Set only by the constructor, when the magic appears byte-reversed; readShort and readInt
     * consult it for every global and record header field.
     */
    private boolean swapBytes;

    private final long magic, linkType;
    @SuppressWarnings("unused")
    private int versionMajor, versionMinor, thiszone;
    @SuppressWarnings("unused")
    private long sigfigs, snaplen;

    private final static int ETHERNET_LINK_TYPE = 1;
    private final static int IEEE802_11_LINK_TYPE = 105;

    public PcapReader(File file) throws IOException {
        input = new DataInputStream(new FileInputStream(file));
        // The catch closes the file before rethrowing, because a constructor that throws hands no
        // reader back, so nothing else could close the stream.
        try {
            magic = input.readInt();

            // DataInputStream reads big-endian, so a file written in the other byte order yields
            // the reversed constant and turns swapping on; any other value is rejected.
            if (magic == 0xA1B2C3D4) {
                // ok
            } else if (magic == 0xD4C3B2A1) {
                // swap
                swapBytes = true;
            } else {
                throw new IOException("不是有效的 pcap 文件");
            }

            // The remaining header fields are read in this fixed order: version pair, zone offset,
            // accuracy, snapshot length and link type. Only the link type is used afterwards.
            versionMajor = readShort();
            versionMinor = readShort();
            thiszone = readInt();
            sigfigs = readInt();
            snaplen = readInt();
            linkType = readInt();

            // Rejecting every link type but Ethernet lets readPacket assume a 14-byte Ethernet
            // header on every frame.
            if (linkType != ETHERNET_LINK_TYPE) {
                throw new IOException("仅支持以太网 pcap 文件");
            }
        } catch (IOException e) {
            input.close();
            throw e;
        }
    }

    /**
     * Reads one 16-byte record header (seconds, microseconds, captured length, original length)
     * and then the frame. An EOFException in the middle of the record header is not caught here
     * and reaches the caller.
     */
    public final PacketRecord readPacket() throws IOException {
        long seconds, micros;
        try {
            // Only an end of file at the very start of a record counts as a normal end.
            seconds = readInt();
        } catch (EOFException ex) {
            return PacketRecord.EOF;
        }

        micros = readInt();
        int capturedLength = readInt();
        int originalLength = readInt();

        // The length is read as a signed int, so a value of 2^31 or more arrives negative and is
        // rejected before any array is allocated.
        if (capturedLength < 0) {
            throw new IOException("无效的数据包长度: " + capturedLength);
        }
        if (capturedLength > input.available()) {
            // truncated capture: the packet data extends past the end of the file
            return PacketRecord.EOF;
        }

        byte[] packetData = new byte[capturedLength];
        input.read(packetData);

        // A frame cut short by the snapshot length, for example 96 captured of 1514 original, is
        // skipped as null. Its bytes were still consumed above, so the next call starts at the
        // following record.
        if (capturedLength < originalLength) {
            return null;
        }

        // The frame is parsed from its own in-memory copy, so header parsing cannot read into the
        // next record.
        try (BitInputStream stream = new BitInputStream(new ByteArrayInputStream(packetData))) {

            if (linkType == ETHERNET_LINK_TYPE) {
                // read destination and source
                byte[] dst = new byte[6];
                byte[] src = new byte[6];
                stream.read(dst);
                stream.read(src);

                // ethertype
                int ethertype = stream.readUnsignedShort();
                if (ethertype == 0x0800) {
                    // IPv4
                    return parsePacket(stream, seconds, micros);
                } else {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning("PCAP 导入: 只支持IP数据包: " + ethertype);
                    }
                }
            }

            // Reached for every non-IPv4 ethertype, so those frames come back as skipped.
            return null;
        }
    }

    /**
     * Parses the IPv4 header and then the TCP header from a stream positioned just after the
     * Ethernet header. It returns null for non-IPv4 frames, non-zero fragment offsets, non-TCP
     * protocols and lengths that do not add up.
     */
    private static PacketRecord parsePacket(BitInputStream stream, long seconds, long micros) throws IOException {
        int version = stream.readBits(4);

        if (version == 4) {
            // this is an ipv4 packet
            int headerLength = 4 * stream.readBits(4);
            int dscp = stream.readUnsignedByte();
            int totalLength = stream.readUnsignedShort();
            int id = stream.readUnsignedShort();
            boolean df = stream.readBoolean();
            boolean mf = stream.readBoolean();
            boolean reservedBit = stream.readBoolean();
            // The three single-bit flags and this 13-bit offset together make up one 16-bit header
            // word.
            int fragmentOffset = stream.readBits(13);
            int timeToLive = stream.readUnsignedByte();
            int protocol = stream.readUnsignedByte();
            int checksum = stream.readUnsignedShort();
            byte[] sourceAddress = new byte[4], destinationAddress = new byte[4];
            stream.read(sourceAddress);
            stream.read(destinationAddress);
            stream.skipFully(headerLength - 20); // IP options

            // Only packets with a zero fragment offset continue, since only those begin with the
            // TCP header.
            if (fragmentOffset != 0) {
                // TODO implement support for IP fragmentation
                System.err.println("PCAP 导入: 不支持零碎数据包");
                return null;
            }

            if (protocol == 6) {
                int sourcePort = stream.readUnsignedShort(), destinationPort = stream.readUnsignedShort();
                int sequenceNumber = stream.readInt(), acknowledgementNumber = stream.readInt();
                // The data offset also counts 32-bit words. The next 12 bits are read as the
                // reserved field and eight booleans, so the window size starts on a byte boundary.
                int tcpHeaderLength = 4 * stream.readBits(4); // in bytes!
                int reserved = stream.readBits(4); // reserved for future use
                reservedBit = stream.readBoolean();
                boolean nsFlag = stream.readBoolean();
                boolean cwrFlag = stream.readBoolean();
                boolean ackFlag = stream.readBoolean();
                boolean urgFlag = stream.readBoolean();
                boolean rstFlag = stream.readBoolean();
                boolean synFlag = stream.readBoolean();
                boolean finFlag = stream.readBoolean();
                int windowSize = stream.readUnsignedShort();
                int tcpChecksum = stream.readUnsignedShort();
                int urgentPtr = stream.readUnsignedShort();

                // The payload size comes from the IP total length, not the captured length, so
                // padding after a short Ethernet frame is not taken as data. Example: 1500 − 20 −
                // 32 = 1448 bytes, after skipping 12 option bytes.
                int tcpPayloadLength = totalLength - headerLength - tcpHeaderLength;
                // This check runs before the options skip and the array allocation, so neither one
                // sees a negative count.
                if (tcpHeaderLength < 20 || tcpPayloadLength < 0) {
                    return null;
                }

                // optional options
                stream.skipFully(tcpHeaderLength - 20);

                byte[] tcpPayload = new byte[tcpPayloadLength];
                stream.read(tcpPayload);

                TcpPacket tcpPacket = new TcpPacket();
                // Converts to milliseconds, truncating microseconds: 1 s and 2500 µs give 1002.
                tcpPacket.timestampMillis = seconds * 1000 + micros / 1000;
                tcpPacket.sourceAddress = sourceAddress;
                tcpPacket.destinationAddress = destinationAddress;
                tcpPacket.sourcePort = sourcePort;
                tcpPacket.destinationPort = destinationPort;
                tcpPacket.synFlag = synFlag;
                tcpPacket.ackFlag = ackFlag;
                tcpPacket.finFlag = finFlag;
                tcpPacket.rstFlag = rstFlag;
                tcpPacket.sequenceNumber = sequenceNumber;
                tcpPacket.acknowledgementNumber = acknowledgementNumber;
                tcpPacket.payload = tcpPayload;

                return tcpPacket;
            } else if (protocol == 17) {
                // UDP
                // ignore
                return null;
            }

            return null;
        } else {
            System.err.println("PCAP 导入: 仅支持IPv4: " + version);
            return null;
        }
    }

    public final void close() throws IOException {
        input.close();
    }

    private int readShort() throws IOException {
        // Only the swapped path goes through swapSignedShort and sign-extends; the unswapped path
        // returns 0 to 65535.
        return swapBytes ? swapSignedShort(input.readUnsignedShort()) : input.readUnsignedShort();
    }

    private int readInt() throws IOException {
        return swapBytes ? swapInt(input.readInt()) : input.readInt();
    }

    private static int swapInt(int num) {
        // Reverses all four bytes, so 0x11223344 becomes 0x44332211; each middle term is masked,
        // so sign extension from >> cannot leak in.
        num = num >>> 24 | num >> 8 & 0xFF00 | num << 8 & 0xFF0000 | num << 24;
        return num;
    }

    private static int swapSignedShort(int num) {
        // Swaps the two low bytes and sign-extends bit 15: 0x00FF becomes 0xFF00, which has bit 15
        // set, so the result is 0xFFFFFF00, that is −256.
        num = ((num >>> 8) & 0xFF) | ((num << 8) & 0xFF00);
        if ((num & 0x8000L) != 0) num |= 0xFFFF0000L;
        return num;
    }

    private static int swapUnsignedShort(int num) {
        // Same byte swap as swapSignedShort but with no sign extension, so the result stays within
        // 0 to 65535.
        return ((num >>> 8) & 0xFF) | ((num << 8) & 0xFF00);
    }

}
