/*
 * Static conversions between milliseconds, seconds, minutes and hours, plus Date to epoch millis
 * and back. Going to a larger unit uses integer division and truncates, e.g. millis2sec(1999) is 1
 * and sec2hour(7199) is 1. Going to a smaller unit multiplies in long arithmetic with no overflow
 * check.
 */
package de.dratefen.utils;

import java.util.Date;

public class TimeHelper
{

  // convert to millis under
  public static long sec2millis(long value)
    {
      return value * 1000;
    }

  public static long min2millis(long value)
    {
      return value * 1000 * 60;
    }

  public static long hour2millis(long value)
    {
      return value * 1000 * 60 * 60;
    }

  // convert from millis under
  public static long millis2sec(long value)
    {
      return (value / 1000);
    }

  public static long millis2min(long value)
    {
      return (value / (1000 * 60));
    }

  public static long millis2hour(long value)
    {
      return (value / (1000 * 60 * 60));
    }

  public static long min2sec(long value)
    {
      return value * 60;
    }

  public static long hour2sec(long value)
    {
      return value * 60 * 60;
    }

  public static long hour2min(long value)
    {
      return value * 60;
    }

  public static long sec2min(long value)
    {
      return (value / 60);
    }

  public static long sec2hour(long value)
    {
      return (value / 3600);
    }

  public static long min2hour(long value)
    {
      return (value / 60);
    }

  public static long date2millis(Date value)
    {
      // Milliseconds since the epoch as held by the Date.
      return value.getTime();
    }

  public static Date date2millis(long value)
    {
      return new Date(value);
    }

}
