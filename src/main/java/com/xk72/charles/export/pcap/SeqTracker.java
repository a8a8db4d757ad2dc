package com.xk72.charles.export.pcap;

/**
 * Turns 32-bit TCP sequence numbers into offsets from the first one seen, following wrap-around:
 * each number is placed within 2^31 of the previous one.
 */
final class SeqTracker {

    private boolean started;
    private long base;
    private long last;

    long relativeOffset(int tcpSeq) {
        long seq = tcpSeq & 0xffffffffL;
        if (!started) {
            started = true;
            base = seq;
            last = 0;
            return 0;
        }
        long delta = (seq - (base + last)) & 0xffffffffL;
        if (delta >= 0x80000000L) {
            delta -= 0x100000000L;
        }
        last += delta;
        return last;
    }
}
