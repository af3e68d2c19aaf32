package chen;

import static chen.ControlWindowTest.send;
import static chen.ControlWindowTest.waitUntil;
import static chen.EncryptedClassLoaderTest.damageClassData;
import static chen.EncryptedClassLoaderTest.pack;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.chen.servebase.Main;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Which package in ./jars the launcher loads, and what it deletes there.
 */
public class PackageChoiceTest {
  private final File jars = new File("jars");
  private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
  private Thread run;

  /** Runs the server as ServerControl does, until it reports 运行中; gives the version it reports. */
  private String startServer() throws Exception {
    reports.clear();
    // Reports arrive as compare(code, text) calls; the callback always returns 0.
    run = new Thread(() -> Main.runServer((Comparator<Object>) (code, text) -> {
      reports.add(code + " " + text);
      return 0;
    }));
    run.start();
    waitUntil(() -> reports.contains("1 运行中"));
    // The second report is taken as the version, which the tests expect as code 2.
    return reports.get(1);
  }

  private void stopServer() throws Exception {
    Main.stopServer();
    // The join is capped at 10 s so a run that will not end cannot stall the suite.
    run.join(10000);
  }

  private String[] left() {
    String[] names = jars.list();
    // Sorted so the assertions compare in a fixed order.
    Arrays.sort(names);
    return names;
  }

  @After
  public void clearJars() throws Exception {
    stopServer();
    // Deletes only files directly inside jars, then the folder itself. A test also calls this
    // midway, which stops its server as well.
    File[] files = jars.listFiles();
    for (int i = 0; files != null && i < files.length; i++) files[i].delete();
    jars.delete();
  }

  @Test
  public void newestLoadsAndOlderStrayAndUnreadablePackagesAreDeleted() throws Exception {
    pack("1.8.0", new File(jars, "a.app"));
    pack("1.10.0", new File(jars, "b.app"));
    pack("1.9.0", new File(jars, "c.app"));
    Files.write(new File(jars, "notes.txt").toPath(), new byte[] { 1 });
    Files.write(new File(jars, "unreadable.app").toPath(), new byte[] { 1, 2, 3 });
    // Choosing 1.10.0 over 1.9.0 means versions compare part by part as numbers, not as strings.
    assertEquals("2 1.10.0", startServer());
    assertArrayEquals(new String[] { "b.app" }, left());
  }

  @Test
  public void packageThatFailsToLoadIsDeletedAndTheNextOlderLoads() throws Exception {
    pack("1.9.0", new File(jars, "1.9.0.app"));
    // 2.0.0 is newest, but its class data fails the CRC, so it must be deleted and 1.9.0 loaded
    // instead.
    damageClassData(pack("2.0.0", new File(jars, "2.0.0.app")));
    assertEquals("2 1.9.0", startServer());
    assertArrayEquals(new String[] { "1.9.0.app" }, left());
  }

  @Test
  public void versionBelow1780OrNoPackageLoadsTheBundledOne() throws Exception {
    pack("1.7.5", new File(jars, "1.7.5.app"));
    // 1.7.5 is below the bundled 1.7.80 (5 < 80 in the third part), so the bundled package runs.
    assertEquals("2 1.7.80", startServer());
    clearJars();
    Files.write(jars.toPath(), new byte[] { 1 }); // a plain file named jars
    // Even with a plain file in place of the folder, the bundled package must run and a jars
    // directory must be left behind.
    assertEquals("2 1.7.80", startServer());
    assertTrue(jars.isDirectory());
  }

  @Test
  public void aFourPartVersionAbove1780LoadsFromJars() throws Exception {
    pack("1.7.80.1", new File(jars, "1.7.80.1.app"));
    assertEquals("2 1.7.80.1", startServer());
  }

  @Test
  public void updateRestartWritesTheNewerPackageIntoJarsAndLoadsIt() throws Exception {
    assertEquals("2 1.7.80", startServer());
    File update = pack("1.8.0", new File("1.8.0.app")); // outside ./jars
    // The restart command with a path copies that package into jars under its file name, then
    // stops the server so it restarts.
    send("restart " + update.getAbsolutePath());
    // Reports 0 to 3 belong to the first run. The restart must report 1.8.0 and a second 运行中 after
    // index 4.
    waitUntil(() -> reports.contains("2 1.8.0") && reports.lastIndexOf("1 运行中") > 4);
    update.delete();
    assertEquals(Arrays.asList("1 更新重启中", "1 启动中", "2 1.8.0"), reports.subList(4, 7));
    assertArrayEquals(new String[] { "1.8.0.app" }, left());
  }
}
