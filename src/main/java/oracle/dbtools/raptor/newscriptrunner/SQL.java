/*
 * Runs one parsed SQL command against the runner's connection and writes feedback text to the
 * output stream. run() locks the connection and picks a path from the command's result type or
 * statement subtype: DML, query, COMMIT, ROLLBACK, SAVEPOINT, three-word statements, or generic
 * execution. It records timing and unlocks in a finally block. Savepoints created by SAVEPOINT are
 * kept in the ScriptRunnerContext, where a later ROLLBACK TO looks them up. Failures go to
 * handleSQLException, which builds line or line/column messages, sets error flags in the context
 * and calls doWhenever. processMessage builds success text such as a created or altered line,
 * using getStringToTokens, getQuotedName and getVerb.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.db.SQLPLUSCmdFormatter;
import oracle.dbtools.logging.Timer;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.dbtools.raptor.utils.oerr.Oerr;
import oracle.dbtools.raptor.utils.oerr.OerrException;
import oracle.dbtools.util.Debug;
import oracle.jdbc.OracleConnection;

/**
 * The SQL class is used to run all types of SQL.
 */
public class SQL extends SQLCommandRunner
{
  private String _format;

  public SQL(ISQLCommand cmd, BufferedOutputStream out)
  {
    super(cmd, out);
  }

  /**
   * pass special format requests in from calling code
   */
  public void setFormat(String format)
  {
    _format = format;
  }

