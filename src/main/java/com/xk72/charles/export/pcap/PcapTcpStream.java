/*
 * Holds the packets of one TCP connection, split by direction, and replays them as HTTP exchanges
 * into a Session. buildSessions gives each packet a sequence-relative offset and finds each side's
 * SYN offset and furthest byte. It then copies the payloads into two byte arrays at those
 * positions, so reordered or retransmitted segments land in place. The arrays feed an
 * HttpProxyServer through HttpPassage with discarded outputs, and a SessionRecorder listener adds
 * each event to the session. Timestamps come from mapping consumed byte counts back to packets.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolPorts;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionRecorder;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ServerConnection;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpPassage;
import com.xk72.proxy.http.HttpProxyServer;
import com.xk72.proxy.http.HttpUtils$UnsupportedProtocolException;
import com.xk72.proxy.io.CountingInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.NullOutputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TCP packet stream.
 */
final class PcapTcpStream {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.export.pcap.TCPStream");
    /**
     * The key's client side is the sender of the first packet readFlows saw for this connection.
     */
    private final FlowKey key;
    /**
     * Both lists keep capture order; the add methods append to them, and buildSessions later
     * writes each packet's streamOffset.
     */
    private final List<TcpPacket> clientPackets = new ArrayList<TcpPacket>();
    private final List<TcpPacket> serverPackets = new ArrayList<TcpPacket>();

    public PcapTcpStream(FlowKey key) {
        this.key = key;
    }

    /**
     * Scans in list order and returns the first packet whose payload ends beyond pos, or null if
     * none reaches it. The lists are in capture order, not offset order. Example: with ends at 101
     * and 151, pos 120 yields the second packet.
     */
    private static TcpPacket findPacket(List<TcpPacket> list, long pos) {
        for (TcpPacket pckt : list) {
            if (pckt.streamOffset + pckt.payload.length > pos) {
                return pckt;
            }
        }
        return null;
    }

    /**
     * Returns null when no packet reaches that far, and that null is passed straight to the event
     * setters.
     */
    private static Date findTimestamp(List<TcpPacket> list, long pos) {
        // callers pass start + byte index; that byte sits at sequence offset start + 1 + index
        TcpPacket pckt = findPacket(list, pos + 1);
        if (pckt != null) {
            return new Date(pckt.timestampMillis);
        } else {
            return null;
        }
    }

