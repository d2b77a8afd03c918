package oracle.dbtools.logging;

/**
 * A stopwatch: start(), end(), then the time between them.
 */
public class Timer
{
  private long start;
  private long end;

  public void start()
  {
    start = System.nanoTime();
    end = start;
  }

  public void end()
  {
    end = System.nanoTime();
  }

  /** Milliseconds between start() and end(). */
  public long duration()
  {
    return (end - start) / 1000000L;
  }

  /** The duration as hh:mm:ss.cc, e.g. 00:00:01.25. */
  public String durationSQLPlus()
  {
    long ms = duration();
    return String.format("%02d:%02d:%02d.%02d", ms / 3600000L, (ms / 60000L) % 60, (ms / 1000L) % 60, (ms % 1000L) / 10);
  }
}
