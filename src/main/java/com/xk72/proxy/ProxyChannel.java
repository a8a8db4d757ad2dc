package com.xk72.proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * A byte channel over a socket. peekInput() lets a handler look at the first bytes a client sends
 * (e.g. a TLS ClientHello) without consuming them. Subclasses (e.g. an SSL channel) give other
 * streams over the same socket through the protected constructor.
 */
public class ProxyChannel implements Closeable {
    private static final int PEEK_LIMIT = 16384 + 5;

    protected final Socket socket;
    protected final InputStream in;
    protected final OutputStream out;
    private byte[] peeked;

    public ProxyChannel(Socket socket) throws IOException {
        this(socket, new BufferedInputStream(socket.getInputStream(), PEEK_LIMIT), socket.getOutputStream());
    }

    protected ProxyChannel(Socket socket, InputStream in, OutputStream out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    public Socket getSocket() {
        return socket;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * The next bytes the peer sends, left unread in getInputStream(). It blocks for the first
     * bytes (at most 5); when they start a TLS record it reads that whole record. Empty at end of
     * stream.
     */
    public synchronized InputStream peekInput() throws IOException {
        if (peeked == null) {
            byte[] buf = new byte[PEEK_LIMIT];
            in.mark(PEEK_LIMIT);
            int n = 0;
            try {
                int r = in.read(buf, 0, 5);
                if (r > 0) {
                    n = r;
                    if (buf[0] == 0x16) {
                        while (n < 5 && (r = in.read(buf, n, 5 - n)) > 0) n += r;
                        int want = n < 5 ? n : Math.min(PEEK_LIMIT, 5 + (((buf[3] & 0xff) << 8) | (buf[4] & 0xff)));
                        while (n < want && (r = in.read(buf, n, want - n)) > 0) n += r;
                    }
                }
            } finally {
                in.reset();
            }
            peeked = Arrays.copyOf(buf, n);
        }
        return new ByteArrayInputStream(peeked);
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
