/*
 * Undecorated, always-on-top window showing server status, version, build time and local IPv4
 * addresses, with start, stop, quit, login and minimize buttons. Each button's action command is a
 * number that actionPerformed parses and hands to the ServerControl created here. That controller
 * reports back through the ControlView methods. Closing or minimizing hides the window behind a
 * tray icon, and clicking the icon shows it again.
 */
package chen;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * 服务器控制窗体。
 * 
 */
public final class ServerControlView extends JFrame
    implements ControlView, ActionListener {

  private ServerControl serverControl;
  private WindowDragListener dragListener;
  private JLabel statusLabel;
  private JLabel versionLabel;
  private JLabel buildTimeLabel;
  private JLabel addressLabel;
  // button background image
  private BufferedImage buttonSheet;
  private TrayIcon trayIcon = null;
  // fonts
  private Font buttonFont;

  /**
   * The controller, drag listener, button sheet and font must exist before buildUi uses them. The
   * server starts last, so its status callbacks find the labels already built.
   */
  public ServerControlView() {
    super("云桥点餐中心");
    super.setUndecorated(true);
    this.serverControl = new ServerControl(this);
    this.dragListener = new WindowDragListener(this);
    this.buttonSheet = UiUtils.loadImage("/drawable/bt.png");
    // A default button font enlarged to 16 points, used only for captions drawn into button
    // images.
    this.buttonFont = new JButton().getFont().deriveFont(16f);
    buildUi();
    super.setResizable(false);
    super.setAlwaysOnTop(true);
    super.setIconImage(UiUtils.loadImage("/drawable/icon_small.png"));
    this.serverControl.start();
  }

  private void buildUi() {
    // 按钮布局
    LinearLayout buttonLayout = new LinearLayout(0);
    LayoutParams rowButtonParams = new LayoutParams();
    rowButtonParams.marginLeft = rowButtonParams.marginRight = 25;
    // 按钮颜色：普通、悬停、按下
    final int[][] buttonColors = { { 0xff19c4b8, 0xff2de9eb, 0xff1e895b },
        { 0xfffd5f56, 0xfffc7777, 0xffbe4740 }, { 0xffffb748, 0xfff1dc2c, 0xffbf8936 } };

    buttonLayout.append(createButton(buttonSheet, "start.png", "开启服务",
        1, buttonColors[0]), rowButtonParams);
    buttonLayout.append(createButton(buttonSheet, "stop.png", "关闭服务",
        2, buttonColors[1]), rowButtonParams);
    buttonLayout.append(createButton(buttonSheet, "quit.png", "退出程序",
        3, buttonColors[2]), rowButtonParams);

    // 状态布局
    LinearLayout statusLayout = new LinearLayout();
    LayoutParams captionParams = new LayoutParams();
    captionParams.gravity = 16;
    statusLayout.add(createLabel("运行状态："), captionParams);
    this.statusLabel = createLabel("");
    statusLayout.add(this.statusLabel, new LayoutParams(-1, -2));

    statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);

    versionLabel = createLabel("程序版本：未知");
    buildTimeLabel = createLabel("版本时间：未知");
    StringBuilder ips = new StringBuilder();
    // Only the address column of each entry is shown, comma-joined; with no addresses the label
    // keeps just its caption.
    ArrayList<String[]> addresses = AppUtil.getNetworkAddresses();
    for (int i = 0, size = addresses.size(); i < size; i++) {
      if (ips.length() > 0) {
        ips.append(",");
      }
      ips.append(addresses.get(i)[1]);
    }
    addressLabel = createLabel("本机地址：" + ips.toString());
    LayoutParams rowParams = new LayoutParams(-1, -2).setMargins(80, 60, 40, 24);
    LinearLayout root = new LinearLayout(1);
    // headerLayout
    {
      LinearLayout headerLayout = new LinearLayout();
      {
        // logo
        JLabel logo = new JLabel(UiUtils.loadIcon("/drawable/icon.png"));
        logo.addMouseListener(dragListener);
        logo.addMouseMotionListener(dragListener);
        LayoutParams logoParams = new LayoutParams().setMargins(20, 25, 10, 25);
        headerLayout.add(logo, logoParams);
      }
      {
        // title
        JLabel title = new JLabel("云桥点餐中心");
        title.setFont(title.getFont().deriveFont(24f));
        title.setForeground(Color.WHITE);
        LayoutParams titleParams = new LayoutParams();
        titleParams.gravity = 16;
        headerLayout.add(title, titleParams);
      }

      // 最小化按钮
      {
        AlignLayout miniContainer = new AlignLayout();
        {
          JButton miniButton = UiUtils.createButton("/drawable/mini_normal.png",
              "/drawable/mini_hover.png", "/drawable/mini_down.png");
          // Command 7 makes handleCommand hide the window into the tray.
          miniButton.setActionCommand("7");
          miniButton.addActionListener(this);
          LayoutParams miniButtonParams = new LayoutParams();
          miniButtonParams.gravity = 53;
          miniContainer.add(miniButton, miniButtonParams);
        }
        LayoutParams miniParams = new LayoutParams(0, -2)
            .setMargins(0, 5, 10, 0);
        miniParams.weight = 1;
        headerLayout.add(miniContainer, miniParams);
      }

      root.add(headerLayout, new LayoutParams(-1, -2));
    }
    // status
    root.append(statusLayout, rowParams);
    // version info
    rowParams = new LayoutParams(-1, -2)
        .setMargins(80, 0, 30, 24);
    root.append(versionLabel, rowParams);
    root.append(buildTimeLabel, rowParams);
    root.append(addressLabel, rowParams);
    // Sends command 4, which opens the login only while the server is running.
    JButton loginButton = createButton(UiUtils.loadImage(""), null, "", 4,
        buttonColors[0]);
    LayoutParams centeredParams = new LayoutParams(50, 20).setMargins(0, 5, 0, 0);
    centeredParams.gravity = 1;
    root.add(loginButton, centeredParams);
    // buttons
    centeredParams = new LayoutParams().setMargins(0, 5, 0, 24);
    centeredParams.gravity = 1;
    root.append(buttonLayout, centeredParams);
    // background
    BufferedImage bgImage = UiUtils.loadImage("/drawable/back.png");
    root.setBackgroundImage(bgImage);
    JPanel container = root.getBackgroundPanel();
    container.addMouseListener(dragListener);
    container.addMouseMotionListener(dragListener);
    getContentPane().add(container);

    super.add(root.getBackgroundPanel());
    // The background image's size sets the window size.
    UiUtils.centerWindow(this, bgImage.getWidth(), bgImage.getHeight());
    setStatus("未启动");
  }

  /**
   * The three button states are the sheet recolored with colors[0], colors[1] and colors[2]. The
   * action number becomes the command string that actionPerformed parses back.
   */
  private JButton createButton(BufferedImage img, String iconPath, String text, int action,
      int[] colors) {
    JButton button = UiUtils.createButton(renderButtonImage(img, colors[0], text, iconPath),
        renderButtonImage(img, colors[1], text, iconPath),
        renderButtonImage(img, colors[2], text, iconPath));
    button.setActionCommand(String.valueOf(action));
    button.addActionListener(this);
    return button;
  }

  /**
   * Every pixel with non-zero alpha takes the given color, so the sheet keeps its outline but
   * loses its shading and soft edges. The caption is drawn at x=40 and the optional icon at x=10.
   * For a 48-pixel-high sheet the text baseline is (48 + 12) / 2 = 30.
   */
  private BufferedImage renderButtonImage(BufferedImage img, int color, String text,
      String iconPath) {
    final int width = img.getWidth(), height = img.getHeight();
    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    int[] pixels = new int[width * height];
    img.getRGB(0, 0, width, height, pixels, 0, width);
    for (int i = 0; i < pixels.length; i++) {
      int a = pixels[i] >>> 24;
      if (a > 0)
        pixels[i] = color;
    }
    result.setRGB(0, 0, width, height, pixels, 0, width);
    Graphics g = result.getGraphics();
    g.setColor(Color.WHITE);
    g.setFont(buttonFont);
    g.drawString(text, 40, (height + 12) / 2);
    // icon
    if (iconPath != null) {
      iconPath = "/drawable/" + iconPath;
      BufferedImage icon = UiUtils.loadImage(iconPath);
      g.drawImage(icon, 10, (height - icon.getHeight()) / 2, null);
    }
    return result;
  }

  private static JLabel createLabel(String text) {
    JLabel label = new JLabel(text);
    label.setFont(label.getFont().deriveFont(16f));
    return label;
  }

  /**
   * A non-numeric command parses to 0, which handleCommand ignores; the tray icon sends 5 through
   * this same path.
   */
  public final void actionPerformed(ActionEvent e) {
    int action = AppUtil.parseLeadingInt(e.getActionCommand());
    serverControl.handleCommand(action);
  }

  /**
   * The four known states pick an icon and color. Any other text changes only the label text and
   * keeps the previous icon and color.
   */
  public final void setStatus(String text) {
    statusLabel.setText(text);
    switch (text) {
      case "未启动":
        statusLabel.setIcon(UiUtils.loadIcon("/drawable/notrun.png"));
        statusLabel.setForeground(new Color(0xffc0c3bd));
        break;
      case "运行中":
        statusLabel.setIcon(UiUtils.loadIcon("/drawable/running.png"));
        statusLabel.setForeground(new Color(0xffa4ce4c));
        break;
      case "启动中":
        statusLabel.setIcon(UiUtils.loadIcon("/drawable/loading.png"));
        statusLabel.setForeground(Color.ORANGE);
        break;
      case "关闭中":
        statusLabel.setIcon(UiUtils.loadIcon("/drawable/stoping.png"));
        statusLabel.setForeground(Color.RED);
        break;
    }
  }

  /**
   * The icon is created once and reused. Adding one already in the tray throws, which is caught
   * and logged.
   */
  public final void addTrayIcon() {
    try {
      if (SystemTray.isSupported()) {
        // 添加自己指定的托盘
        SystemTray systemTray = SystemTray.getSystemTray();
        if (trayIcon == null) {
          BufferedImage trayImage = UiUtils.loadImage("/drawable/icon_small.png");
          trayIcon = new TrayIcon(trayImage, "云桥点餐中心");
          trayIcon.setActionCommand("5");
          trayIcon.addActionListener(this);
        }
        systemTray.add(trayIcon);
      }
    } catch (Throwable e) {
      AsyncLogger.error("ServerControlView", e);
    }
  }

  /**
   * Removing a null or absent icon does nothing, so this can run before the icon exists.
   */
  public final void removeTrayIcon() {
    try {
      if (SystemTray.isSupported()) {
        SystemTray systemTray = SystemTray.getSystemTray();
        systemTray.remove(trayIcon);
      }
    } catch (Throwable e) {
      AsyncLogger.error("ServerControlView", e);
    }

  }

  protected final void processEvent(AWTEvent e) {
    super.processEvent(e);
  }

  /**
   * Close and minimize both hide to the tray instead of taking the default handling. The close
   * button therefore never ends the process; only quit, command 3, does.
   */
  protected final void processWindowEvent(WindowEvent e) {
    switch (e.getID()) {
      case WindowEvent.WINDOW_CLOSING:
      case WindowEvent.WINDOW_ICONIFIED:
        hideView();
        break;
      case WindowEvent.WINDOW_DEICONIFIED:
        break;
      default:
        super.processWindowEvent(e);
    }
  }

  public final void setVersion(String text) {
    versionLabel.setText("程序版本：" + text);
  }

  public final void setBuildTime(String text) {
    buildTimeLabel.setText("版本时间：" + text);
  }

  /**
   * Drops the tray icon before showing, and resets the state to NORMAL to undo a minimize.
   */
  public final void showView() {
    AsyncLogger.debug("ServerControlView", "showView");
    removeTrayIcon();
    this.setVisible(true);
    this.setExtendedState(Frame.NORMAL);
  }

  /**
   * The tray icon is added first so a hidden window can still be restored.
   */
  public final void hideView() {
    this.addTrayIcon();
    this.setVisible(false);
  }

}
