package chen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Packages written by the stubs packer, refused when damaged or mismatched (every server start
 * loads a good one).
 */
public class EncryptedClassLoaderTest {

  /** Packs the stand-in server as the given version into the file. */
  static File pack(String version, File file) throws Exception {
    AppPacker.pack(new File("stub-server"), version, file);
    return file;
  }

  /** Flips a bit in the last byte of the package, which belongs to its class data. */
  static File damageClassData(File file) throws Exception {
    byte[] bytes = Files.readAllBytes(file.toPath());
    bytes[bytes.length - 1] ^= 1;
    Files.write(file.toPath(), bytes);
    return file;
  }

  static EncryptedClassLoader load(File file) throws Exception {
    return new EncryptedClassLoader(new DataInputStream(new FileInputStream(file)));
  }

  @Test
  public void refusesClassDataThatFailsItsCrc() throws Exception {
    File file = damageClassData(pack("1.9.2", new File("packs/damaged.app")));
    try {
      load(file);
      fail();
    } catch (RuntimeException e) {
      assertEquals("invalid app", e.getMessage());
    }
  }

  @Test
  public void gunzipReadsFromTheGivenOffset() throws Exception {
    byte[] gz = AppPacker.gzip("class data".getBytes("UTF-8"));
    byte[] data = new byte[2 + gz.length];
    System.arraycopy(gz, 0, data, 2, gz.length);
    assertEquals("class data", new String(AppUtil.gunzip(data, 2, gz.length, 10), "UTF-8"));
  }

  @Test
  public void refusesAHeaderThatDoesNotMatchItsOuterVersion() throws Exception {
    File file = pack("1.9.3", new File("packs/mismatched.app"));
    byte[] bytes = Files.readAllBytes(file.toPath());
    bytes[20] = '4'; // the outer version, after "com.px.serve", now reads 1.9.4
    Files.write(file.toPath(), bytes);
    assertNull(EncryptedClassLoader.readAppInfo(file));
    try {
      load(file).loadClass("com.px.serve.Main");
      fail();
    } catch (Exception refused) {
    }
  }
}
