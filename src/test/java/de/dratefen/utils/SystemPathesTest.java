/*
 * Checks that getUserPath equals the File built from the user.home system property.
 */
package de.dratefen.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

public class SystemPathesTest
  {

    @Test
    public void userPathIsUserHome()
      {
        assertEquals(new File(System.getProperty("user.home")), SystemPathes.getUserPath());
      }

  }
