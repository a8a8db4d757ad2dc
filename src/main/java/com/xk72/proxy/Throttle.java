package com.xk72.proxy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Throttling of one exchange: bytes go out in MTU-sized packets, each direction paced to its
 * bandwidth, and the response waits the latency first.
 */
public class Throttle {
    private final double downRate;
    private final double upRate;
    private final int latency;
    private final int mtu;
    private long downStart;
    private long upStart;
    private long downBytes;
    private long upBytes;

    /** Rates in bytes per second (0 = unlimited), latency in ms, packet size in bytes. */
    public Throttle(double downRate, double upRate, int latency, int mtu) {
        this.downRate = downRate;
        this.upRate = upRate;
        this.latency = latency;
        this.mtu = mtu > 0 ? mtu : 1500;
    }

    /** Waits the latency. */
    public void delay() {
        sleep(latency);
    }

    /** Writes the bytes in packets, each when the bandwidth of its direction allows (down: towards the client). */
    public void write(OutputStream out, byte[] b, int off, int len, boolean down) throws IOException {
        while (len > 0) {
            int n = Math.min(len, mtu);
            pace(n, down);
            out.write(b, off, n);
            out.flush();
            off += n;
            len -= n;
        }
    }

    private void pace(int n, boolean down) {
        double rate = down ? downRate : upRate;
        if (rate <= 0) return;
        long now = System.nanoTime();
        long due;
        synchronized (this) {
            if (down ? downBytes == 0 : upBytes == 0) {
                if (down) downStart = now;
                else upStart = now;
            }
            long sent = down ? downBytes : upBytes;
            due = (down ? downStart : upStart) + (long) (sent * 1e9 / rate);
            if (down) downBytes += n;
            else upBytes += n;
        }
        sleep((due - now) / 1000000);
    }

    private static void sleep(long ms) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
