/*
 * Checks that a WorkingThread runs the Runnable handed to setRunnable and reports isFree once the
 * thread ends, also when the Runnable throws.
 */
package de.dratefen.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

public class WorkingThreadTest
  {

    @Test
    public void runsTheRunnable() throws InterruptedException
      {
        AtomicBoolean ran = new AtomicBoolean();
        WorkingThread thread = new WorkingThread();
        thread.setRunnable(() -> ran.set(true));
        thread.start();
        thread.join();
        assertTrue(ran.get());
        assertTrue(thread.isFree());
      }

    @Test
    public void isFreeAfterTheRunnableThrows() throws InterruptedException
      {
        WorkingThread thread = new WorkingThread();
        thread.setRunnable(() ->
          {
            throw new IllegalStateException("expected by the test");
          });
        // The no-op handler keeps the expected exception from being printed as uncaught. join
        // still returns once the thread dies.
        thread.setUncaughtExceptionHandler((t, e) -> {});
        thread.start();
        thread.join();
        assertTrue(thread.isFree());
      }

  }
