package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Logger;

/**
 * Tells the database which script runs: the session's module becomes the script name after its
 * nesting depth, e.g. "02@ inner.sql"; at depth 0 the name alone.
 */
public final class SetAppinfo
{
  /** Client info property that holds the session's module. */
  private static final String MODULE = "OCSID.MODULE";

  private SetAppinfo()
  {
  }

  public static void setAppinfo(ScriptRunnerContext ctx, Connection conn, String module, int depth)
  {
    if (conn == null) {
      return;
    }
    String text = depth == 0 ? module : String.format("%02d@ %s", depth, module);
    try {
      conn.setClientInfo(MODULE, text);
    } catch (SQLException e) {
      Logger.fine(SetAppinfo.class, "module not set: " + text, e);
    }
  }
}
