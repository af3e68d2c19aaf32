/*
 * Takes log lines from any thread and prints them in queue order on one writer thread, started
 * when the class loads. Each queued entry is a pair: a level-prefixed tag, and either a Throwable
 * or text. The writer chooses between standard error with a stack trace and a "tag: text" line on
 * standard output by the type of the second element.
 */
package chen;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 异步日志：各行入队，由一个后台守护线程写出（错误连同堆栈写到标准错误，其余写到标准输出）。
 */
public final class AsyncLogger {
  private static final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

  static {
    Thread writer = new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            Object[] line = queue.take();
            if (line[1] instanceof Throwable) {
              System.err.println(line[0]);
              ((Throwable) line[1]).printStackTrace();
            } else {
              System.out.println(line[0] + ": " + line[1]);
            }
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }, "AsyncLogger");
    // The writer is a daemon, so it never keeps the JVM alive; lines still queued when the JVM
    // exits may go unprinted.
    writer.setDaemon(true);
    writer.start();
  }

  public static void error(String tag, Throwable t) {
    queue.add(new Object[] { "E/" + tag, t });
  }

  public static void info(String tag, String text) {
    queue.add(new Object[] { "I/" + tag, text });
  }

  public static void infoFormatted(String tag, String format, Object... args) {
    info(tag, String.format(format, args));
  }

  public static void debug(String tag, String text) {
    queue.add(new Object[] { "D/" + tag, text });
  }
}
