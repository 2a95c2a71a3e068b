package de.dratefen.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides some string helpers.
 */
public class StringUtils
{

  /**
   * The MD5 of the string's UTF-8 bytes, as 32 lowercase hex digits.
   */
  public static String md5String(String value)
    {
      return md5Hex(value.getBytes(StandardCharsets.UTF_8));
    }

  // Every Java platform has MD5, so a missing algorithm is not a checked case for the callers.
  static String md5Hex(byte[] data)
    {
      try
        {
          byte[] digest = MessageDigest.getInstance("MD5").digest(data);
          return String.format("%032x", new BigInteger(1, digest));
        }
      catch (NoSuchAlgorithmException e)
        {
          throw new IllegalStateException(e);
        }
    }

}