  /**
   * Execute a SQL statement
   */
  public void run()
  {
    // The context may be null. Clearing the per-statement SQL error message first means a message
    // left by an earlier command cannot outlive a successful run; handleSQLException sets it again
    // when this one fails.
    ScriptRunnerContext ctx = getScriptRunnerContext();
    if (ctx != null) {
      ctx.putProperty("sqldev.last.err.message.forsqlcode", null);
    }
    // If the connection cannot be locked, the command is skipped without output. Once it is
    // locked, the finally block at the end releases it on every exit, including exceptions.
    if (!lockConnection()) return;
    try
    {
      // Timing covers the whole dispatch, including the feedback writes. It is stored only on
      // normal completion, because the exception handlers skip t.end().
      Timer t = new Timer();
      t.start();
      Debug.debug(cmd);
      // Order matters here. A null result type means the statement was not classified, so it is
      // executed generically with a success message. Checking null first also keeps the later
      // equals calls on getResultsType() from seeing null.
      if (cmd.getResultsType() == null)
      { // if don't know type run what possible
        execute(true);
      }
      else if (cmd.getResultsType().equals(SQLCommand.StmtResultType.G_R_DML))
      {
        // processDML returns the update count, and reportDML turns it into a rows-affected
        // message.
        reportDML(cmd.getStmtId(), processDML());
      }
      // select
      else if (cmd.getResultsType().equals(SQLCommand.StmtResultType.G_R_QUERY))
      {
        // A query marked as not runnable produces no output at all.
        if (cmd.getRunnable())
        {
          executeQuery();
        }
      }
      else if (cmd.getStmtId().equals(SQLCommand.StmtSubType.G_S_COMMIT))
      {
        // COMMIT is split on whitespace so that the optional WORK keyword and a FORCE clause can
        // be found. commitIndex shifts word positions by one when WORK is present; for example,
        // COMMIT WORK FORCE 'x' has FORCE at words[2].
        String[] words = cmd.getSql().trim().split("[ \t\n\r\f]+");
        int commitIndex = 0;
        boolean foundError = false;
        if (words.length > 1 && words[1+commitIndex].equalsIgnoreCase("work"))
          commitIndex = 1;
        // Only the FORCE form is rebuilt and sent as SQL text. A plain COMMIT or COMMIT WORK uses
        // the JDBC commit call in the else branch.
        if (words.length > 1+commitIndex && words[1+commitIndex].equalsIgnoreCase("FORCE"))
        {
          String newForceSQL = cmd.getSql().trim();
          if (words.length > 2+commitIndex && words[2+commitIndex].equalsIgnoreCase("CORRUPT_XID_ALL"))
          {
            // The keyword is searched for in the upper-cased text, so it may be typed in any case.
            // The statement is cut right after the keyword, which drops anything that follows it.
            int indexOfXid = newForceSQL.toUpperCase().indexOf("CORRUPT_XID_ALL");
            newForceSQL = newForceSQL.substring(0,indexOfXid);
            newForceSQL += "CORRUPT_XID_ALL";
          }
          else if ((words.length > 2+commitIndex && words[2+commitIndex].equalsIgnoreCase("CORRUPT_XID")) ||
            (words.length > 2+commitIndex && words[2+commitIndex].startsWith("'")))
          {
            // The transaction id is the first single-quoted literal in the statement. A missing
            // quote, or a quote that is the last character, counts as an error.
            int indexOfXid = cmd.getSql().indexOf("'");
            if (indexOfXid == -1 || indexOfXid == cmd.getSql().length()-1)
            {
              foundError = true;
            }
            else
            {
              // Looks for the closing quote, treating a doubled quote as an escaped quote inside
              // the literal. For 'a''b', the quote after a is followed by another quote, so the
              // index steps past the pair and the search goes on until the final quote.
              while (true)
              {
                indexOfXid = cmd.getSql().indexOf("'", indexOfXid+1);
                if (indexOfXid == -1)
                {
                  foundError = true;
                  break;
                }
                else if (indexOfXid == cmd.getSql().length()-1 || cmd.getSql().charAt(indexOfXid+1) != '\'')
                {
                  break;
                }
                else
                  indexOfXid++;
              }
            }
            // Cutting at the closing quote discards any trailing text after the literal.
            if (!foundError)
              newForceSQL = cmd.getSql().substring(0,indexOfXid+1);
            // The FORCE 'id' form may carry an integer after a comma, and only its leading digits
            // are kept, so ", 42 xyz" becomes ",42". Splitting on non-digits with limit -1 yields
            // an empty first element when no digit follows the comma, and that empty value is
            // treated as an error.
            if (words.length > 2+commitIndex && words[2+commitIndex].startsWith("'"))
            {
              String commentInteger = null;
              if (!foundError)
              {
                int endIndex = indexOfXid;
                endIndex++;
                if (endIndex < cmd.getSql().length())
                {
                  if (cmd.getSql().substring(endIndex).trim().startsWith(","))
                  {
                    if (cmd.getSql().substring(endIndex).trim().length() > 1)
                    {
                      commentInteger = cmd.getSql().substring(endIndex).trim().substring(1).trim().split("[^0-9]", -1)[0];
                      if (commentInteger.equals(""))
                        foundError= true;
                    }
                  }
                }
                if (!foundError)
                {
                  // endIndex is one past the closing quote, so this rebuilds the same prefix and
                  // then appends the cleaned integer.
                  newForceSQL = cmd.getSql().substring(0,endIndex);
                  if (commentInteger != null)
                  {
                    newForceSQL += "," + commentInteger;
                  }
                }
              }
            }
          }
          else
            foundError = true;
          if (!foundError)
          {
            // The statement is closed in finally and close failures are ignored, so a SQLException
            // from execute still reaches handleSQLException.
            Statement forceCommitStatement = null;
            try
            {
              forceCommitStatement = conn.createStatement();
              forceCommitStatement.execute(newForceSQL);
            }
            finally
            {
              if (forceCommitStatement != null)
              {
                try
                {
                  forceCommitStatement.close();
                }
                catch (Exception e) {};
              }
            }
          }
        }
        else
        {
            conn.commit();
        }
        // A rejected FORCE clause is reported as an unknown command argument and nothing is
        // executed. With feedback at -2, the completion message is suppressed.
        if (foundError)
        {
          report(ScriptRunnerDbArb.format("UNKNOWN_COMMAND_ARG", cmd.getSql()));
        }
        else if (getScriptRunnerContext().getFeedback() != -2)
        {
          report(ScriptRunnerDbArb.getString("COMMITCOMPLETE"));
        }
      }
      else if (cmd.getStmtId().equals(SQLCommand.StmtSubType.G_S_ROLLBACK_SQL))
      {
        boolean foundError = false;
        // Two tokenizations are used. getStringToTokens also splits on '(' and keeps a quoted
        // literal containing spaces as one word, which suits savepoint names. plainWords splits on
        // whitespace only and is used to spot FORCE.
        String [] words = getStringToTokens(cmd.getSql());
        Savepoint sp = null;
        int commitIndex = 0;
        String [] plainWords = cmd.getSql().trim().split("[ \t\n\r\f]+");
        if (words.length > 1 && words[1+commitIndex].equalsIgnoreCase("work"))
          commitIndex = 1;
        // The longer TO SAVEPOINT form must be tested before the plain TO form; otherwise the word
        // SAVEPOINT would be taken as the savepoint name. An unknown name becomes a SQLException
        // and follows the normal error path.
        if (words.length > 3+commitIndex &&
          words[1+commitIndex].toLowerCase().equals("to") &&
          words[2+commitIndex].toLowerCase().equals("savepoint"))
        {
          sp = ctx.getSavepoint(words[3+commitIndex]);
          if (sp == null)
            throw new SQLException(ScriptRunnerDbArb.format("UNKNOWN_SAVEPOINT", words[3+commitIndex]));
          conn.rollback(sp);
        }
        else if (words.length > 2+commitIndex && words[1+commitIndex].toLowerCase().equals("to"))
        {
          sp = ctx.getSavepoint(words[2+commitIndex]);
          if (sp == null)
            throw new SQLException(ScriptRunnerDbArb.format("UNKNOWN_SAVEPOINT", words[2+commitIndex]));
          conn.rollback(sp);
        }
        else if (plainWords.length > 2+commitIndex && plainWords[1+commitIndex].equalsIgnoreCase("FORCE"))
        {
          boolean forceError = false;
          // This uses the same doubled-quote scan as COMMIT FORCE. The statement sent to the
          // database ends at the closing quote of the transaction id.
          int indexOfXid = cmd.getSql().indexOf("'");
          if (indexOfXid == -1 || indexOfXid == cmd.getSql().length()-1)
            forceError = true;
          else
          {
            while (true)
            {
              indexOfXid = cmd.getSql().indexOf("'", indexOfXid+1);
              if (indexOfXid == -1)
              {
                forceError= true;
                break;
              }
              else if (indexOfXid == cmd.getSql().length()-1 || cmd.getSql().charAt(indexOfXid+1) != '\'')
                break;
              else
                indexOfXid++;
            }
          }
          if (!forceError)
          {
            Statement forceRollbackStatement = null;
            try
            {
              forceRollbackStatement = conn.createStatement();
              forceRollbackStatement.execute(cmd.getSql().substring(0,indexOfXid+1));
            }
            finally
            {
              if (forceRollbackStatement != null)
              {
                try
                {
                  forceRollbackStatement.close();
                }
                catch (Exception e) {};
              }
            }
          }
          else
            foundError = true;
        }
        else
          conn.rollback();
        if (foundError)
        {
          report(ScriptRunnerDbArb.format("UNKNOWN_COMMAND_ARG", cmd.getSql()));
        }
        else if (getScriptRunnerContext().getFeedback() != -2)
        {
          report(ScriptRunnerDbArb.getString("ROLLED_BACK"));
        }
      }
      else if (cmd.getStmtId().equals(SQLCommand.StmtSubType.G_S_SAVEPOINT))
      {
        // The savepoint name is the second token, as typed. The JDBC Savepoint is stored in the
        // context so that ROLLBACK TO can find it later. A bare SAVEPOINT with no name reports the
        // ORA03001 message.
        String [] words = getStringToTokens(cmd.getSql());
        if (words.length > 1)
        {
          Savepoint sp = conn.setSavepoint(words[1]);
          ctx.addSavepoint(sp);
          if (getScriptRunnerContext().getFeedback() != -2)
            report(processMessage(cmd.getSql()));
        }
        else
        {
          report(ScriptRunnerDbArb.getString("ORA03001"));
        }
      }
      else if (cmd.getResultsType().equals(SQLCommand.StmtResultType.G_R_THREE_WORD))
      {
        // The three-word path runs with execute's own success message turned off; the message is
        // then built here from the statement text.
        execute(false);
        if (getScriptRunnerContext().getFeedback() != -2)
          report(processMessage(cmd.getSql()));
      }
      else if (conn != null && conn instanceof OracleConnection && cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_UNKNOWN))
      {
        report(ScriptRunnerDbArb.format("UNKNOWN_COMMAND_ARG", cmd.getSql()));
      }
      else
      {
        execute(true);
      }
      t.end();
      cmd.setTiming(t.duration());
      // Elapsed time is printed only when timing is switched on in the context.
      if (getScriptRunnerContext().getTiming())
      {
        report(ScriptRunnerDbArb.format("TIMINGELAPSED", t.durationSQLPlus()));
      }
    }
    catch (SQLException ex2)
    {
      handleSQLException(ex2,ctx);
    }
    catch (IOException e)
    {
      // IO exception
      if (ctx!=null) ctx.putProperty("sqldev.error", Boolean.TRUE);
      if (ctx!=null) ctx.putProperty("script.runner.autocommit.errorFlag", Boolean.TRUE);
      // The same message is built twice: once for output and once to store as the last error
      // message in the context. The reported line is the command's start line plus one.
      String errstmt = ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),new Integer(cmd.getStartLine()+1), cmd.getSQLOrig(), ScriptRunnerDbArb.format("IO_ERROR", new Object[]{e.getMessage()}), getScriptRunnerContext());
      report(errstmt);
      if (ctx!=null)
      {
        errstmt = ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),new Integer(cmd.getStartLine()+1), cmd.getSQLOrig(), ScriptRunnerDbArb.format("IO_ERROR", new Object[]{e.getMessage()}), getScriptRunnerContext());
        ctx.putProperty("sqldev.last.err.message", errstmt);
      }
      // IO failures call doWhenever with false and SQL failures call it with true; that flag is
      // the only difference between the two paths into it.
      doWhenever(false);
    }
    finally
    {
     unlockConnection();
    }
   }
  
  /**
   * Reports a SQLException as a formatted error and marks the context with error flags and the raw
   * message. For queries and DML subtypes, it asks DBUtil for the error offset in the SQL and
   * turns it into a line and column. Otherwise, or when the offset is negative or the text starts
   * with DESC, it falls back to a line-only message. In both cases the message is also stored in
   * the context, and doWhenever(true) runs last.
   */
  private void handleSQLException(SQLException ex2,ScriptRunnerContext ctx) {
    ExceptionHandler.handleException(ex2, connName, true, false);
    if (ctx!=null) ctx.putProperty("sqldev.error", Boolean.TRUE);
    if (ctx!=null) ctx.putProperty("script.runner.autocommit.errorFlag", Boolean.TRUE);
    // This raw message is the one that run() cleared before executing.
    if (ctx!=null) ctx.putProperty("sqldev.last.err.message.forsqlcode", ex2.getMessage());
      	    	
    // Starts true so that the line-only fallback runs unless the positioned message below is
    // produced.
    boolean foundSubTypeError = true;
    String errstmt;
    SQLCommand.StmtSubType stmtSubType = cmd.getStmtId();
    int lineIndex = cmd.getStartLine();
    if (SQLCommand.StmtResultType.G_R_QUERY.equals(cmd.getResultsType()) || 
            stmtSubType.equals(SQLCommand.StmtSubType.G_S_INSERT) ||
            stmtSubType.equals(SQLCommand.StmtSubType.G_S_INSERT) ||
            stmtSubType.equals(SQLCommand.StmtSubType.G_S_UPDATE) ||
            stmtSubType.equals(SQLCommand.StmtSubType.G_S_DELETE) ||
            stmtSubType.equals(SQLCommand.StmtSubType.G_S_SELECT) ||
            stmtSubType.equals(SQLCommand.StmtSubType.G_S_MERGE) ||
            stmtSubType.equals(SQLCommand.StmtSubType.G_S_WITH)
           )
    {
      if (!cmd.getSQLOrig().toUpperCase().startsWith("DESC"))
      {
        int position = 0;
        // For a recoverable exception no offset is requested. position stays 0, so the message
        // points at the first character.
        if (!(ex2 instanceof SQLRecoverableException))
          position = DBUtil.getInstance(conn).getErrorOffset(cmd.getSql());
        if (position >= 0)
        {
          foundSubTypeError = false;
          String sql = cmd.getSql();
          String sqlLines[];
          int lastLineLength, lines;
          // The SQL up to and including the character at the offset is split on newlines, and the
          // piece count and last piece length give the line and column. For example, "select
          // x\nfrom t" with offset 9 takes "select x\nf", giving 2 pieces and length 1, so the
          // error line is startLine+2 and the column is 1. An offset beyond the text uses the
          // whole SQL unsplit as one piece.
          if (sql.length() >= position)
          {
            String s;
            if (sql.length() >= position+1)
              s = sql.substring(0,position+1);
            else
              s = sql.substring(0,position);
            sqlLines = s.split("\n");
          }
          else
          {
            sqlLines = new String[1];
            sqlLines[0] = sql;
          }
          lastLineLength = sqlLines[sqlLines.length-1].length();
          lines = sqlLines.length;
          Oerr oerr = new Oerr();
          String fullErrorMsg = ex2.getMessage();
          try
          {
            // Oerr appends explanatory text for the error message. If the lookup fails, the raw
            // message is used unchanged.
            fullErrorMsg += oerr.oerr(fullErrorMsg);
          }
          catch (OerrException e){};
          Object[] errArgs = { 
              new Integer(lineIndex+1),
              cmd.getSql(),
              new Integer(lineIndex+1+(lines-1)),
              new Integer(lastLineLength),
              ScriptRunnerDbArb.format("SQL_ERROR", new Object[]{fullErrorMsg})};
          errstmt = ScriptRunnerContext.lineColErr(ScriptRunnerDbArb.getString("LINE_COL_COMMAND_ERR"),ScriptRunnerDbArb.getString("LINE_COL_FILE_COMMAND_ERR"),errArgs[0],errArgs[1],errArgs[2],errArgs[3],errArgs[4],ctx);
          report(errstmt);
          if (ctx!=null)
          {
            errstmt = ScriptRunnerContext.lineColErr(ScriptRunnerDbArb.getString("LINE_COL_COMMAND_ERR"),ScriptRunnerDbArb.getString("LINE_COL_FILE_COMMAND_ERR"),errArgs[0],errArgs[1],errArgs[2],errArgs[3],errArgs[4],ctx);
            ctx.putProperty("sqldev.last.err.message", errstmt);
          }
        }
      }
    }
    if (foundSubTypeError)
    {
      String fullErrorMsg = ex2.getMessage();
      // In this fallback path, the Oerr lookup is tried only on Oracle connections.
      if (conn instanceof OracleConnection)
      {
        Oerr oerr = new Oerr();
        try
        {
          fullErrorMsg += oerr.oerr(fullErrorMsg);
        }
        catch (OerrException e){};
      }
      errstmt = ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),new Integer(lineIndex+1), cmd.getSQLOrig(), ScriptRunnerDbArb.format("SQL_ERROR", new Object[]{fullErrorMsg}), getScriptRunnerContext());
      report(errstmt);
      if (ctx!=null)
      {
        errstmt = ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),new Integer(lineIndex+1), cmd.getSQLOrig(), ScriptRunnerDbArb.format("SQL_ERROR", new Object[]{fullErrorMsg}), getScriptRunnerContext());
        ctx.putProperty("sqldev.last.err.message", errstmt);
      }
    }
    doWhenever(true);
  }

  /**
   * Builds the row-count feedback. The action word comes from the statement subtype, and a count
   * of exactly 1 selects the ACTION_RESULT1 pattern, so 1 uses that pattern while 0 or 5 use
   * ACTION_RESULT. Nothing is written when feedback is -2.
   */
  public void reportDML(SQLCommand.StmtSubType stmtSubType, int rc) throws IOException
  {
    String action = null;
    if (getScriptRunnerContext().getFeedback() != -2)
    {
      if (stmtSubType.equals(SQLCommand.StmtSubType.G_S_INSERT))
      {
        action = ScriptRunnerDbArb.getString("INSERTED");
      }
      else if (stmtSubType.equals(SQLCommand.StmtSubType.G_S_UPDATE))
      {
        action = ScriptRunnerDbArb.getString("UPDATED");
      }
      else if (stmtSubType.equals(SQLCommand.StmtSubType.G_S_DELETE))
      {
        action = ScriptRunnerDbArb.getString("DELETED");
      }
      else if (stmtSubType.equals(SQLCommand.StmtSubType.G_S_MERGE))
      {
        action = ScriptRunnerDbArb.getString("MERGED");
      }
      String msg;
      if (rc == 1)
        msg = MessageFormat.format(ScriptRunnerDbArb.getString("ACTION_RESULT1"), new Object[] { Integer.valueOf(rc), action });
      else
        msg = MessageFormat.format(ScriptRunnerDbArb.getString("ACTION_RESULT"), new Object[] { Integer.valueOf(rc), action });
      report("\n" + msg + "\n");
    }
  }

  /**
   * Runs the DML as a prepared statement with escape processing off, so the SQL text reaches the
   * driver unchanged. When the SQL contains bind references, setBinds must succeed first. If it
   * returns false, the statement is not run and 0 is returned, which reportDML then reports as
   * zero rows.
   */
  public int processDML() throws SQLException
  {
    int rc = 0;
    try 
    {
      stmt = conn.prepareStatement(cmd.getSql());
      stmt.setEscapeProcessing(false);
      // don't execute statement if unset bind
      if ((DBUtil.getBinds(cmd.getSql(),true) != null) && DBUtil.getBinds(cmd.getSql(),true).size() > 0)
      {
        if (setBinds(stmt))
          rc = stmt.executeUpdate();
      }
      else 
      {
        rc = stmt.executeUpdate();
      }
    }
    catch (SQLException e)
    {
      if (stmt != null) stmt.close();
      throw e;
    }
    finally
    {
      if (stmt != null) stmt.close();
    }
    return rc;
  }

  /**
   * Uses the same bind handling as processDML: a failed setBinds leaves ok false, so nothing is
   * executed or printed. The result set and statement are closed in finally with close errors
   * ignored, so an exception from the query itself still reaches run.
   */
  public void executeQuery() throws SQLException, IOException
  {
    ResultSet rs = null;
    boolean ok = true;
    try
    {
      stmt = conn.prepareStatement(cmd.getSql());    
      stmt.setEscapeProcessing(false);
      if ((DBUtil.getBinds(cmd.getSql(),true) != null) && DBUtil.getBinds(cmd.getSql(),true).size() > 0)
      {
        ok = setBinds(stmt);
      }
      if (ok) {
        rs = stmt.executeQuery();
        processResultSet(rs);
      }
    }
    finally
    {
      if (rs != null)
      {
        try {rs.close();} catch (Exception e) {};
      }
      if (stmt != null)
      {
        try {stmt.close();} catch (Exception e){};
      }
    }
 }

  public void processResultSet(ResultSet rs) throws SQLException, IOException
  {
    ResultSetFormatter rsf;
    String useSQLPlusFormat = null;
    // Texts longer than ten characters are cut to their first eight, and shorter ones are used
    // whole; only a DESC or XQUERY prefix matters. Those two get a formatter built without the
    // context, and everything else gets one built with it.
    if (cmd.getSQLOrig().length() > 10)
      useSQLPlusFormat = cmd.getSQLOrig().substring(0,8).toLowerCase();
    else
      useSQLPlusFormat = cmd.getSQLOrig().toLowerCase();
    boolean useSQLPlusFormatBool = true;
    if (useSQLPlusFormat.startsWith("desc") || useSQLPlusFormat.startsWith("xquery")) {
      useSQLPlusFormatBool = false;
    } 
    report("");
    Properties connInfo = null;
    if (useSQLPlusFormatBool)
    {
      // Oracle connections use SQLPLUSCmdFormatter; other connections use the generic
      // ResultSetFormatter.
      if (conn instanceof OracleConnection)
        rsf = new SQLPLUSCmdFormatter(getScriptRunnerContext());
      else
        rsf = new ResultSetFormatter(getScriptRunnerContext());
    }
    else
    {
      if (conn instanceof OracleConnection)
        rsf = new SQLPLUSCmdFormatter();
      else
        rsf = new ResultSetFormatter();
    }
    rsf.setProgressUpdater(getScriptRunnerContext().getTaskProgressUpdater());
    int rows=0;
    connInfo = getConnectionInfo();
    Integer fetchSize = null;
    try 
    {
      // Fetch size comes from the script.runner.arraysize property first, then the connection's
      // fetch size property, then 2. If the value is missing or not numeric, the
      // NumberFormatException leaves fetchSize null and setFetchSize is skipped.
      if (getScriptRunnerContext().getProperty("script.runner.arraysize") != null)
      {
        fetchSize = Integer.valueOf((String)getScriptRunnerContext().getProperty("script.runner.arraysize"));
      }
      else if (connInfo != null)
      {
        fetchSize = Integer.valueOf(connInfo.getProperty("PreferfedFetchSize"));    
      }
      else
      {
        fetchSize = 2;
      }
    }
    catch (NumberFormatException nfe) {};
    if (fetchSize != null)
      rs.setFetchSize(fetchSize.intValue());
    // Only the SQLPLUSCmdFormatter is given the SQL text.
    if (conn instanceof OracleConnection && rsf instanceof SQLPLUSCmdFormatter)
      ((SQLPLUSCmdFormatter) rsf).setSQL(cmd.getSql());
    rows = rsf.formatResults(out, rs, cmd);
    // The rows-selected line is printed when feedback is -1, or when feedback is not -2 and the
    // row count reaches it. Below that threshold a blank line is written instead. For example,
    // feedback 6 with 5 rows writes a blank line, 6 rows writes the selected message, and feedback
    // -2 writes nothing.
    int feedback = getScriptRunnerContext().getFeedback();
    if (feedback != -1 && (feedback > rows || feedback == -2))
    {
      if (feedback != -2 && feedback != 0)
        report("");
    }
    else
    {
      report(MessageFormat.format(ScriptRunnerDbArb.getString("SELECTED"), new Object[] { Integer.valueOf(rows) }));
    }
  }
  /**
   * Runs any statement through a plain Statement and reports its result set or its feedback. For
   * statements starting with ALTER, it first records the object's name and type in the context so
   * that an error can be linked to the object. A result set is printed only on non-Oracle
   * connections; otherwise the warning chain decides what is reported.
   */
  public void execute(boolean reportMessage) throws SQLException, IOException
  {
    try 
    {
      // Make sure all the alter queries have the object information so that sqldeveloper's is errornavigation works
      // Just keeping it simple and not supporting any comments and such
      if ((cmd.getSql().toLowerCase()).startsWith("alter"))
      {
        // Elements 1 and 2 of the parsed result are stored as the error name and type, and a null
        // type is stored as UNKNOWN.
        String[] nameAndType = ScriptUtils.parseNameAndTypeUtil(cmd.getSql());
        if (nameAndType != null)
        {
          String errorSchema = nameAndType[0];
          String errorName = nameAndType[1];
          String errorType = nameAndType[2];
          getScriptRunnerContext().putProperty("sqldev.last.err.type", (errorType == null) ? "UNKNOWN" : errorType.toUpperCase());
          getScriptRunnerContext().putProperty("sqldev.last.err.name", errorName);
        }
      }
      st = conn.createStatement();
      st.setEscapeProcessing(false);
      st.execute(cmd.getSql().trim());  
      boolean isOracle = getConn() instanceof OracleConnection;
      if (!isOracle && st.getResultSet()!=null)
      {
        ResultSet rs = st.getResultSet();
        processResultSet(rs);
        if (rs!=null) try { rs.close(); } catch (Exception e) {};
      }
      else
      {
        // A statement containing " set nls" after its first character, such as ALTER SESSION SET
        // NLS_DATE_FORMAT, makes NLSUtils read the NLS settings from the connection again.
        if (cmd.getSql().toLowerCase().indexOf(" set nls") > 0)
          NLSUtils.populateNLS(conn);
        SQLWarning warning = st.getWarnings();
        // With no warning, the normal success message is written, but only when requested and when
        // feedback is not -2.
        if (warning == null && reportMessage)
        {
          if (getScriptRunnerContext().getFeedback() != -2)
            report(processMessage(cmd.getSql()));
        }
        else if (warning != null)
        {
          if (isOracle)
          {
            // On Oracle, every warning in the chain is walked. Error code 17110 adds its text only
            // for ALTER statements and marks success; any other code adds a FAILED line. Any
            // FAILED line turns the whole output into a line error. Otherwise, a 17110 on ALTER
            // reports just the first warning's text, and with neither flag set the usual success
            // message is used if requested.
            String outputText = ScriptRunnerDbArb.format("SQL_COMMAND", new Object[]{processMessage(cmd.getSql(),false)});
            // The first warning's message and its Oerr text are the success text; each warning in
            // the chain is reported with its own.
            String fullErrorMsg = warning.getMessage();
            if (conn instanceof OracleConnection)
            {
              Oerr oerr = new Oerr();
              try
              {
                fullErrorMsg += oerr.oerr(fullErrorMsg);
              }
              catch (OerrException e){};
            }
            boolean failedMsgPresent = false;
            boolean successMsgPresent = false;
            SQLWarning curWarning = warning;
            while (true)
            {
              if (curWarning == null)
                break;
              String curErrorMsg = curWarning.getMessage();
              try
              {
                curErrorMsg += new Oerr().oerr(curErrorMsg);
              }
              catch (OerrException e){};
              if (isOracle && curWarning.getErrorCode() == 17110)
              {
                if (isOracle && curWarning.getErrorCode() == 17110 && cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_ALTER))
                {
                  outputText += "\n" + curErrorMsg;
                  successMsgPresent = true;
                }
              }
              else
              {
                outputText += "\n" + ScriptRunnerDbArb.format("FAILED", new Object[]{curErrorMsg});
                failedMsgPresent = true;
              }
              curWarning = curWarning.getNextWarning();
            }
            if (failedMsgPresent)
            {
              report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), new Integer(cmd.getStartLine()+1), cmd.getSQLOrig(), outputText, getScriptRunnerContext()));
            }
            else if (successMsgPresent)
            {
              report(fullErrorMsg);          
            }
            else if (reportMessage)
              report(processMessage(cmd.getSql()));
          }
          else
          {
            // Non-Oracle: only the first warning is reported
            report(warning.getMessage());
          }
        }
      }
    }  
    catch (SQLException ex)
    {
      if (st != null) st.close();
      throw ex;
    }
    finally
    {
      if (st != null) st.close();
    }
  }


  public void reportObjectAction()
  {
  }
  /**
   * Builds the feedback line with the verb included.
   */
  private String processMessage(String stmt)
  {
    return this.processMessage(stmt, true);
  }
  /**
   * Turns statement text into a feedback line. After ScriptUtils.stripFirstN, OR REPLACE,
   * EDITIONABLE and NONEDITIONABLE are removed. For example, "create or replace view v as select 1
   * from dual" tokenizes to create, view, v and so on, giving the object "view V" inside the
   * CREATED pattern. Text with fewer than three tokens comes back as the stripped text, without
   * added newlines.
   */
  public String processMessage(String stmt, boolean includeAction)
  {
    stmt = ScriptUtils.stripFirstN(stmt,1000,cmd.getProperty("STRIPPED_CONTINUATION") == null,false);
    stmt = stmt.replaceAll("[oO][rR]\\s+[rR][eE][pP][lL][Aa][Cc][Ee]", " ");
    stmt = stmt.replaceAll("\\s+[nN][oO][nN][eE][dD][iI][tT][iI][oO][nN][aA][bB][lL][eE]\\s"," ");
    stmt = stmt.replaceAll("\\s+[eE][dD][iI][tT][iI][oO][nN][aA][bB][lL][eE]\\s"," ");
    String[] tokens = getStringToTokens(stmt);
    String object = "";
    if (tokens == null || tokens.length < 3)
      return stmt;
    tokens[0] = capitalize(tokens[0].toLowerCase());
    // GRANT, REVOKE, AUDIT, NOAUDIT, LOCK, CALL and FLASHBACK report only the capitalized command
    // word. RENAME reports an empty object, so only the verb text remains.
    if (tokens[0].toLowerCase().equals("grant") || tokens[0].toLowerCase().equals("revoke") || tokens[0].toLowerCase().equals("audit") || tokens[0].toLowerCase().equals("lock") || tokens[0].toLowerCase().equals("noaudit"))
    {
      object = tokens[0];
    }
    else if (tokens[0].toLowerCase().equals("call"))
    {
      object = tokens[0];
    }
    else if (tokens[0].toLowerCase().equals("flashback"))
    {
      object = tokens[0];
    }
    else if (tokens[0].toLowerCase().equals("rename"))
    {
      object = "";
    }
    else if (tokens[0].toLowerCase().equals("savepoint"))
    {
      object = tokens[0].toLowerCase() + " " + getQuotedName(tokens[1],stmt);
    }
    else if (tokens[1].toLowerCase().equals("on"))
    {
      object = tokens[0] + " " + tokens[1].toLowerCase() + " " + tokens[2].toLowerCase() + " " + tokens[3].toLowerCase() + " " + getQuotedName(tokens[5],stmt);
    }
    else if (tokens[0].toLowerCase().equals("purge") || tokens[1].toLowerCase().equals("session"))
    {
      object = tokens[1].toLowerCase();
    }
    else if (tokens[1].toLowerCase().equals("materialized") || tokens[1].toLowerCase().equals("bitmap") || tokens[1].toLowerCase().equals("unique") || tokens[1].toLowerCase().equals("public") || tokens[1].toLowerCase().equals("database") || tokens[1].toLowerCase().equals("force") || tokens[1].toLowerCase().equals("shared") || tokens[2].toLowerCase().equals("body") || tokens[1].toLowerCase().equals("global"))
    {
      if (tokens.length < 4)
      {
        // Special case for alter database mount/open
        // Note this really does not need to get to the following stripped (minumum 4)
        if (tokens.length == 3 && tokens[0].toLowerCase().equals("alter") && tokens[1].toLowerCase().equals("database") &&
          (tokens[2].toLowerCase().equals("mount") || tokens[2].toLowerCase().equals("open")))
        {
          return "\n" + capitalize(ScriptRunnerDbArb.format("ALTERED", new Object[]{"Database"})) + "\n";
        }
        return stmt;
      }
      else if (tokens[3].toLowerCase().equals("log") || tokens[3].toLowerCase().equals("temporary"))
      {
        object = tokens[1].toLowerCase() + " " + tokens[2].toLowerCase() + " " + tokens[3].toLowerCase() + " " + getQuotedName(tokens[5],stmt);
      }
      else if (tokens[3].toLowerCase().equals("link"))
      {
        object = tokens[1].toLowerCase() + " " + tokens[2].toLowerCase() + " " + tokens[3].toLowerCase() + " " + getQuotedName(tokens[4],stmt);
      }
      else if (tokens[1].toLowerCase().equals("force"))
      {
        object = tokens[2].toLowerCase() + " " + getQuotedName(tokens[3],stmt);
      }
      else
      {
        object = tokens[1].toLowerCase() + " " + tokens[2].toLowerCase() + " " + getQuotedName(tokens[3],stmt);
      }
    }
    else
      object = tokens[1].toLowerCase() + " " + getQuotedName(tokens[2],stmt);
    // In the default case, DROP TABLE emp gives the object "table EMP". getVerb returns a
    // MessageFormat pattern keyed on the first word, or null when the action is not wanted, in
    // which case only the object text is used.
    String verb = getVerb(tokens, includeAction);
    String ret = "";
    if (verb != null)
    {
      ret = MessageFormat.format(verb, new Object[] {object});
    }
    else
    {
      ret = object;
    }
    // The result is wrapped in newlines and its first letter is upper-cased.
    return "\n" + capitalize(ret) + "\n";
  }
  /**
   * Upper-cases only the first character; the rest keeps its case.
   */
  private String capitalize(String s) 
  {
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Works like getQuotedNameComma but drops one trailing comma, so a name token written as emp,
   * returns EMP.
   */
  private static String getQuotedName(String origName, String sql)
  {
    String qn = getQuotedNameComma(origName, sql);
    if (qn.endsWith(",")) qn = qn.substring(0, qn.length() - 1);
    return qn;
  }
  
  /**
   * A name without a double quote, bracket or backtick is upper-cased in the US locale. Otherwise
   * the result is rebuilt from the whole SQL, not from origName. The SQL is split on quote,
   * bracket and backtick characters, and the delimiter style is taken from origName, with backtick
   * winning over bracket and bracket over double quote.
   */
  private static String getQuotedNameComma(String origName, String sql)
  {
    if (origName.contains("\"") || origName.contains("[") || origName.contains("`"))
    {
      String open = "\"";
      String close = "\"";
      if (origName.contains("["))
      {
        open = "[";
        close = "]";
      }
      if (origName.contains("`"))
      {
        open = "`";
        close ="`";
      }
      StringTokenizer st = new StringTokenizer(sql, "[]\"`");
      String[] arr = new String[st.countTokens()];
      int ii = 0;
      while (st.hasMoreTokens())
      {
        arr[ii++] = st.nextToken();
      }
      // the odd indexes hold the quoted items, the even ones the text between them
      if (ii > 3 && arr[2].trim().equals("."))
      {        	
        // Both parts quoted: create table "S"."T" (x int) splits into "create table ", S, ".", T
        // and " (x int)", so the result is "S"."T".
        return open + arr[1] + close + "." + open + arr[3] + close;
      }
      else if (ii > 2 && arr[2].trim().startsWith(".") && arr[2].trim().length() > 1)
      {
        // A quoted schema with a plain object: drop table "S".t cascade gives "S".T, taking the
        // word after the dot up to whitespace and upper-casing it.
        return open + arr[1] + close + "." + arr[2].trim().substring(1).trim().split("[ \r\t\n]")[0].toUpperCase(Locale.US);
      }
      else if (ii > 1 && arr[0].trim().endsWith(".") && arr[0].trim().indexOf(" ") != -1)
      {
        // A plain schema with a quoted object: drop table s."T" gives S."T". The schema is the
        // last whitespace-separated word before the dot.
        String userStr = arr[0].trim();
        String[] tempArr = userStr.substring(0, userStr.length() - 1).trim().split("[ \r\t\n]");
        userStr = tempArr[tempArr.length - 1];
        return userStr.toUpperCase(Locale.US) + "." + open + arr[1] + close;
      }
      // Otherwise the first delimited item found in the SQL is used as the name, wrapped in the
      // chosen delimiters.
      return open + arr[1] + close;
    }
    else
    {
      if (origName != null) origName = origName.toUpperCase(Locale.US);
      return origName;
    }
  }
  /**
   * Splits on whitespace and '(' but rejoins words while an odd number of single quotes has been
   * seen, so a literal containing spaces stays one token. For example, SAVEPOINT 'a b' gives
   * SAVEPOINT and 'a b'. The quote count runs across all words, rejoined words are separated by
   * one space, and a literal still open at the end keeps its partial token.
   */
  private String[] getStringToTokens(String stmt)
  {
    String[] _returnws;
    StringTokenizer st = new StringTokenizer(stmt, " \t\n\r\f(");
    String[] ws = new String[st.countTokens()];
    int position = 0;
    String previousWord = null;
    boolean quoteSkipNext = false;
    // quotes counted over all words so far, to know when a quoted literal ends
    int count = 0;
    while (st.hasMoreTokens()) 
    {
      String word = st.nextToken();
      if (quoteSkipNext)
      {
        previousWord = previousWord + " " + word;
        quoteSkipNext = false;
      }
      else
        previousWord = word;
      ws[position] = previousWord;
      int skipQuotes = 0;
      // Counts every quote in the word, so a doubled quote adds two and leaves the parity
      // unchanged. The break stops the scan when the quote found is the last character.
      while ((skipQuotes = word.indexOf("'", skipQuotes)) != -1)
      {
        skipQuotes++;
        count++;
        if (skipQuotes == word.length())
          break;
      }
      if (count % 2 == 1)
      {
        if (st.hasMoreTokens())
          quoteSkipNext = true;
        else
          position++;
      }
      else
        position++;
    }
    if (quoteSkipNext)
      position++;
    _returnws = new String[position];
    for (int ii = 0; ii < position;ii++)
    {
      _returnws[ii] = ws[ii];
    }
    return _returnws;
  }

  /**
   * Returns a message pattern keyed on the first token, or null when includeAction is false.
   * CREATE and SAVEPOINT give COMPILED when the second word is PROCEDURE, FUNCTION, PACKAGE or
   * TRIGGER, so CREATE PACKAGE BODY counts as compiled, and CREATED otherwise. Any unlisted first
   * word falls back to SUCCEEDED.
   */
  private String getVerb(String[] tokens, boolean includeAction)
  {
    if (includeAction)
    {
      if (tokens[0].toLowerCase().equals("create") || tokens[0].toLowerCase().equals("savepoint"))
      {
        String type = tokens[1].toLowerCase();
        if (type.equals("procedure") || type.equals("function") || type.equals("package") || type.equals("trigger"))
        {
          return ScriptRunnerDbArb.get("COMPILED");
        }
        else
        {
          return ScriptRunnerDbArb.get("CREATED");
        }
      }
      else if (tokens[0].toLowerCase().equals("drop"))
      {
       return ScriptRunnerDbArb.get("DROPPED"); 
      }
      else if (tokens[0].toLowerCase().equals("alter"))
      {	        	
       return ScriptRunnerDbArb.get("ALTERED"); 
      }
      else if (tokens[0].toLowerCase().equals("truncate"))
      {	        	
       return ScriptRunnerDbArb.get("TRUNCATED"); 
      }
      else if (tokens[0].toLowerCase().equals("analyze"))
      {	        	
       return ScriptRunnerDbArb.get("ANALYZED"); 
      }
      else if (tokens[0].toLowerCase().equals("purge"))
      {	        	
       return ScriptRunnerDbArb.get("PURGED"); 
      }
      else if (tokens[0].toLowerCase().equals("call"))
      {	        	
       return ScriptRunnerDbArb.get("COMPLETED"); 
      }
      else if (tokens[0].toLowerCase().equals("rename"))
      {	        	
       return ScriptRunnerDbArb.get("RENAMED"); 
      }
      else
      {
        return ScriptRunnerDbArb.get("SUCCEEDED"); 
      }
    }
    else
    {
      return null;
    }
  }
}
