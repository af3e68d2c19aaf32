/*
 * Loads classes and resources from an app bundle held fully in memory. The stream holds two plain
 * UTF strings, an AES-encrypted header of sizes, CRCs and entry count, a gzip index of named
 * slices, and a gzip blob of all their bytes. findClass and getResourceAsStream serve slices of
 * that blob by index name. readAppInfo decrypts only the header to check the plain id and version.
 */
package chen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 加密类加载器
 *
 */
public final class EncryptedClassLoader extends ClassLoader {
  private HashMap entries;
  private byte[] classData;

  public EncryptedClassLoader(DataInputStream dis) {
    load(dis);
  }

  /**
   * The stream is closed on every path. Any read, decrypt, CRC or gunzip failure becomes
   * RuntimeException("invalid app"), while an id or version mismatch returns with no index.
   */
  private void load(DataInputStream io) {
    try {
      String appId = io.readUTF();
      String version = io.readUTF();
      // 读取加密头
      {
        int realSize = io.readInt();
        byte[] raw = new byte[realSize];
        io.readFully(raw);
        byte[] key16 = "AES_KEY_16_BYTES".getBytes();
        AesCipher cipher = new AesCipher(key16, "AES/ECB/PKCS5Padding");
        byte[] data = cipher.decrypt(raw);

        int indexRawSize = 0;
        int indexCompressedSize = 0;
        int indexCrc = 0;
        int classDataRawSize = 0;
        int classDataCompressedSize = 0;
        int classDataCrc = 0;
        int totalEntries = 0;
        String headerAppId;
        String headerVersion;
        {
          // Header order is index raw size, compressed size and CRC, then class data raw size,
          // compressed size and CRC, entry count, app id and version. readAppInfo skips the seven
          // ints, so both readers must keep this layout.
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
          indexRawSize = dis.readInt();
          indexCompressedSize = dis.readInt();
          indexCrc = dis.readInt();
          classDataRawSize = dis.readInt();
          classDataCompressedSize = dis.readInt();
          classDataCrc = dis.readInt();
          totalEntries = dis.readInt();
          headerAppId = dis.readUTF();
          headerVersion = dis.readUTF();

          if (!headerAppId.equals(appId) || !headerVersion.equals(version)) {
            AppUtil.closeQuietly(io);
            return;
          }
        }

        // Capacity twice the entry count keeps the default load factor from resizing: 100 entries
        // give capacity 200 and threshold 150.
        HashMap result = new HashMap(totalEntries << 1);
        {
          byte[] indexCompressData = new byte[indexCompressedSize];
          io.readFully(indexCompressData);
          // The CRC covers the compressed bytes and is checked before decompressing.
          int expected = AppUtil.crc32(indexCompressData);
          if (expected != indexCrc)
            throw new RuntimeException();

          byte[] decompressedData = AppUtil.gunzip(indexCompressData, 0,
              indexCompressedSize, indexRawSize);
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decompressedData));
          // Offset and length locate each entry inside the decompressed class data; the fourth int
          // is read only to stay aligned.
          for (int i = 0; i < totalEntries; i++) {
            ResourceEntry entry = new ResourceEntry();
            entry.name = dis.readUTF();
            entry.offset = dis.readInt();
            entry.length = dis.readInt();
            // 条目校验值，未使用
            dis.readInt();
            result.put(entry.name, entry);
          }
        }
        byte[] classDataCompressData = new byte[classDataCompressedSize];
        io.readFully(classDataCompressData);
        // verify crc32
        {
          int expected=AppUtil.crc32(classDataCompressData);
          if (expected != classDataCrc)
            throw new RuntimeException();
          classData = AppUtil.gunzip(classDataCompressData, 0,
              classDataCompressedSize, classDataRawSize);
        }
        // Set only after both sections pass their CRC checks.
        this.entries = result;
      }
    } catch (Throwable e) {
      AppUtil.closeQuietly(io);
      throw new RuntimeException("invalid app");
    }
    AppUtil.closeQuietly(io);
  }

  /**
   * The name must match an index key exactly; on a miss, ClassLoader's default lookup is used.
   */
  public final InputStream getResourceAsStream(String name) {
    ResourceEntry entry = (ResourceEntry) entries.get(name);
    if (entry != null) {
      return new ByteArrayInputStream(classData, entry.offset, entry.length);
    }
    return super.getResourceAsStream(name);
  }

  public final Class loadClass(String name) throws ClassNotFoundException {
    return super.loadClass(name);
  }

  protected final Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    return super.loadClass(name, resolve);
  }

  /**
   * Maps a binary name like com.x.Foo to the key com/x/Foo.class and defines the class from that
   * slice. Parent-first delegation in loadClass runs before this.
   */
  protected final Class findClass(String name) throws ClassNotFoundException {
    String path = name.replace('.', '/').concat(".class");
    ResourceEntry entry = (ResourceEntry) entries.get(path);
    if (entry != null) {
      return super.defineClass(name, classData, entry.offset, entry.length);
    }
    return super.findClass(name);
  }

  public final void release() {
    classData = null;
    if (entries != null) {
      entries.clear();
      entries = null;
    }
  }

  /**
   * Returns the file's id and version only when the decrypted header repeats the plain ones;
   * otherwise it returns null. Class data is never read.
   */
  public static AppUtil readAppInfo(File appFile) {
    DataInputStream dis = null;
    try {
      dis = new DataInputStream(new FileInputStream(appFile));
      String appId = dis.readUTF();
      String version = dis.readUTF();
      // 读取加密头
      {
        int realSize = dis.readInt();
        byte[] raw = new byte[realSize];
        dis.readFully(raw);
        byte[] key16 = "AES_KEY_16_BYTES".getBytes();
        AesCipher cipher = new AesCipher(key16, "AES/ECB/PKCS5Padding");
        byte[] data = cipher.decrypt(raw);
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(data));
        // Skips the seven header ints, 28 bytes, to reach the id and version.
        header.skip(7 * 4);
        String headerAppId = header.readUTF();
        String headerVersion = header.readUTF();
        if (headerAppId.equals(appId) && headerVersion.equals(version)) {
          AppUtil.closeQuietly(dis);
          return new AppUtil(appFile, headerAppId, headerVersion);
        }
      }
    } catch (Throwable e) {

    }
    AppUtil.closeQuietly(dis);
    return null;
  }

}
