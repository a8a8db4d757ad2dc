package com.xk72.proxy.socks;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyChannel;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.http.HttpProxyServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * A SOCKS5 proxy server (CONNECT, no authentication). When the client's first bytes are an HTTP
 * request the connection is served like proxied HTTP to the agreed destination; anything else
 * is handled as a CONNECT tunnel (SSL proxied when it is TLS and the location is chosen).
 */
public class SocksProxyServer extends HttpProxyServer {
    /** How long to wait for the client to speak first before tunnelling as it is. */
    private static final int PEEK_TIMEOUT = 1000;
    private static final String[] METHODS = {"GET ", "POST", "PUT ", "HEAD", "DELE", "OPTI", "PATC", "TRAC"};

    @Override
    protected void handleConnection(Connection connection) throws IOException {
        ProxyChannel channel = connection.getChannel();
        DataInputStream in = new DataInputStream(channel.getInputStream());
        OutputStream out = channel.getOutputStream();
        if (in.readUnsignedByte() != 5) throw new IOException("不支持的 SOCKS 版本");
        boolean noAuth = false;
        for (int n = in.readUnsignedByte(); n > 0; n--) noAuth |= in.readUnsignedByte() == 0;
        out.write(new byte[]{5, (byte) (noAuth ? 0 : 0xff)});
        out.flush();
        if (!noAuth) return;
        in.readUnsignedByte();
        int command = in.readUnsignedByte();
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        String host;
        if (type == 1 || type == 4) {
            byte[] address = new byte[type == 1 ? 4 : 16];
            in.readFully(address);
            host = InetAddress.getByAddress(address).getHostAddress();
        } else if (type == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, StandardCharsets.ISO_8859_1);
        } else {
            reply(out, 8);
            return;
        }
        int port = in.readUnsignedShort();
        if (command != 1) {
            reply(out, 7);
            return;
        }
        reply(out, 0);

        byte[] first = null;
        Socket socket = channel.getSocket();
        int timeout = socket.getSoTimeout();
        socket.setSoTimeout(PEEK_TIMEOUT);
        try {
            first = channel.peekInput().readNBytes(4);
        } catch (SocketTimeoutException e) {
            // the server speaks first
        } finally {
            socket.setSoTimeout(timeout);
        }
        if (first != null && isHttp(first)) {
            createHandler(new Connection.Route("http", host, port)).handle(connection);
        } else {
            // nothing to look at yet: a plain tunnel, which reads nothing first
            HttpProxyHandler handler = first == null ? new HttpProxyHandler(this, null) : createHandler(null);
            handler.handleConnect(connection, host, port);
        }
    }

    private static boolean isHttp(byte[] first) {
        String s = new String(first, StandardCharsets.ISO_8859_1);
        for (String m : METHODS) if (m.equals(s)) return true;
        return false;
    }

    /** A reply with the given status and an unspecified bound address. */
    private static void reply(OutputStream out, int status) throws IOException {
        out.write(new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }
}
