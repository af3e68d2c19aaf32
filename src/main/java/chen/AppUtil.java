/*
 * Small static helpers that report failure as null, false, an empty list or zero instead of
 * throwing. They cover gunzipping a slice into an exact-size buffer, filling a buffer from a
 * stream, closing without errors, CRC32, listing IPv4 addresses with MACs, timed socket connects
 * and leading-integer parsing. An instance only carries an app file with its id and version.
 */
package chen;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

public class AppUtil {
  public final String appId;
  public final String version;
  public final File file;

  public AppUtil(File file, String appId, String version) {
    this.appId = appId;
    this.version = version;
    this.file = file;
  }

  /**
   * Returns a new array of exactly dlen decompressed bytes, or null when the stream yields fewer
   * than dlen bytes or anything throws; output past dlen is ignored.
   */
  public static byte[] gunzip(byte[] data, int off, int len, int dlen) {
    try {
      byte[] arr = new byte[dlen];
      GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data, off, len));
      boolean full = readFully(gis, arr);
      gis.close();
      if (full) {
        return arr;
      }
    } catch (Throwable e) {}
    return null;
  }

  /**
   * Loops because one read may return fewer bytes than requested. Returns true only when bytes is
   * completely filled, and false on end of stream or an I/O error.
   */
  public static boolean readFully(InputStream input, byte[] bytes) {
    int offset = 0;
    int size = bytes.length;

    while (size > 0) {
      try {
        int len = input.read(bytes, offset, size);
        if (len < 0) {
          AsyncLogger.info("IOTool", "readFully size=" + size);
          return false;
        }
        offset += len;
        size -= len;
      } catch (Exception ex) {
        AsyncLogger.error("IOTool", ex);
        //io error
        return false;
      }
    }
    return true;
  }

  public static void closeQuietly(Closeable io) {
    if (io != null) {
      try {
        io.close();
      } catch (Throwable z) {}
    }
  }

  /**
   * The unsigned 32-bit CRC is narrowed to int, so values above 0x7fffffff come back negative,
   * matching checksums read with readInt.
   */
  public static int crc32(byte[] bytes) {
    CRC32 crc32 = new CRC32();
    crc32.update(bytes);
    return (int) crc32.getValue();
  }

  /**
   * Each entry is a String[3] of interface name, IPv4 address and MAC. Loopback interfaces and
   * non-IPv4 addresses are skipped, and an exception logs and keeps what was gathered so far.
   */
  public static ArrayList getNetworkAddresses() {
    ArrayList localIps = new ArrayList();
    try {
      Enumeration<NetworkInterface> interfaceList = NetworkInterface
          .getNetworkInterfaces();
      while (interfaceList.hasMoreElements()) {
        String mac = "";
        NetworkInterface iface = interfaceList.nextElement();
        if (iface.isLoopback()) {
          continue;
        }
        byte[] arr = iface.getHardwareAddress();
        Enumeration<InetAddress> addresses = iface.getInetAddresses();
        if (arr!=null&&arr.length>5) {
          // The MAC stays empty when the hardware address is missing or shorter than six bytes;
          // negative bytes print unsigned, so 0xff gives ff.
          mac=String.format("%02x:%02x:%02x:%02x:%02x:%02x", arr[0],arr[1],arr[2],arr[3],arr[4],arr[5]);      
        }
        if (addresses != null) {
          while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            if (address instanceof Inet4Address) {
              String name = iface.getName();
              String[] entry = { name, address.getHostAddress(), mac };
              localIps.add(entry);
            }
          }
        }
      }
    } catch (Exception e) {
      AsyncLogger.error("getIP", e);
    }
    return localIps;
  }

  /**
   * Returns null on any failure; the caller owns and must close the returned socket.
   */
  public static Socket tryConnect(String host, int port, int timeout) {
    try {
      // 创建一个Socket
      Socket socket = new Socket();
      // 判断主机是否存在，timeout毫秒未反应就被认为不存在。
      socket.connect(new InetSocketAddress(host, port), timeout);
      return socket;
    } catch (Throwable e) {
    }
    return null;
  }

  /**
   * Takes the digits at the start, with one optional leading minus: "42abc" gives 42 and "-7x"
   * gives -7. Null, "", "-", "abc" and values beyond int range all give 0.
   */
  public static int parseLeadingInt(String text) {
    int n = 0;
    if (text != null && text.length() > 0) {
      int nlen = text.length();
      char ch;
      int i = 0;
      while (i < nlen) {
        ch = text.charAt(i);
        if (ch == '-' && i == 0) {
          i++;
          continue;
        }
        if (ch < '0' || ch > '9')
          break;
        i++;
      }
      if (i != nlen) {
        // i is first non-numeric position
        text = text.substring(0, i);
      }
      try {
        n = Integer.parseInt(text);
      } catch (Exception e) {}
    }
    return n;
  }

}
