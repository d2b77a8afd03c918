package oracle.dbtools.util;

/**
 * Debug trace: the text of an object, logged at FINE level.
 */
public final class Debug
{
  private Debug()
  {
  }

  public static void debug(Object o)
  {
    Logger.fine(Debug.class, String.valueOf(o));
  }
}
