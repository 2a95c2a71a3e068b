/*
 * Checks TimeHelper's hour and millisecond conversions, and that millis2sec truncates: 1999 ms
 * gives 1, not 2.
 */
package de.dratefen.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class TimeHelperTest
  {

    @Test
    public void convertsBothWaysAndTruncates()
      {
        assertEquals(7200000, TimeHelper.hour2millis(2));
        assertEquals(2, TimeHelper.millis2hour(7200000));
        assertEquals(1, TimeHelper.millis2sec(1999));
      }

  }
