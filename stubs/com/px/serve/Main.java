// Stand-in for the server package: not the real server. It does only what the launcher calls,
// and the build packs it as the bundled 1.7.80.app.
package com.px.serve;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Comparator;
import java.util.Properties;

/**
 * Stand-in server: reports through the launcher's Comparator and listens on 127.0.0.1:6404.
 */
public class Main {
  private static volatile ServerSocket server;

  public static void startServer(final Comparator log) throws IOException {
    report(log, "1", "启动中");
    Properties app = new Properties();
    InputStream in = Main.class.getClassLoader().getResourceAsStream("com/px/serve/app.properties");
    app.load(in);
    in.close();
    report(log, "2", app.getProperty("version"));
    report(log, "3", app.getProperty("time"));
    server = new ServerSocket(6404, 50, InetAddress.getByName("127.0.0.1"));
    report(log, "1", "运行中");
    try {
      while (true) {
        final Socket client = server.accept();
        new Thread(new Runnable() {
          public void run() {
            serve(client, log);
          }
        }).start();
      }
    } catch (IOException closed) {
      // stopServer closed the socket: the run ends
    }
  }

  /**
   * Each line is a command: restart, restart PATH (which first writes that package into ./jars
   * through the launcher), or a report "N text" handed to the launcher.
   */
  private static void serve(Socket client, Comparator log) {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        int space = line.indexOf(' ');
        String code = space < 0 ? line : line.substring(0, space);
        String text = space < 0 ? "" : line.substring(space + 1);
        if (code.equals("restart")) {
          if (text.length() > 0) {
            File file = new File(text.trim());
            com.chen.servebase.Main.writeFile(new File("jars", file.getName()), new FileInputStream(file));
          }
          com.chen.servebase.Main.restart = true;
          stopServer();
        } else if (line.length() > 0) {
          report(log, code, text);
        }
      }
    } catch (IOException e) {
      // the client went away, or the package that restart names can't be read
    } finally {
      chen.AppUtil.closeQuietly(client);
    }
  }

  private static void report(Comparator log, String code, String text) {
    if (log == null) {
      System.out.println(code + " " + text);
    } else {
      log.compare(code, text);
    }
  }

  public static void stopServer() {
    try {
      if (server != null) server.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /** Stands in for the sign-in, which is not rebuilt. */
  public static void showLogin(Comparator log) {
    System.out.println("login asked for");
  }
}
