package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.query.Bind;

/**
 * Base of the runners SQL, PLSQL and SQLPLUS: one command, the connection it runs on, the output
 * it writes to and the statements it has open.
 */
public abstract class SQLCommandRunner implements Runnable
{
  protected static final Logger LOGGER = Logger.getLogger(SQLCommandRunner.class.getName());

  protected ISQLCommand cmd;
  protected Connection conn;
  protected BufferedOutputStream out;
  protected PreparedStatement stmt;
  protected Statement st;
  protected Statement cstmt;
  protected CallableStatement callStmt;
  protected String connName;
  /** Prefix of the local names the repeated-bind rewrite makes up. */
  protected String myUniq = "SQLDEVZ";
  /** Upper-cased names of binds used more than once, or null for no rewrite. */
  protected Set<String> doubleBinds;
  /** The block as rewritten for repeated binds. */
  protected String altSQL;
  /** Made-up input bind name of the rewrite to the user's bind name. */
  protected Map lookUpMangle = new HashMap();

  private ScriptRunnerContext ctx;
  /** Compile messages collected between fireListenersRegister and the unregister. */
  private List<String> logPage;

  public SQLCommandRunner(ISQLCommand cmd, BufferedOutputStream out)
  {
    this.cmd = cmd;
    this.out = out;
  }

  public abstract void run();

  /** Cancels the statement running now, if any. */
  public void interrupt()
  {
    Statement[] running = { stmt, st, cstmt, callStmt };
    for (Statement s : running) {
      if (s != null) {
        try {
          s.cancel();
        } catch (SQLException e) {
          // already closed
        }
      }
    }
  }

  public ScriptRunnerContext getScriptRunnerContext()
  {
    return ctx;
  }

  public void setScriptRunnerContext(ScriptRunnerContext ctx)
  {
    this.ctx = ctx;
  }

  public Connection getConn()
  {
    return conn;
  }

  public void setConn(Connection conn)
  {
    this.conn = conn;
    connName = null;
    if (conn != null) {
      try {
        connName = conn.getMetaData().getURL();
      } catch (SQLException e) {
        connName = null;
      }
    }
  }

  /** Writes the text and a line end to the output. */
  public void report(String text)
  {
    ScriptUtils.report(text, out);
  }

  /**
   * Carries out the WHENEVER SQLERROR (sqlError true) or OSERROR setting after a failure: COMMIT
   * or ROLLBACK, and with EXIT ends the script as EXIT with the value WHENEVER named does.
   */
  public void doWhenever(boolean sqlError)
  {
    if (ctx == null) return;
    int action = sqlError ? ctx.getSqlError() : ctx.getOsError();
    if (conn != null) {
      try {
        if ((action & 1) != 0) {
          conn.commit();
        } else if ((action & 2) != 0) {
          conn.rollback();
        }
      } catch (SQLException e) {
        report(e.getMessage());
      }
    }
    if ((action & 4) != 0) {
      Object exit = ctx.getProperty(sqlError ? "script.runner.sqlerror.exit" : "script.runner.oserror.exit");
      SQLPLUS quit = new SQLPLUS(new SQLCommand(SQLCommand.StmtType.G_C_SQLPLUS, SQLCommand.StmtSubType.G_S_EXIT,
          SQLCommand.StmtResultType.G_R_NONE, true, "EXIT " + (exit == null ? "" : exit), "EXIT", cmd.getStartLine()), out);
      quit.setScriptRunnerContext(ctx);
      quit.setConn(conn);
      quit.run();
      ctx.setExited(true);
    }
  }

  /** The connection's client properties, or null when it has none. */
  public Properties getConnectionInfo()
  {
    if (conn == null) return null;
    try {
      return conn.getClientInfo();
    } catch (SQLException e) {
      return null;
    }
  }

  public boolean lockConnection()
  {
    return DBUtil.getConnectionResolver().lock(conn);
  }

  public void unlockConnection()
  {
    DBUtil.getConnectionResolver().unlock(conn);
  }

  /** The rewritten block when binds repeat, else the statement as written. */
  public String alteredSQL(Set<String> doubleBinds, String sql, String altSQL)
  {
    return doubleBinds != null ? altSQL : sql;
  }

  /**
   * Sets each :bind of the command, in order, from the popup binds, the VARIABLEs or BINDMAP.
   * Returns false, after saying so, when a bind has no value to take.
   */
  public boolean setBinds(PreparedStatement ps) throws SQLException
  {
    List<String> names = DBUtil.getBinds(alteredSQL(doubleBinds, cmd.getSql(), altSQL), true);
    Map popupBinds = (Map) ctx.getProperty("f9.popup.binds");
    Map varMap = ctx.getVarMap();
    Map bindMap = (Map) ctx.getProperty("BINDMAP");
    for (int i = 0; i < names.size(); i++) {
      String name = names.get(i);
      if (doubleBinds != null && lookUpMangle.containsKey(name)) {
        name = (String) lookUpMangle.get(name);
      }
      String type = "VARCHAR2";
      String value;
      if (popupBinds != null && popupBinds.containsKey(name)) {
        Object v = popupBinds.get(name);
        value = DBUtil.NULL_VALUE.equals(v) ? null : (String) v;
      } else if (varMap.containsKey(name.toUpperCase())) {
        Bind b = (Bind) varMap.get(name.toUpperCase());
        type = b.getType().toUpperCase();
        value = b.getValue();
      } else if (bindMap != null && bindMap.containsKey(name)) {
        Bind b = (Bind) bindMap.get(name);
        type = b.getType().toUpperCase();
        value = b.getValue();
      } else {
        report(ScriptRunnerDbArb.format("UNDECLARED_VARIABLE", name));
        return false;
      }
      int pos = i + 1;
      if (type.equals("REFCURSOR")) {
        continue; // out only
      }
      if (value == null) {
        ps.setNull(pos, type.equals("NUMBER") ? Types.NUMERIC : Types.VARCHAR);
      } else if (type.equals("NUMBER")) {
        try {
          ps.setBigDecimal(pos, new BigDecimal(value.trim()));
        } catch (NumberFormatException e) {
          ps.setString(pos, value);
        }
      } else {
        ps.setString(pos, value);
      }
    }
    return true;
  }

  /** Starts a page of compile messages for the command. */
  public void fireListenersRegister(ScriptRunnerContext ctx)
  {
    logPage = new ArrayList<String>();
  }

  /** A line for the compile log: reported at once. */
  public void fireListenerOutputLog(String text)
  {
    report(text);
  }

  public void fireListenerWarning(int line, int column, int len, String msg)
  {
    addToLogPage(line, column, Messages.getString("COMPILE_WARNING"), msg);
  }

  public void fireListenerError(int line, int column, int len, String msg)
  {
    addToLogPage(line, column, Messages.getString("COMPILE_ERROR"), msg);
  }

  private void addToLogPage(int line, int column, String kind, String msg)
  {
    String text = MessageFormat.format(Messages.getString("COMPILE_MESSAGE"), line, column, kind, msg);
    if (logPage != null) {
      logPage.add(text);
    } else {
      report(text);
    }
  }

  /** Ends the page of compile messages and reports what it holds. */
  public void fireListenerunRegisterAsynchronousLogPage()
  {
    if (logPage != null) {
      for (String line : logPage) {
        report(line);
      }
    }
    logPage = null;
  }
}
