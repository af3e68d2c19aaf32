/*
 * Maps numeric window commands to start, stop, exit, login and show or hide, and runs the server
 * on its own thread. The running flag blocks double starts. Exit while running only requests a
 * stop, and run() exits the process once the server returns. compare(code, value) is a message
 * channel forwarding server updates to the view and always returns 0.
 */
package chen;

import com.chen.servebase.Main;

import java.util.Comparator;

/**
 * 服务器控制器。
 * 
 */
public final class ServerControl implements Runnable, Comparator {

  private ControlView view;
  private boolean running = false;
  /**
   * Set by the quit command and read on the server thread when run() finishes.
   */
  private volatile boolean exitAfterStop = false;

  public ServerControl(ControlView view) {
    this.view = view;
  }

  public final void handleCommand(int action) {
    switch (action) {
      case 1: // 开启服务
        start();
        break;
      case 2: // 关闭服务
        stopServer();
        break;
      case 3: // 退出程序
        if (running) {
          exitAfterStop = true;
          stopServer();
        } else {
          System.exit(0);
        }
        break;
      case 4: // 登录
        if (running) {
          Main.showLogin(this);
        }
        break;
      case 5: // 显示窗体
        view.showView();
        break;
      case 7: // 隐藏窗体
        view.hideView();
        break;
    }
  }

  private void stopServer() {
    if (running) {
      view.setStatus("关闭中");
      Main.stopServer();
    }
  }

  public final void start() {
    if (!running) {
      running = true;
      ThreadUtil.startThread(this);
    }
  }

  public final int compare(Object a, Object b) {
    try {
      switch (AppUtil.parseLeadingInt(a.toString())) {
        case 1: // 状态
          view.setStatus(b.toString());
          break;
        case 2: // 版本
          view.setVersion(b.toString());
          break;
        case 3: // 版本时间
          view.setBuildTime(b.toString());
          break;
        case 4: // 显示控制面板
          view.setVisible(true);
          break;
        case 5: // 隐藏控制面板
          view.setVisible(false);
          view.removeTrayIcon();
          break;
      }
    } catch (Throwable e) {
      AsyncLogger.error("ServerControl", e);
    }
    return 0;
  }

  /**
   * Blocks until the server returns or throws, then clears running so start can be used again.
   */
  public final void run() {
    try {
      Main.runServer(this);
    } catch (Throwable e) {
      AsyncLogger.error("ServerControl", e);
    }
    running = false;
    view.setStatus("未启动");
    if (exitAfterStop) {
      System.exit(0);
    }
  }
}