    /**
     * Returns false, recording nothing, unless both directions include a SYN and payload
     * positions. Otherwise it returns true, even when replay stops early on an error.
     */
    public final boolean buildSessions(Session rootSession) {
        final boolean isLogFine = LOG.isLoggable(Level.FINE);

        boolean clientIsDefinite = false, serverIsDefinite = false;
        Long clientStartCount = null;
        Long serverStartCount = null;
        Long clientMaxStreamPosition = null;
        Long serverMaxStreamPosition = null;

        SeqTracker clientSeqTracker = new SeqTracker();

        for (TcpPacket packet : clientPackets) {
            // Each direction gets its own tracker, because each side numbers its bytes in its own
            // sequence space.
            long offset = clientSeqTracker.relativeOffset(packet.sequenceNumber);
            packet.streamOffset = offset;

            if (packet.synFlag) {
                if (isLogFine) LOG.fine("导出 #" + packet.sequenceNumber + " SYN");
                clientIsDefinite = true;
                // The SYN's offset becomes the start of that direction's data; if several SYNs
                // appear, the last one wins.
                clientStartCount = offset;
            }

            if (packet.payload != null) {
                if (isLogFine) LOG.fine("导出 #" + packet.sequenceNumber + " 有效载荷 " + packet.payload.length);

                // Tracks the furthest byte end, for example offset 1 with 100 bytes gives 101.
                if (clientMaxStreamPosition == null || offset + packet.payload.length > clientMaxStreamPosition) {
                    clientMaxStreamPosition = offset + packet.payload.length;
                }
            }
        }

        SeqTracker serverSeqTracker = new SeqTracker();

        for (TcpPacket packet : serverPackets) {
            long offset = serverSeqTracker.relativeOffset(packet.sequenceNumber);
            packet.streamOffset = offset;

            if (packet.synFlag) {
                if (isLogFine) LOG.fine("导入 #" + packet.sequenceNumber + " SYN");
                serverIsDefinite = true;
                serverStartCount = offset;
            }

            if (packet.payload != null) {
                if (isLogFine) LOG.fine("导入 #" + packet.sequenceNumber + " 有效载荷 " + packet.payload.length);

                if (serverMaxStreamPosition == null || offset + packet.payload.length > serverMaxStreamPosition) {
                    serverMaxStreamPosition = offset + packet.payload.length;
                }
            }
        }

        // Requiring a SYN from each side means connections whose handshake was not captured
        // produce no exchanges.
        if (!clientIsDefinite || !serverIsDefinite || clientMaxStreamPosition == null || serverMaxStreamPosition == null) {
            // uh oh, something fishy
            return false;
        }

        if (isLogFine) {
            LOG.fine("超出范围: #" + clientStartCount + " -> #" + clientMaxStreamPosition);
            LOG.fine("在范围内: #" + serverStartCount + " -> #" + serverMaxStreamPosition);
        }

        // Example: a SYN at 0 and data at offsets 1 to 100 give a maximum of 101 and an array of
        // 101. That is one byte more than the data, because the SYN uses a sequence number; the
        // actual lengths below trim the extra.
        int clientMaxStreamLength = (int) (clientMaxStreamPosition - clientStartCount);
        int serverMaxStreamLength = (int) (serverMaxStreamPosition - serverStartCount);

        if (isLogFine) LOG.fine("导出长度估计: " + clientMaxStreamLength);
        if (isLogFine) LOG.fine("导入长度估计: " + serverMaxStreamLength);

        byte[] clientData = new byte[clientMaxStreamLength];
        byte[] serverData = new byte[serverMaxStreamLength];

        int actualClientStreamLength = 0, actualServerStreamLength = 0;

        for (TcpPacket packet : clientPackets) {
            byte[] payload = packet.payload;
            if (payload.length > 0) {
                // The −1 skips the SYN's sequence number, so offset 1 with start 0 lands at index
                // 0. Retransmitted segments overwrite the same bytes.
                int payloadOffset = (int) (packet.streamOffset - clientStartCount - 1);
                System.arraycopy(payload, 0, clientData, payloadOffset, payload.length);
                // The actual length is the furthest byte written; it bounds the input stream below
                // so the unused trailing byte is never read.
                actualClientStreamLength = Math.max(actualClientStreamLength, payloadOffset + payload.length);
            }
        }

        for (TcpPacket packet : serverPackets) {
            byte[] payload = packet.payload;
            if (payload.length > 0) {
                int payloadOffset = (int) (packet.streamOffset - serverStartCount - 1);
                System.arraycopy(payload, 0, serverData, payloadOffset, payload.length);
                actualServerStreamLength = Math.max(actualServerStreamLength, payloadOffset + payload.length);
            }
        }

        // construct a fake proxy
        ProxyServer server = new HttpProxyServer();
        // The replay reaches rootSession only through this listener.
        server.addListener(new SessionRecorder(rootSession));

        // The counting wrappers let the loop turn bytes consumed into stream positions for
        // timestamp lookups.
        CountingInputStream clientByteStream = new CountingInputStream(new ByteArrayInputStream(clientData, 0, actualClientStreamLength));
        CountingInputStream serverByteStream = new CountingInputStream(new ByteArrayInputStream(serverData, 0, actualServerStreamLength));
        HttpInputStream clientIntStream = new HttpInputStream(clientByteStream);
        HttpInputStream serverIntStream = new HttpInputStream(serverByteStream);

        // One iteration per request and response on the connection; i > 0 marks the exchange as
        // kept alive.
        for (int i = 0; ; i++) {
            ProxyEvent event = new ProxyEvent(server);

            try {
                // The start time comes from the packet holding the next unread client byte.
                Date timestamp = findTimestamp(clientPackets, clientStartCount + clientByteStream.getCount());

                event.setStartTime(timestamp);
                event.setRequestBeginTime(timestamp);
                event.setClientAddress(key.clientAddress);
                event.setClientPort(key.clientPort);
                event.setKeptAlive(i > 0);
                event.setClientKeptAlive(i > 0);

                final HttpFields requestHeader;

                try {
                    // Running out of client data before a request header is the normal end of the
                    // connection.
                    requestHeader = clientIntStream.readHeader(true);
                } catch (EOFException e) {
                    break;
                }

                server.requestStarted(event);

                event.setRequestHeader(requestHeader);
                event.setMethod(requestHeader.getRequestMethod());
                event.setProtocolVersion(requestHeader.getRequestProtocolVersion());

                final String requestString = requestHeader.getRequestString();

                try {
                    // An absolute URL in the request line supplies protocol, host, port, path and
                    // query directly.
                    final URL url = UrlUtil.parse(requestString);
                    event.setProtocol(url.getProtocol());
                    event.setHost(url.getHost());
                    event.setPort(url.getPort());
                    event.setPath(url.getPath());
                    event.setQuery(url.getQuery());
                } catch (MalformedURLException e) {
                    // For a path-only request line, the host and port come from the Host header,
                    // so "example.com:8080" gives host example.com and port 8080. A Host header
                    // without a port gives −1, and a missing header falls back to the connection's
                    // remote endpoint.
                    event.setProtocol("http");
                    event.setFile(requestString);

                    final String host = requestHeader.getHost();
                    if (host != null) {
                        int index = host.indexOf(':');
                        if (index != -1) {
                            event.setHost(host.substring(0, index));
                            event.setPort(Integer.parseInt(host.substring(index + 1)));
                        } else {
                            event.setHost(host);
                            event.setPort(-1);
                        }
                    } else {
                        event.setHost(key.remoteAddress.getHostAddress());
                        event.setPort(key.remotePort);
                    }
                }

                try {
                    // An unsupported protocol leaves the default port unset, without failing the
                    // exchange.
                    event.setDefaultPort(ProtocolPorts.getDefaultPort(event.getProtocol()));
                } catch (HttpUtils$UnsupportedProtocolException e) {
                    // Ah well
                }

                server.requestParsed(event);

                // this happens immediately
                server.connecting(event);
                server.connected(event);

                event.setRemoteAddress(key.remoteAddress);
                event.setRemotePort(key.remotePort);

                // The connection reads from the server byte stream, and both outputs go to null
                // streams, so relaying only consumes captured input.
                ServerConnection connection = new ServerConnection(null, null, serverIntStream, new HttpOutputStream(new NullOutputStream()));
                HttpPassage passage = new HttpPassage(server, event, clientIntStream, new HttpOutputStream(new NullOutputStream()), connection, false, true);
                // Relaying consumes the request, including its body, from the client stream, which
                // advances its count.
                passage.relayRequest(requestHeader, false, false);

                // The −1 points at the last byte consumed, so the request completion time comes
                // from the packet holding it. The response begin time comes from the next unread
                // server byte.
                Date dateRequestCompleteTime = findTimestamp(clientPackets, clientStartCount + (int) clientByteStream.getCount() - 1);
                Date dateResponseBeginTime = findTimestamp(serverPackets, serverStartCount + (int) serverByteStream.getCount());

                // Reading and relaying the response consumes server bytes; a true result ends the
                // loop after this exchange is recorded.
                boolean done = passage.relayResponse(requestHeader, passage.readResponseHeader(false), false, false, false);
                Date dateEndTime = findTimestamp(serverPackets, serverStartCount + (int) serverByteStream.getCount() - 1);

                // The start times are set again after relaying, together with the later times, so
                // the completed event carries the times derived from the capture.
                event.setStartTime(timestamp);
                event.setRequestBeginTime(timestamp);
                event.setRequestCompleteTime(dateRequestCompleteTime);
                event.setResponseBeginTime(dateResponseBeginTime);
                event.setEndTime(dateEndTime);

                server.requestCompleted(event);

                if (done) {
                    break;
                }
            } catch (IOException e) {
                // Any failure marks the event as failed and stops replaying this connection;
                // exchanges already completed stay in the session. A failure inside requestFailed
                // is ignored.
                LOG.log(Level.WARNING, e.toString(), e);
                event.setException(e);

                try {
                    server.requestFailed(event);
                } catch (ProxyException e1) {
                    // Ignore
                }
                break;
            } catch (ProxyException e) {
                LOG.log(Level.WARNING, e.toString(), e);
                event.setException(e);

                try {
                    server.requestFailed(event);
                } catch (ProxyException e1) {
                    // Ignore
                }
                break;
            }
        }

        return true;
    }

    /**
     * Adds a client packet.
     */
    public final void addClientPacket(TcpPacket packet) {
        clientPackets.add(packet);
    }

    /**
     * Adds a server packet.
     */
    public final void addServerPacket(TcpPacket packet) {
        serverPackets.add(packet);
    }

    public final FlowKey getKey() {
        return key;
    }

}
