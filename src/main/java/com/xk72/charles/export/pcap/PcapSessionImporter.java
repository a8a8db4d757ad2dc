/*
 * Imports a pcap capture into a Session. readFlows groups TCP packets into per-connection streams
 * keyed by their endpoints. importSession then asks each stream to rebuild its HTTP exchanges into
 * the given or a new session and sorts the session's children. The first packet seen for a
 * connection decides which side is treated as the client.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.export.SessionImporter;
import com.xk72.charles.model.Session;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports sessions from PCAP files.
 */
public class PcapSessionImporter implements SessionImporter {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.export.pcap.PcapSessionImporter");

    private static String FORMAT_NAME = "pcap";

    /**
     * {@inheritDoc}
     */
    @Override
    public final Session importSession(File file, Session session) throws IOException {
        // parse PCAP file
        Map<FlowKey, PcapTcpStream> streamMap = readFlows(file);

        // A null session means a new one is created; otherwise exchanges are added to the caller's
        // session.
        if (session == null) {
            session = new Session();
        }

        // HashMap iteration order is unspecified, so streams are replayed in no set order; the
        // sortChildren call runs after all of them.
        for (PcapTcpStream stream : streamMap.values()) {
            LOG.fine("分析数据流: " + stream.getKey());
            stream.buildSessions(session);
        }

        session.sortChildren(true);

        return session;
    }

    /**
     * Manual entry point that imports one fixed file, discards the result and exits the JVM.
     */
    public static void main(String[] args) throws IOException {
        File file = new File("/Users/user/Documents/workspace/charles/test/pcap/evidence03.pcap");
        PcapSessionImporter importer = new PcapSessionImporter();
        importer.importSession(file, null);
        System.exit(0);
    }

    /**
     * Reads every record, ignoring null and non-TCP results; the finally block closes the reader
     * even when parsing throws.
     */
    private static Map<FlowKey, PcapTcpStream> readFlows(File file) throws IOException {
        PcapReader reader = new PcapReader(file);

        Map<FlowKey, PcapTcpStream> tcpStreamMap = new HashMap<FlowKey, PcapTcpStream>();

        try {
            PacketRecord packet = reader.readPacket();

            while (packet != PacketRecord.EOF) {
                if (packet != null && packet instanceof TcpPacket) {
                    TcpPacket tcpPacket = (TcpPacket) packet;

                    // The key is built as source to destination; finding it in the map relies on
                    // FlowKey's equals and hashCode.
                    FlowKey key = new FlowKey(tcpPacket.getSourceInetAddress(), tcpPacket.getDestinationInetAddress(), tcpPacket.sourcePort, tcpPacket.destinationPort);
                    PcapTcpStream stream = tcpStreamMap.get(key);

                    boolean client = true;

                    // If no stream matches this direction, the swapped key is tried; a match means
                    // the packet travels from the remote side to the client.
                    if (stream == null) {
                        // try the inverse
                        stream = tcpStreamMap.get(new FlowKey(key.remoteAddress, key.clientAddress, key.remotePort, key.clientPort));
                        client = false;
                    }

                    // When neither direction is known, this packet's sender becomes the client of
                    // a new stream, so a capture that starts mid-conversation can treat the server
                    // as the client.
                    if (stream == null) {
                        // create a new stream
                        stream = new PcapTcpStream(key);
                        tcpStreamMap.put(key, stream);
                        client = true;
                    }

                    if (client) {
                        stream.addClientPacket(tcpPacket);
                    } else {
                        stream.addServerPacket(tcpPacket);
                    }

                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.finer("得到数据包从 " + tcpPacket.getSourceInetAddress() + " to " + tcpPacket.getDestinationInetAddress());
                    }
                }

                // An EOFException from a truncated record header ends the loop like a normal end
                // of file, keeping the flows read so far.
                try {
                    packet = reader.readPacket();
                } catch (EOFException e) {
                    packet = PacketRecord.EOF;
                }
            }
        } finally {
            reader.close();
        }

        return tcpStreamMap;
    }

}
