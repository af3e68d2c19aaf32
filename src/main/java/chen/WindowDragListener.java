/*
 * Moves a window by the mouse's screen movement while dragging a component it listens on.
 */
package chen;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * 窗体拖动监听。
 * 
 */
public final class WindowDragListener extends MouseAdapter {
  private Point pressPoint = null;
  private Window window;

  public WindowDragListener(Window window) {
    this.window = window;
  }

  public final void mousePressed(MouseEvent e) {
    pressPoint = e.getLocationOnScreen();
  }

  public final void mouseExited(MouseEvent e) {}

  public final void mouseEntered(MouseEvent e) {}

  /**
   * Moves by the step since the previous event, then makes this point the reference: (100,100) to
   * (105,98) shifts the bounds by (5,-2).
   */
  public final void mouseDragged(MouseEvent e) {
    Point point = e.getLocationOnScreen();
    if (pressPoint != null) {
      int dx = point.x - pressPoint.x;
      int dy = point.y - pressPoint.y;
      Rectangle bounds = window.getBounds();
      bounds.x += dx;
      bounds.y += dy;
      window.setBounds(bounds);
    }
    pressPoint = point;
  }
}
