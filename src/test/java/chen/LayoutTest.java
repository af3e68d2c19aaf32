/*
 * Checks the project's layouts (a horizontal and a vertical LinearLayout, and AlignLayout) by
 * placing fixed-size panels in a background of a given size, all on the event thread. Each test
 * then compares every child's bounds, and the preferred size, with values worked out by hand from
 * the weights, margins and gravity.
 */
package chen;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * The layout rules that the control window rests on: weights, margins and gravity.
 */
public class LayoutTest {

  static void onEventThread(Runnable r) throws Throwable {
    try {
      EventQueue.invokeAndWait(r);
    } catch (InvocationTargetException e) {
      // invokeAndWait wraps whatever the task threw. Rethrowing the cause makes an assertion
      // failing inside the task fail the test as itself; other test classes use this helper too.
      throw e.getCause();
    }
  }

  private static JPanel box(int width, int height) {
    JPanel p = new JPanel();
    p.setPreferredSize(new Dimension(width, height));
    return p;
  }

  /**
   * As the tests bear out, -1 fills the parent, -2 keeps the preferred size, and 0 with a weight
   * takes a share of the leftover length.
   */
  private static LayoutParams params(int width, int height, int weight, int gravity) {
    LayoutParams p = new LayoutParams(width, height);
    p.weight = weight;
    p.gravity = gravity;
    return p;
  }

  /**
   * The panel is resized and the resize event fired by hand, since the layout places its children
   * from componentResized.
   */
  private static void layOut(ContainerLayout layout, int width, int height) {
    BackgroundPanel panel = layout.getBackgroundPanel();
    panel.setSize(width, height);
    layout.componentResized(new ComponentEvent(panel, ComponentEvent.COMPONENT_RESIZED));
  }

  @Test
  public void horizontalSharesLeftoverWidthByWeightAfterMargins() throws Throwable {
    onEventThread(() -> {
      LinearLayout row = new LinearLayout(0);
      JPanel a = box(40, 20), b = box(40, 10), c = box(40, 10);
      row.add(a, new LayoutParams().setMargins(10, 5, 10, 0));
      row.add(b, params(0, -1, 1, 17).setMargins(5, 10, 5, 10));
      row.add(c, params(0, -1, 2, 51));
      layOut(row, 300, 100);
      assertEquals(new Rectangle(10, 5, 40, 20), a.getBounds());
      // 300 - 40 - 20 - 10 = 230 left: a third to b, the remainder to c; b centres in its slot
      assertEquals(new Rectangle(65, 10, 76, 80), b.getBounds());
      // c starts after b's right margin at 65 + 76 + 5 = 146, and its -1 height fills all 100.
      assertEquals(new Rectangle(146, 0, 154, 100), c.getBounds());
      // preferred: the largest length per weight (40) times the total weight
      assertEquals(new Dimension(60 + 10 + 40 * 3, 30), row.getPreferredSize());
    });
  }

  @Test
  public void verticalSharesLeftoverHeightByWeightAfterMargins() throws Throwable {
    onEventThread(() -> {
      LinearLayout column = new LinearLayout(1);
      JPanel a = box(40, 20), b = box(10, 10), c = box(10, 120);
      column.add(a, new LayoutParams(-1, -2).setMargins(10, 5, 20, 5));
      column.add(b, params(-2, 0, 1, 51).setMargins(0, 10, 0, 10));
      column.add(c, params(-2, 0, 3, 81));
      layOut(column, 200, 300);
      // Leftover height is 300 less a's 20 + 10 and b's 20 of margins, which is 250. b gets 250 /
      // 4 = 62, and c gets the other 188.
      assertEquals(new Rectangle(10, 5, 170, 20), a.getBounds());
      assertEquals(new Rectangle(0, 40, 10, 62), b.getBounds());
      // b starts at 5 + 20 + 5 + 10 = 40 and c at 40 + 62 + 10 = 112. c's 10-wide box sits centred
      // at (200 - 10) / 2 = 95.
      assertEquals(new Rectangle(95, 112, 10, 188), c.getBounds());
      // The width is a's 40 plus 30 of margins. The height is a's 30, b's 20 of margins, and the
      // largest height per weight (c's 120 / 3 = 40) times the total weight 4.
      assertEquals(new Dimension(70, 30 + 20 + 40 * 4), column.getPreferredSize());
    });
  }

  @Test
  public void alignPlacesEachChildByItsGravity() throws Throwable {
    onEventThread(() -> {
      AlignLayout area = new AlignLayout();
      JPanel center = box(50, 20), corner = box(30, 10), start = box(30, 10), fill = box(1, 1);
      area.add(center, params(-2, -2, -1, 17));
      area.add(corner, params(-2, -2, -1, 85).setMargins(0, 0, 10, 5));
      area.add(start, new LayoutParams().setMargins(7, 3, 0, 0));
      area.add(fill, new LayoutParams(-1, -1).setMargins(10, 10, 10, 10));
      layOut(area, 200, 100);
      // center sits at ((200 - 50) / 2, (100 - 20) / 2) = (75, 40).
      assertEquals(new Rectangle(75, 40, 50, 20), center.getBounds());
      // corner lands inside its right and bottom margins: x = 200 - 10 - 30 = 160 and y = 100 - 5
      // - 10 = 85.
      assertEquals(new Rectangle(160, 85, 30, 10), corner.getBounds());
      assertEquals(new Rectangle(7, 3, 30, 10), start.getBounds());
      // -1 by -1 fills the area less 10 on each side, giving 180 by 80.
      assertEquals(new Rectangle(10, 10, 180, 80), fill.getBounds());
    });
  }
}
