package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.dbtools.util.Logger;

/**
 * The NLS settings of each session, as last read from it.
 */
public final class NLSUtils
{
  private static final Map<Connection, Map<String, String>> SETTINGS =
    Collections.synchronizedMap(new WeakHashMap<Connection, Map<String, String>>());

  private NLSUtils()
  {
  }

  /** Reads the session's NLS parameters again, e.g. after ALTER SESSION SET NLS_... */
  public static void populateNLS(Connection conn)
  {
    Map<String, String> settings = new HashMap<String, String>();
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT PARAMETER, VALUE FROM NLS_SESSION_PARAMETERS")) {
      while (rs.next()) {
        settings.put(rs.getString(1), rs.getString(2));
      }
      SETTINGS.put(conn, settings);
    } catch (SQLException e) {
      Logger.fine(NLSUtils.class, "cannot read the NLS settings", e);
    }
  }

  /** The session's NLS parameters as last read, or null when they were never read. */
  public static Map<String, String> getNLSSettings(Connection conn)
  {
    return SETTINGS.get(conn);
  }
}
