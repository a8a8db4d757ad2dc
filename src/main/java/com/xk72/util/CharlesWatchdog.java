/*
 * Runs a single daemon Timer that checks the JVM for deadlocked threads after one minute and every
 * minute after that, logging their full thread dumps at SEVERE. start does nothing if already
 * running, and stop cancels the timer so start can run it again.
 */
package com.xk72.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * While the program runs, checks every minute for deadlocked threads and logs them.
 */
public final class CharlesWatchdog {
    private static final Logger logger = Logger.getLogger(CharlesWatchdog.class.getName());
    private static Timer timer;

    private CharlesWatchdog() {
    }

    public static synchronized void start() {
        if (timer != null)
            return;
        timer = new Timer("Charles 看门狗", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadMXBean mx = ManagementFactory.getThreadMXBean();
                long[] ids = mx.findDeadlockedThreads();
                // Null means no thread is deadlocked.
                if (ids == null)
                    return;
                StringBuilder sb = new StringBuilder("检测到死锁线程:");
                // Includes locked monitors and synchronizers; entries can be null for threads that
                // have since ended.
                for (ThreadInfo info : mx.getThreadInfo(ids, true, true))
                    if (info != null)
                        sb.append('\n').append(info);
                logger.severe(sb.toString());
            }
        }, 60000L, 60000L);
    }

    public static synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
