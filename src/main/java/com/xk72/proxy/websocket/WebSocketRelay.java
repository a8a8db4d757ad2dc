/*
 * Relays a WebSocket connection with one WebSocketRelay per direction, each with its own
 * reassembly buffer and inflater. pump reads each frame header and payload, unmasks a copy for
 * recording, and forwards the original bytes. frame joins fragments into messages and inflates
 * compressed ones, and record passes them to the recorder consumer. relay runs server to client on
 * the caller and client to server on a daemon thread, then marks the event complete and sends
 * null.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Relays the frames of a connection upgraded by a 101 response, both ways, unchanged, and hands
 * each complete message (then null, once closed) to the consumer a recorder put on the event under RECORDER.
 */
public final class WebSocketRelay {
    /**
     * Event attribute key; its value has to be a Consumer of WebSocketMessage, or messages are
     * dropped.
     */
    public static final String RECORDER = "com.xk72.proxy.websocket.RECORDER";

    private final ProxyEvent event;
    private final WebSocketMessage$Source source;
    /**
     * Raw deflate (nowrap) that is never reset, so the window carries over from message to message
     * in this direction.
     */
    private final Inflater inflater = new Inflater(true);
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    /**
     * Opcode of a message's first frame, kept for its continuation frames.
     */
    private int messageOpcode;
    /**
     * RSV1 bit of the first frame, which marks a compressed message.
     */
    private boolean compressed;

    private WebSocketRelay(ProxyEvent event, WebSocketMessage$Source source) {
        this.event = event;
        this.source = source;
    }

    /** Relays until either side closes; the server-to-client direction runs on the calling thread. */
    public static void relay(ProxyEvent event, InputStream clientIn, OutputStream clientOut, InputStream serverIn, OutputStream serverOut) {
        Thread up = new Thread(() -> new WebSocketRelay(event, WebSocketMessage$Source.CLIENT).pump(clientIn, serverOut),
                "WebSocket " + event.getHost());
        // Daemon, so a stuck client side does not keep the JVM alive.
        up.setDaemon(true);
        up.start();
        new WebSocketRelay(event, WebSocketMessage$Source.SERVER).pump(serverIn, clientOut);
        try {
            serverOut.close();
            // Waits at most one second for the client-to-server thread, then goes on even if it is
            // still running.
            up.join(1000);
        } catch (IOException | InterruptedException e) {
            // closing
        }
        event.setEndTime(new Date());
        event.setStatus(ProxyEventStatus.COMPLETE);
        // Null tells the recorder that both directions have finished.
        notify(event, null);
    }

    private void pump(InputStream input, OutputStream out) {
        DataInputStream in = new DataInputStream(input);
        try {
            while (true) {
                int b0 = in.read();
                // End of stream between frames is a normal close.
                if (b0 < 0) break;
                int b1 = in.readUnsignedByte();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                head.write(b0);
                head.write(b1);
                // Lengths 126 and 127 mean a 2- or 8-byte big-endian length follows: 7E 01 00
                // gives 256.
                long len = b1 & 0x7f;
                if (len >= 126) {
                    byte[] ext = new byte[len == 126 ? 2 : 8];
                    in.readFully(ext);
                    head.write(ext);
                    len = 0;
                    for (byte x : ext) len = (len << 8) | (x & 0xff);
                }
                // The mask bit in the second byte is set on frames from clients, which carry a
                // 4-byte key.
                byte[] mask = new byte[(b1 & 0x80) != 0 ? 4 : 0];
                in.readFully(mask);
                head.write(mask);
                // Lengths that cannot fit in an array end the relay through the IOException
                // handler.
                if (len > Integer.MAX_VALUE - 16) throw new IOException("WebSocket 帧过大: " + len);
                byte[] payload = new byte[(int) len];
                in.readFully(payload);
                // Only the copy is unmasked; the payload is forwarded still masked, as it was
                // received.
                byte[] data = payload.clone();
                if (mask.length == 4) {
                    for (int j = 0; j < data.length; j++) data[j] ^= mask[j & 3];
                }
                // recorded before it is passed on, so the answer it causes comes after it
                frame(b0, data);
                out.write(head.toByteArray());
                out.write(payload);
                out.flush();
            }
        } catch (EOFException e) {
            // closed mid-frame
        } catch (IOException e) {
            // the connection was closed or interrupted
        }
        try {
            out.close();
        } catch (IOException e) {
            // closed
        }
    }

    private void frame(int b0, byte[] payload) {
        int opcode = b0 & 0x0f;
        boolean fin = (b0 & 0x80) != 0;
        if (opcode >= 8) {
            // Opcode 8 is CLOSE and 9 is PING; any other opcode from 10 up is recorded as PONG.
            record(opcode == 8 ? WebSocketMessage$Type.CLOSE : opcode == 9 ? WebSocketMessage$Type.PING : WebSocketMessage$Type.PONG, payload);
            return;
        }
        // Opcode 0 continues the current message; any other opcode starts a new one and clears the
        // buffer.
        if (opcode != 0) {
            messageOpcode = opcode;
            compressed = (b0 & 0x40) != 0;
            message.reset();
        }
        message.write(payload, 0, payload.length);
        if (!fin) return;
        byte[] data = message.toByteArray();
        // Only opcode 1 counts as text; every other data opcode is recorded as BINARY.
        boolean text = messageOpcode == 1;
        WebSocketMessage$Type type = text ? WebSocketMessage$Type.TEXT : WebSocketMessage$Type.BINARY;
        if (compressed) {
            byte[] inflated = inflate(data);
            if (inflated != null) data = inflated;
            else if (text) type = WebSocketMessage$Type.ENCODED_TEXT;
        }
        record(type, data);
    }

    /** permessage-deflate: the message plus 00 00 ff ff is raw deflate data, sharing one window per direction. */
    private byte[] inflate(byte[] data) {
        inflater.setInput(concat(data, new byte[]{0, 0, (byte) 0xff, (byte) 0xff}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = inflater.inflate(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private void record(WebSocketMessage$Type type, byte[] data) {
        // The timestamp is when the message was completed, not when its first frame arrived.
        notify(event, new WebSocketMessage(source, type, data, new Date()));
    }

    /** Hands a message to the recorder; null tells it the connection has closed. */
    @SuppressWarnings("unchecked")
    private static void notify(ProxyEvent event, WebSocketMessage message) {
        Object recorder = event.getAttribute(RECORDER);
        if (recorder instanceof Consumer) {
            ((Consumer<WebSocketMessage>) recorder).accept(message);
        }
    }
}
