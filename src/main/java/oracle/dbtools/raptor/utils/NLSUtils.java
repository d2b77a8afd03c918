package oracle.dbtools.raptor.utils;

import java.sql.Connection;

/**
 * The NLS settings of each session.
 */
public final class NLSUtils
{
  private NLSUtils()
  {
  }

  /**
   * Called after ALTER SESSION SET NLS_...: nothing keeps a copy of the session's NLS settings
   * (OracleNLSProvider reads them from the session each time), so there is nothing to read again.
   */
  public static void populateNLS(Connection conn)
  {
  }
}
