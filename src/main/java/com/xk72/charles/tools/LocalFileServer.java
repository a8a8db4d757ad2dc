/*
 * Serves one file over HTTP on a free loopback port. The constructor opens the listening socket so
 * getPort is known before run starts. run accepts connections on the calling thread and hands each
 * to a daemon thread running serve, until accept waits 30 seconds with no connection or fails.
 * serve reads the request head with readHead, skips any body, then answers with the file or a 404
 * and closes the connection after that one response.
 */
package com.xk72.charles.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small HTTP server on a loopback port that answers every request with one local file. Map
 * Local points a request at it; it stops after a while without connections.
 */
public class LocalFileServer implements Runnable {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.tools.LocalFileServer");
    /**
     * accept gives up after this many milliseconds without a connection, which ends run.
     */
    private static final int IDLE_MILLIS = 30000;

    private final File file;
    private final ServerSocket serverSocket;

    public LocalFileServer(File file) throws IOException {
        this.file = file;
        this.serverSocket = createServerSocket();
        serverSocket.setSoTimeout(IDLE_MILLIS);
    }

    protected ServerSocket createServerSocket() throws IOException {
        // Port 0 picks any free port, and a null host name resolves to the loopback address, so
        // only this machine can connect.
        return new ServerSocket(0, 50, InetAddress.getByName(null));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        // Closing the server socket when the loop ends frees the port; sockets already accepted
        // are closed by their own threads.
        try (ServerSocket ss = serverSocket) {
            while (true) {
                Socket socket = ss.accept();
                Thread t = new Thread(() -> serve(socket), "LocalFileServer " + getPort());
                t.setDaemon(true);
                t.start();
            }
        } catch (SocketTimeoutException e) {
            // idle: stop listening
        } catch (IOException e) {
            logger.log(Level.FINE, "本地文件服务器: " + e, e);
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String lower = head.toLowerCase(Locale.ROOT);
            // Searching with the leading newline finds only a header at the start of a line, never
            // text inside the request line.
            int cl = lower.indexOf("\ncontent-length:");
            if (cl != -1) {
                int end = lower.indexOf('\n', cl + 1);
                // Offset 16 is the length of "\ncontent-length:"; e.g. "\nContent-Length: 12"
                // skips 12 bytes, reading the request body off before the reply.
                long length = Long.parseLong(head.substring(cl + 16, end == -1 ? head.length() : end).trim());
                in.skipNBytes(length);
            }
            // A HEAD request gets the same status and headers, length included, but no body.
            boolean headOnly = head.startsWith("HEAD ");
            OutputStream out = s.getOutputStream();
            if (!file.isFile()) {
                byte[] body = ("未找到: " + file).getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!headOnly) {
                    out.write(body);
                }
            } else {
                // The type is guessed from the file name's extension, with
                // application/octet-stream when nothing matches.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type != null ? type : "application/octet-stream") + "\r\nContent-Length: "
                        + file.length() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!headOnly) {
                    try (InputStream fin = new FileInputStream(file)) {
                        fin.transferTo(out);
                    }
                }
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "本地文件服务器: " + e, e);
        }
    }

    /** Reads the request line and headers up to the blank line; null at end of stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // state counts newlines in a row with carriage returns ignored, so a blank line ends the
        // head whether lines end in CRLF or LF; the text returned keeps the LFs and drops the CRs.
        int state = 0;
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c != '\r') {
                buf.write(c);
                state = c == '\n' ? state + 1 : 0;
                if (state == 2) {
                    return buf.toString(StandardCharsets.ISO_8859_1);
                }
            }
        }
        // End of stream before a blank line gives null, and serve then closes without answering.
        return null;
    }
}
