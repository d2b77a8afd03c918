package oracle.dbtools.raptor.utils;

import java.sql.SQLException;

import oracle.dbtools.util.Logger;

/**
 * Records an exception in the log, with the name of the connection it came from.
 */
public final class ExceptionHandler
{
  private ExceptionHandler()
  {
  }

  /**
   * @param reported the caller shows the error to the user itself, so it is logged at FINE
   *        level only; otherwise as a warning
   * @param withTrace the stack trace goes to the log too
   */
  public static void handleException(Throwable e, String connName, boolean reported, boolean withTrace)
  {
    StringBuilder msg = new StringBuilder();
    if (connName != null) {
      msg.append('[').append(connName).append("] ");
    }
    msg.append(e.getMessage());
    if (e instanceof SQLException) {
      msg.append(" (SQLState ").append(((SQLException) e).getSQLState()).append(", code ")
         .append(((SQLException) e).getErrorCode()).append(')');
    }
    Throwable trace = withTrace ? e : null;
    if (reported) {
      Logger.fine(ExceptionHandler.class, msg.toString(), trace);
    } else {
      Logger.warn(ExceptionHandler.class, msg.toString(), trace);
    }
  }
}
