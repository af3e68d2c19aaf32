package chen;

import java.io.File;
import java.nio.file.Files;

/**
 * 文件工具。
 */
public final class FileUtil {
  /**
   * Returns the file's bytes, or null where no readable file is there.
   */
  public static byte[] readFile(String path) {
    try {
      return Files.readAllBytes(new File(path).toPath());
    } catch (Exception e) {
      return null;
    }
  }
}
