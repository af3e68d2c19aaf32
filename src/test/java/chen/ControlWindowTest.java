/*
 * Starts the tray program once for the whole class by running Main on the event thread, then keeps
 * its ServerControlView frame, so every test shares one window and one server on port 6404. The
 * helpers walk the content pane for labels and buttons, find a label by text prefix, poll a
 * condition for about ten seconds, and press buttons by action command. Tests that stop the server
 * start it again, because later tests expect it running. The @AfterClass method stops the server
 * before disposing the window, and main lets ServerRunTest drive the quit button in a process of
 * its own.
 */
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
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tray program's control window, built by Main.run as the program does.
 */
public class ControlWindowTest {
  static ServerControlView view;

  @BeforeClass
  public static void startTrayProgram() throws Throwable {
    // Main is run as a Runnable and waited for; the frame scan below relies on the window existing
    // once that returns.
    onEventThread(new Main());
    for (Frame f : Frame.getFrames()) {
      if (f instanceof ServerControlView) view = (ServerControlView) f;
    }
  }

  /**
   * Collects every JLabel and AbstractButton below c, depth first in component order, and appends
   * them to found, which it returns. It recurses into every Container, matched ones included.
   */
  static List<Component> parts(Container c, List<Component> found) {
    for (Component child : c.getComponents()) {
      if (child instanceof JLabel || child instanceof AbstractButton) found.add(child);
      if (child instanceof Container) parts((Container) child, found);
    }
    return found;
  }

  /**
   * Gives the first matching label, or null. The "" + concatenation turns a null label text into
   * "null" rather than throwing.
   */
  static JLabel find(String prefix) {
    for (Component c : parts(view.getContentPane(), new ArrayList<Component>())) {
      if (c instanceof JLabel && ("" + ((JLabel) c).getText()).startsWith(prefix)) return (JLabel) c;
    }
    return null;
  }

