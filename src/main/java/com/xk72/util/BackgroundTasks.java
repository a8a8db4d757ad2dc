package com.xk72.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs off the event thread on a shared pool of daemon threads.
 */
public final class BackgroundTasks {

    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "后台任务");
        t.setDaemon(true);
        return t;
    });

    private BackgroundTasks() {
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
