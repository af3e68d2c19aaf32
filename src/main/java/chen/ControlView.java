/*
 * Display callbacks through which the server controller updates or shows the window.
 */
package chen;

/**
 * 控制台接口。
 * 
 */
public interface ControlView {
  /**
   * 更新状态
   * @param text 状态
   */
  void setStatus(String text);
  void showView();
  void setVersion(String text);
  void setBuildTime(String text);
  void setVisible(boolean visible);
  void hideView();
  void removeTrayIcon();
}
