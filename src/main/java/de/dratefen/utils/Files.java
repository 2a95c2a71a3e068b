package de.dratefen.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/**
 * Provides some file helpers.
 */
public class Files
{

  /**
   * The MD5 of the file's bytes, as 32 lowercase hex digits.
   */
  public static String computeMD5FromFile(File file)
    {
      try
        {
          return StringUtils.md5Hex(java.nio.file.Files.readAllBytes(file.toPath()));
        }
      catch (IOException e)
        {
          throw new UncheckedIOException(e);
        }
    }

  /**
   * A new, unique file name in the directory: prefix, a random UUID, suffix. The file is not
   * created.
   */
  public static String getTempFileName(String prefix, String suffix, String directory)
    {
      return new File(directory, prefix + UUID.randomUUID() + suffix).getPath();
    }

}
