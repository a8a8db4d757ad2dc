/*
 * Starts each given local file server on its own thread, named after its port. The thread is a
 * daemon, so it never keeps the JVM alive.
 */
package com.xk72.util;

import com.xk72.charles.tools.LocalFileServer;

/**
 * Runs helper servers on daemon threads.
 */
public final class Servers {

    private Servers() {
    }

    public static void register(LocalFileServer server) {
        Thread t = new Thread(server, "Server " + server.getPort());
        t.setDaemon(true);
        t.start();
    }
}
