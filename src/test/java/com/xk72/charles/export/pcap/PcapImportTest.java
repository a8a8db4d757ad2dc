/*
 * Writes a classic pcap capture of one TCP connection: a handshake, then two request/response
 * exchanges on the same connection. It then imports the capture with PcapSessionImporter and
 * checks the two transactions rebuilt from it. packet() builds each Ethernet, IPv4 and TCP frame
 * by hand. Sequence and acknowledgement numbers advance by payload length, matching the stream
 * offsets in each direction.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PcapImportTest {
    private static final byte[] CLIENT = {10, 0, 0, 1}, SERVER = {10, 0, 0, 2};

    @Test
    void importsTwoKeptAliveExchangesWithBodiesAndTimes(@TempDir File dir) throws IOException {
        String req1 = "GET /a/b?x=1 HTTP/1.1\r\nHost: example.test\r\n\r\n";
        String resp1 = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";
        String req2 = "POST /c HTTP/1.1\r\nHost: example.test:8080\r\nContent-Length: 3\r\n\r\nabc";
        String resp2 = "HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\nnope";
        File file = new File(dir, "t.pcap");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // DataOutputStream writes big-endian, so the magic and every later field are
            // big-endian. The header holds version 2.4, zero time zone and accuracy, snap length
            // 65535 and link type 1, which is Ethernet.
            out.writeInt(0xA1B2C3D4);
            out.writeShort(2);
            out.writeShort(4);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(65535);
            out.writeInt(1);
            // Flags 0x02 are SYN, 0x12 SYN+ACK and 0x18 PSH+ACK. Each SYN takes one sequence
            // number, so client data starts at 1001 and server data at 5001.
            packet(out, 1000_000, true, 1000, 0, 0x02, "");
            packet(out, 1000_010, false, 5000, 1001, 0x12, "");
            packet(out, 1000_020, true, 1001, 5001, 0x18, req1);
            packet(out, 1000_050, false, 5001, 1001 + req1.length(), 0x18, resp1);
            // req1 is 45 bytes, so the second request starts at sequence 1046, and each ack is the
            // peer's next expected byte.
            packet(out, 1001_000, true, 1001 + req1.length(), 5001 + resp1.length(), 0x18, req2);
            packet(out, 1001_100, false, 5001 + resp1.length(), 1001 + req1.length() + req2.length(), 0x18, resp2);
        }

        Session session = new PcapSessionImporter().importSession(file, null);

        List<?> txs = session.getTransactions();
        assertEquals(2, txs.size());
        // Transaction order is not asserted, so each one is picked by its path.
        Transaction t1 = (Transaction) txs.stream().filter(t -> "/a/b".equals(((Transaction) t).getPath())).findFirst().get();
        Transaction t2 = (Transaction) txs.stream().filter(t -> "/c".equals(((Transaction) t).getPath())).findFirst().get();
        assertEquals("example.test", t1.getHost());
        assertEquals("x=1", t1.getQuery());
        assertEquals(200, t1.getResponseStatus());
        assertArrayEquals("hello".getBytes(), t1.getResponseBody());
        // Start time is the first request packet at 1000_020, not the SYN at 1000_000; response
        // begin is the first response packet.
        assertEquals(1000_020L, t1.getStartTime().getTime());
        assertEquals(1000_050L, t1.getResponseBeginTime().getTime());
        // Port 8080 comes from the Host header even though the TCP port is 80.
        assertEquals(8080, t2.getPort());
        assertEquals("POST", t2.getMethod());
        assertArrayEquals("abc".getBytes(), t2.getRequestBody());
        assertEquals(404, t2.getResponseStatus());
        assertArrayEquals("nope".getBytes(), t2.getResponseBody());
        assertEquals(1001_000L, t2.getStartTime().getTime());
        // End time is the time of the last response packet.
        assertEquals(1001_100L, t2.getEndTime().getTime());
    }

    /** An Ethernet/IPv4/TCP frame; time in milliseconds. */
    private static void packet(DataOutputStream out, long millis, boolean fromClient, int seq, int ack, int flags, String payload) throws IOException {
        // ISO-8859-1 maps each character to one byte, so the payload length equals the string
        // length used in the sequence arithmetic.
        byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.write(new byte[12]);
        f.writeShort(0x0800);
        f.writeByte(0x45);
        f.writeByte(0);
        f.writeShort(40 + data.length);
        f.writeInt(0);
        f.writeByte(64);
        f.writeByte(6);
        f.writeShort(0);
        f.write(fromClient ? CLIENT : SERVER);
        f.write(fromClient ? SERVER : CLIENT);
        f.writeShort(fromClient ? 50000 : 80);
        f.writeShort(fromClient ? 80 : 50000);
        f.writeInt(seq);
        f.writeInt(ack);
        f.writeByte(0x50);
        f.writeByte(flags);
        f.writeShort(65535);
        f.writeInt(0);
        f.write(data);
        // The record header gives seconds and microseconds, so 1000_020 ms becomes 1000 s and 20
        // 000 µs. Captured and original lengths are both the full frame size.
        out.writeInt((int) (millis / 1000));
        out.writeInt((int) (millis % 1000) * 1000);
        out.writeInt(frame.size());
        out.writeInt(frame.size());
        out.write(frame.toByteArray());
    }
}
