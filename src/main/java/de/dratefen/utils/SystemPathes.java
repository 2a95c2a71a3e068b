package de.dratefen.utils;

import java.io.File;

/**
 * Provides some usefull system pathes.
 */
public class SystemPathes
{

  /**
   * <code>System.getProperty("user.home")</code>
   */
  public final static File getUserPath()
    {
      String path = System.getProperty("user.home");
      // If user.home is unset, path is null and the File constructor throws NullPointerException.
      return new File(path);
    }

}
