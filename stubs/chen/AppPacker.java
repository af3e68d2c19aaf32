// Build tool for the stand-in server: writes an encrypted .app package in the format that
// EncryptedClassLoader reads.
package chen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packs a folder of class files with a version and build-time resource: AppPacker classes version out.
 */
public final class AppPacker {
  public static void main(String[] args) throws Exception {
    pack(new File(args[0]), args[1], new File(args[2]));
  }

  public static void pack(File classes, String version, File out) throws Exception {
    String appId = "com.px.serve";
    ByteArrayOutputStream index = new ByteArrayOutputStream();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    DataOutputStream indexOut = new DataOutputStream(index);
    int count = add(classes, "", indexOut, data);
    String app = "version=" + version + "\ntime="
        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n";
    entry("com/px/serve/app.properties", app.getBytes("ISO-8859-1"), indexOut, data);
    byte[] indexGz = gzip(index.toByteArray());
    byte[] dataGz = gzip(data.toByteArray());

    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream h = new DataOutputStream(header);
    h.writeInt(index.size());
    h.writeInt(indexGz.length);
    h.writeInt(AppUtil.crc32(indexGz));
    h.writeInt(data.size());
    h.writeInt(dataGz.length);
    h.writeInt(AppUtil.crc32(dataGz));
    h.writeInt(count + 1);
    h.writeUTF(appId);
    h.writeUTF(version);
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
    byte[] sealed = cipher.doFinal(header.toByteArray());

    out.getAbsoluteFile().getParentFile().mkdirs();
    DataOutputStream file = new DataOutputStream(new FileOutputStream(out));
    file.writeUTF(appId);
    file.writeUTF(version);
    file.writeInt(sealed.length);
    file.write(sealed);
    file.write(indexGz);
    file.write(dataGz);
    file.close();
  }

  /** Adds every file under dir, named by its path below the classes folder. */
  private static int add(File dir, String prefix, DataOutputStream index, ByteArrayOutputStream data)
      throws IOException {
    int count = 0;
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        count += add(f, prefix + f.getName() + "/", index, data);
      } else {
        entry(prefix + f.getName(), Files.readAllBytes(f.toPath()), index, data);
        count++;
      }
    }
    return count;
  }

  private static void entry(String name, byte[] bytes, DataOutputStream index, ByteArrayOutputStream data)
      throws IOException {
    index.writeUTF(name);
    index.writeInt(data.size());
    index.writeInt(bytes.length);
    index.writeInt(AppUtil.crc32(bytes));
    data.write(bytes);
  }

  static byte[] gzip(byte[] bytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GZIPOutputStream gz = new GZIPOutputStream(out);
    gz.write(bytes);
    gz.close();
    return out.toByteArray();
  }
}
