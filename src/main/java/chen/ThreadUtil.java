/*
 * Starts runnables on new threads and reports whether the caller is on the AWT dispatch thread.
 */
package chen;

import java.awt.EventQueue;

/**
 * 线程工具。
 */
public final class ThreadUtil {
  public static void startThread(Runnable r) {
    new Thread(r).start();
  }

  public static boolean isAwtThread() {
    return EventQueue.isDispatchThread();
  }
}
