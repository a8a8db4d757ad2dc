package com.xk72.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end on a daemon thread and discards it, so a child process never blocks
 * on a full pipe.
 */
public final class StreamDrainer {

    private StreamDrainer() {
    }

    public static void drainStream(InputStream in) {
        Thread t = new Thread(() -> {
            try (InputStream is = in) {
                is.transferTo(java.io.OutputStream.nullOutputStream());
            } catch (IOException e) {
                // the process ended
            }
        }, "StreamDrainer");
        t.setDaemon(true);
        t.start();
    }
}
