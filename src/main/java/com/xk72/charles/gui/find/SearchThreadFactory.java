/*
 * Creates named daemon threads for find searches, so a running search does not keep the JVM alive.
 */
package com.xk72.charles.gui.find;

import java.util.concurrent.ThreadFactory;

final class SearchThreadFactory
        implements ThreadFactory
{
  public final Thread newThread(Runnable r)
  {
    Thread th = new Thread(r, "查找搜索线程");
    th.setDaemon(true);
    return th;
  }
}