  /**
   * Checks the condition, then sleeps 100 ms between checks, and fails once tries reaches 100 with
   * the condition still false, which is about ten seconds.
   */
  static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    for (int tries = 0; !condition.getAsBoolean(); tries++) {
      assertTrue("timed out", tries < 100);
      Thread.sleep(100);
    }
  }

  static void waitFor(String labelPrefix) throws InterruptedException {
    waitUntil(() -> find(labelPrefix) != null);
  }

  /** Presses the button of the window that carries the action. */
  static void click(String action) throws Throwable {
    // Buttons are matched by action command, not by their text. doClick runs on the event thread
    // and is waited for, so the handler's synchronous work is done when click returns.
    for (Component c : parts(view.getContentPane(), new ArrayList<Component>())) {
      if (c instanceof AbstractButton && action.equals(((AbstractButton) c).getActionCommand())) {
        onEventThread(() -> ((AbstractButton) c).doClick());
        return;
      }
    }
    throw new AssertionError("no button " + action);
  }

  /** Sends one line to the running server's port. */
  static void send(String line) throws IOException {
    // This is the loopback port the server listens on. The trailing newline lets a line-reading
    // server see one whole command, and closing at once ends the connection.
    Socket socket = new Socket("127.0.0.1", 6404);
    socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
    socket.close();
  }

  @Test
  public void everyLabelAndButtonIsLaidOutInsideTheWindow() throws Throwable {
    // The window must be showing, because the check below asserts isShowing for every part.
    onEventThread(() -> view.showView());
    onEventThread(() -> {
      Container pane = view.getContentPane();
      assertEquals(new Dimension(640, 460), view.getSize());
      List<Component> parts = parts(pane, new ArrayList<Component>());
      // Twelve labels and buttons in all: adding or removing one means changing this count.
      assertEquals(12, parts.size());
      List<Rectangle> placed = new ArrayList<Rectangle>();
      for (Component c : parts) {
        // Bounds are converted to content-pane coordinates, so parts in nested panels compare with
        // the pane and with each other.
        Rectangle r = SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), pane);
        // what it shows: a label stretched to fill its row only shows its text
        r.setSize(Math.min(r.width, c.getPreferredSize().width), r.height);
        assertTrue(c + " has no size", r.width > 0 && r.height > 0);
        assertTrue(c + " lies outside", new Rectangle(pane.getSize()).contains(r));
        assertTrue(c.isShowing());
        // Each part must clear every earlier one, so any overlapping pair fails whatever their
        // order.
        for (Rectangle other : placed) {
          assertFalse(c + " overlaps " + other, r.intersects(other));
        }
        placed.add(r);
      }
    });
  }

  @Test
  public void addressLineListsTheIpv4AddressesOfNonLoopbackInterfaces() throws Exception {
    // The expected text is rebuilt from the IPv4 addresses of non-loopback interfaces, in
    // enumeration order, joined by commas with no spaces.
    List<String> addresses = new ArrayList<String>();
    for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress a : Collections.list(i.getInetAddresses())) {
        if (!i.isLoopback() && a instanceof Inet4Address) addresses.add(a.getHostAddress());
      }
    }
    assertEquals("本机地址：" + String.join(",", addresses), find("本机地址").getText());
  }

  @Test
  public void windowShowsTheRunningBundledServer() throws InterruptedException {
    waitFor("运行中");
    // The bundled package is 1.7.80, and its build-time line must not end in 未知.
    waitFor("程序版本：1.7.80");
    assertFalse(find("版本时间：").getText().endsWith("未知"));
  }

  @Test
  public void stopButtonStopsTheServerAndStartButtonStartsItAgain() throws Throwable {
    waitFor("运行中");
    // Records every text the status label takes from here on. The list is synchronized because the
    // changes are fired on the event thread while the test thread reads the list.
    List<Object> shown = Collections.synchronizedList(new ArrayList<Object>());
    find("运行中").addPropertyChangeListener("text", e -> shown.add(e.getNewValue()));
    // Action 2 stops the server, and the label must pass through exactly 关闭中 and then 未启动.
    click("2");
    waitFor("未启动");
    assertEquals(Arrays.asList("关闭中", "未启动"), shown);
    // answers probes port 6404, so this also shows the listening socket is closed.
    assertFalse(ServerRunTest.answers());
    // Action 1 starts the server again, so later tests find it running.
    click("1");
    waitFor("运行中");
  }

  @Test
  public void loginReachesTheServerOnlyWhileItRuns() throws Throwable {
    waitFor("运行中");
    assertEquals("login asked for", printedBy("4"));
    click("2");
    waitFor("未启动");
    assertEquals("", printedBy("4"));
    click("1");
    waitFor("运行中");
  }

  private static String printedBy(String action) throws Throwable {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is redirected only for the click; the finally restores it even when no
    // button carries the action.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      click(action);
    } finally {
      System.setOut(stdout);
    }
    return printed.toString("UTF-8").trim();
  }

  @Test
  public void minimizeAndCloseHideTheWindowAndTheTrayActionShowsIt() throws Throwable {
    onEventThread(() -> view.showView());
    // Action 7 hides the window and action 5 shows it, while a window-closing event must hide the
    // window rather than leave it shown.
    click("7");
    assertFalse(view.isVisible());
    onEventThread(() -> view.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, "5")));
    assertTrue(view.isVisible());
    onEventThread(() -> view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING)));
    assertFalse(view.isVisible());
  }

  @Test
  public void serverReportsShowAndHideTheWindow() throws Throwable {
    waitFor("运行中");
    onEventThread(() -> view.showView());
    // A report line with code 5 hides the window and code 4 shows it. The server hands such lines
    // on to the launcher asynchronously, hence the polling.
    send("5");
    waitUntil(() -> !view.isVisible());
    send("4");
    waitUntil(() -> view.isVisible());
  }

  @Test
  public void draggingTheBackgroundMovesTheWindow() throws Throwable {
    onEventThread(() -> {
      // Component 0 of the content pane is taken as the background that receives drags.
      Component background = view.getContentPane().getComponent(0);
      Point before = view.getLocation();
      // A press at screen (100, 100) and a drag to (130, 120) must move the window by the same 30
      // by 20.
      background.dispatchEvent(new MouseEvent(background, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10,
          100, 100, 1, false, MouseEvent.BUTTON1));
      background.dispatchEvent(new MouseEvent(background, MouseEvent.MOUSE_DRAGGED, 0,
          MouseEvent.BUTTON1_DOWN_MASK, 40, 30, 130, 120, 1, false, MouseEvent.BUTTON1));
      assertEquals(new Point(before.x + 30, before.y + 20), view.getLocation());
    });
  }

  @AfterClass
  public static void stopTrayProgram() throws Throwable {
    // Stops the server and waits for 未启动, so it is down before the window is disposed.
    click("2");
    waitFor("未启动");
    onEventThread(() -> view.dispose());
  }

  /**
   * The tray program in a process of its own, for the quit button: it starts, shows its window
   * (which keeps the process alive as a tray icon does), then quits.
   */
  public static void main(String[] args) throws Throwable {
    startTrayProgram();
    onEventThread(() -> view.showView());
    waitFor("运行中");
    // Action 3 is the quit button. ServerRunTest runs this main as its own process and expects
    // exit status 0 with no server left answering.
    click("3");
  }
}
