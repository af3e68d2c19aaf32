package chen;

import static chen.LayoutTest.onEventThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chen.servebase.Main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tray program's control window, built by Main.run as the program does.
 */
public class ControlWindowTest {
  static ServerControlView view;

  @BeforeClass
  public static void startTrayProgram() throws Throwable {
    onEventThread(new Main());
    for (Frame f : Frame.getFrames()) {
      if (f instanceof ServerControlView) view = (ServerControlView) f;
    }
  }

  static List<Component> parts(Container c, List<Component> found) {
    for (Component child : c.getComponents()) {
      if (child instanceof JLabel || child instanceof AbstractButton) found.add(child);
      if (child instanceof Container) parts((Container) child, found);
    }
    return found;
  }

  /** Waits up to ten seconds for a label that starts with the text. */
  static JLabel label(String prefix) throws InterruptedException {
    for (int tries = 0; tries < 100; tries++) {
      for (Component c : parts(view.getContentPane(), new ArrayList<Component>())) {
        if (c instanceof JLabel && ("" + ((JLabel) c).getText()).startsWith(prefix)) return (JLabel) c;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no label " + prefix);
  }

  @Test
  public void everyLabelAndButtonIsLaidOutInsideTheWindow() throws Throwable {
    onEventThread(() -> view.showView());
    onEventThread(() -> {
      Container pane = view.getContentPane();
      assertEquals(new Dimension(640, 460), view.getSize());
      List<Component> parts = parts(pane, new ArrayList<Component>());
      assertEquals(12, parts.size());
      List<Rectangle> placed = new ArrayList<Rectangle>();
      for (Component c : parts) {
        Rectangle r = SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), pane);
        // what it shows: a label stretched to fill its row only shows its text
        r.setSize(Math.min(r.width, c.getPreferredSize().width), r.height);
        assertTrue(c + " has no size", r.width > 0 && r.height > 0);
        assertTrue(c + " lies outside", new Rectangle(pane.getSize()).contains(r));
        assertTrue(c.isShowing());
        for (Rectangle other : placed) {
          assertFalse(c + " overlaps " + other, r.intersects(other));
        }
        placed.add(r);
      }
    });
  }

  @Test
  public void addressLineListsTheIpv4AddressesOfNonLoopbackInterfaces() throws Exception {
    List<String> addresses = new ArrayList<String>();
    for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress a : Collections.list(i.getInetAddresses())) {
        if (!i.isLoopback() && a instanceof Inet4Address) addresses.add(a.getHostAddress());
      }
    }
    assertEquals("本机地址：" + String.join(",", addresses), label("本机地址").getText());
  }

  @Test
  public void statusReadsNotStartedWithoutAServerPackage() throws InterruptedException {
    label("未启动");
  }
}
