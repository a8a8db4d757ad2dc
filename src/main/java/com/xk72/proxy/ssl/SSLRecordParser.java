/*
 * Reads TLS handshake records from a stream until one whole ClientHello has been collected, then
 * walks its body for the version, session ID, cipher suites, server name, ALPN list and raw
 * extensions, returned as a ClientHelloInfo. Input that is not a handshake record, or not a
 * ClientHello, is refused with an SSLException.
 */
package com.xk72.proxy.ssl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * Reads a TLS ClientHello from the first records a client sends. Reads only the bytes of those records.
 */
public final class SSLRecordParser {
    private SSLRecordParser() {
    }

    public static ClientHelloInfo parseClientHello(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        // Total message size including the 4-byte handshake header; unknown until that header has
        // arrived, which may take more than one record.
        int needed = -1;
        while (needed < 0 || handshake.size() < needed) {
            int contentType = data.readUnsignedByte();
            // Record-layer version, read only to skip it.
            data.readUnsignedShort();
            int length = data.readUnsignedShort();
            // Content type 22 is handshake; empty records and records over 16640 bytes are
            // refused.
            if (contentType != 22 || length == 0 || length > 16640) {
                throw new SSLException("不是 TLS 握手记录");
            }
            byte[] fragment = new byte[length];
            data.readFully(fragment);
            handshake.write(fragment);
            if (needed < 0 && handshake.size() >= 4) {
                byte[] h = handshake.toByteArray();
                if (h[0] != 1) {
                    throw new SSLException("不是 ClientHello");
                }
                // The handshake length is 24 bits, so the header 01 00 01 fc gives needed = 4 +
                // 508 = 512.
                needed = 4 + ((h[1] & 0xff) << 16 | (h[2] & 0xff) << 8 | (h[3] & 0xff));
            }
        }
        // The view ends at the message end, so extra bytes in the last record are ignored; a body
        // shorter than its fields makes ByteBuffer throw BufferUnderflowException.
        ByteBuffer b = ByteBuffer.wrap(handshake.toByteArray(), 4, needed - 4);
        int version = b.getShort() & 0xffff;
        // Skips the 32-byte client random.
        b.position(b.position() + 32);
        byte[] sessionId = bytes(b, b.get() & 0xff);
        int suiteBytes = b.getShort() & 0xffff;
        CipherSuite[] suites = new CipherSuite[suiteBytes / 2];
        for (int i = 0; i < suites.length; i++) {
            suites[i] = new CipherSuite(b.getShort() & 0xffff);
        }
        int compressionMethods = b.get() & 0xff;
        // Compression methods are skipped after their one-byte count.
        b.position(b.position() + compressionMethods);
        List<SSLExtension> extensions = new ArrayList<>();
        List<String> alpn = null;
        String serverName = null;
        // Extensions are optional; their block starts with a two-byte total length.
        if (b.remaining() >= 2) {
            int end = (b.getShort() & 0xffff) + b.position();
            while (b.position() + 4 <= end) {
                int type = b.getShort() & 0xffff;
                byte[] ext = bytes(b, b.getShort() & 0xffff);
                extensions.add(new SSLExtension(type, ext));
                ByteBuffer e = ByteBuffer.wrap(ext);
                if (type == 0 && ext.length > 5) {
                    // Skips the 2-byte list length and the 1-byte name type; only the first name
                    // is read.
                    e.position(3);
                    serverName = new String(bytes(e, e.getShort() & 0xffff), StandardCharsets.US_ASCII);
                } else if (type == 16 && ext.length > 2) {
                    alpn = new ArrayList<>();
                    // Skips the 2-byte list length; each protocol name then has a one-byte length.
                    e.position(2);
                    while (e.hasRemaining()) {
                        alpn.add(new String(bytes(e, e.get() & 0xff), StandardCharsets.US_ASCII));
                    }
                } else if (type == 43 && ext.length > 1) {
                    // supported_versions: the highest known version wins over the legacy field
                    for (int i = 1; i + 1 < ext.length; i += 2) {
                        // Entries follow the one-byte list length; codes unknown to SSLProtocol
                        // are passed over, so legacy 0x0303 with 0x0304 listed gives TLSv1_3.
                        int v = (ext[i] & 0xff) << 8 | (ext[i + 1] & 0xff);
                        if (SSLProtocol.forCode(v) != null && v > version) {
                            version = v;
                        }
                    }
                }
            }
        }
        SSLProtocol protocol = SSLProtocol.forCode(version);
        if (protocol == null) {
            throw new SSLException("未知的协议版本: " + Integer.toHexString(version));
        }
        return new ClientHelloInfo(protocol, sessionId, suites, alpn, serverName, extensions);
    }

    private static byte[] bytes(ByteBuffer b, int length) {
        byte[] result = new byte[length];
        b.get(result);
        return result;
    }
}
