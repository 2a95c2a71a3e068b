/*
 * A thread that runs an optional Runnable set before start, with a volatile flag that is cleared
 * when run begins and set again in finally, so isFree turns true even when the task throws.
 */
package de.dratefen.utils;

public class WorkingThread extends Thread
  {

    private Runnable run = null;

    private volatile boolean free = true;

    public final void setRunnable(Runnable runit)
      {
        this.run = runit;
      }

    public final void run()
      {
        this.setBusy();
        try
          {
            if (run != null)
              {
                run.run();
              }
          }
        finally
          {
            this.setFree();
          }
      }

    public final boolean isFree()
      {
        return this.free;
      }

    public final void setFree()
      {
        free = true;
      }

    public final void setBusy()
      {
        free = false;
      }

  }
