package chen;

import static chen.ControlWindowTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chen.servebase.Main;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The headless run, a second tray start and the quit button, as the program runs them.
 */
public class ServerRunTest {

  static boolean answers() {
    Socket s = AppUtil.tryConnect("127.0.0.1", 6404, 200);
    AppUtil.closeQuietly(s);
    return s != null;
  }

  static Thread startHeadless() throws Exception {
    // The run holds its thread until the server stops, so callers join it after stopServer.
    Thread run = new Thread(() -> Main.runServer(null));
    run.start();
    waitUntil(ServerRunTest::answers);
    return run;
  }

  /** Runs a main class of the test class path in a new process; gives its output. */
  static String runProcess(String mainClass) throws Exception {
    File log = new File(mainClass + ".log");
    // Uses the same JVM and class path as this run, with output and errors both going to a log
    // named after the class.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), mainClass).redirectErrorStream(true)
        .redirectOutput(log).start();
    // Waits up to 30 s, then kills the process either way before checking that it exited on its
    // own with status 0.
    boolean exited = p.waitFor(30, TimeUnit.SECONDS);
    p.destroyForcibly();
    assertTrue(mainClass + " did not exit", exited);
    assertEquals(0, p.exitValue());
    return new String(Files.readAllBytes(log.toPath()), "UTF-8");
  }

  @Test
  public void headlessServerAnswersUntilStopped() throws Exception {
    Thread run = startHeadless();
    Main.stopServer();
    run.join(10000);
    assertFalse(run.isAlive());
    assertFalse(answers());
  }

  @Test
  public void tryConnectReachesTheGivenPort() throws Exception {
    // Port 0 lets the system pick a free port, so this check does not depend on 6404.
    ServerSocket listener = new ServerSocket(0);
    int port = listener.getLocalPort();
    Socket s = AppUtil.tryConnect("127.0.0.1", port, 200);
    AppUtil.closeQuietly(s);
    listener.close();
    assertEquals(port, s.getPort());
  }

  @Test
  public void trayStartWhileAServerRunsPrintsServerOpenedAndExits() throws Exception {
    Thread run = startHeadless();
    try {
      // A second start while the headless server holds the port must print "server opened" and
      // exit with status 0.
      assertTrue(runProcess(Main.class.getName()).contains("server opened"));
    } finally {
      Main.stopServer();
      run.join(10000);
    }
  }

  @Test
  public void quitButtonStopsTheRunningServerAndExits() throws Exception {
    // The quit button in ControlWindowTest.main must stop that process's server, so nothing
    // answers afterwards.
    runProcess(ControlWindowTest.class.getName());
    assertFalse(answers());
  }
}
