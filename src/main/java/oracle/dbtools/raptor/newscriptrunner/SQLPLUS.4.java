package oracle.dbtools.raptor.newscriptrunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.query.Bind;
import oracle.jdbc.OracleConnection;

public class SQLPLUS extends SQLCommandRunner
{
  private ScriptExecutor _runner = null;

  private void runConnect()
  {
    cmd.setSql(ScriptUtils.checkforContinuationChars(cmd.getSql()));

    Connection connection = null;


    /*
     * the SQL passed in is supposed to be of the format connect user/password@conn_str as sysdba
     */
    ArrayList<String> msg = new ArrayList<String>();
    ConnectionDetails conn_det = ScriptUtils.getConnectionDetails(cmd.getSql().trim());

    //check for connections like sqlplus -L / as sysdba or sqlplus -L "/"
    if (conn_det != null && conn_det.getConnectName() != null && conn_det.getConnectName().indexOf(" ") != -1 && conn_det.getConnectName().indexOf("\"") == -1)
    {
        report(Messages.getString("SQLPLUS.INVALID_OPTION"));
        report(Messages.getString("SQLPLUS.1"));
        report(Messages.getString("SQLPLUS.LOGON_PROXY"));
        return;
    }

    //check for valid role
    if (conn_det.getRoleBad())
    {       
      //badRole
      report(Messages.getString("SQLPLUS.1"));
      return;
    }


    try
    {

      boolean cont = true;

      if (conn_det != null)
      {
        cont = connectCallDialog(conn_det);
      }

      if (!getScriptRunnerContext().getExited() && conn_det != null && cont)
      {
        if (conn_det.getConnection() != null)
        {

          connection = conn_det.getConnection();
          // Detaching the connection here keeps the finally block from closing the one now in use.
          // Only a connection that was never taken, for example after an exit or a cancelled
          // prompt, gets closed there.
          conn_det.setConnection(null);
        } 
        else
        {
          connection = getConnection(msg, conn_det.getConnectName(), conn_det.getConnectPassword(),conn_det.getConnectDB(),conn_det.getRole());
        }
      } 
    } 
    finally
    {
      if (conn_det != null && conn_det.getConnection() != null)
      {
        try
        {
          conn_det.getConnection().close();
        } 
        catch (SQLException e)
        {
          Logger.getLogger(getClass().getName()).log(Level.WARNING,
                                                     e.getStackTrace()[0].toString(),
                                                     e);
        }
      }
    }
    if (!getScriptRunnerContext().getExited())
    {
      boolean sameConn = false;
      if (getScriptRunnerContext().getBaseConnection() != null && conn != null &&
          getScriptRunnerContext().getBaseConnection().equals(conn))
      {
        sameConn = true;
      }

      if (connection != null)
      {
        String connectIdentifier =
          conn_det.getConnectDB();


        if (connectIdentifier == null || connectIdentifier.equals(""))
        {
          // With no identifier given, the LOCAL variable is used on Windows and TWO_TASK
          // elsewhere. Either may be unset, which leaves null.
          if (System.getProperty("os.name").startsWith("Windows"))
            {
              connectIdentifier = System.getenv("LOCAL");
            }
          else
          {
            connectIdentifier = System.getenv("TWO_TASK");
          }

        }

        if (conn != null)
        {
          // The identifier of the base connection is saved under "script.runner.connection.id"
          // while conn still refers to it, before conn is replaced below.
          if (conn instanceof OracleConnection &&
              getScriptRunnerContext().getBaseConnection() != null && conn.equals(getScriptRunnerContext().getBaseConnection()) &&
              getScriptRunnerContext().getMap().get(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString()) !=""     )
          {
            getScriptRunnerContext().putProperty("script.runner.connection.id",
                                                 getScriptRunnerContext().doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(),
                                                                                                    ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER));


          }
        }


        /*
         * Commit any uncommitted work on previous connection
         */
        if (conn != null)
        {
          // Pending work on the previous connection is committed before switching. With no
          // previous connection, the new one becomes current, and also base if none is set yet.
          commitConnection(conn);
          configureOldConnections(conn);
        } 
        else
        {
          if (getScriptRunnerContext().getBaseConnection() == null)
          {
            getScriptRunnerContext().setBaseConnection(connection);
          }

          getScriptRunnerContext().setCurrentConnection(connection);
        }
        //we need the role
        String role = conn_det.getRole();
        // A null or blank role is stored as NOTSYSDBA. Any other role is trimmed and upper-cased,
        // so " sysdba " becomes "SYSDBA".
        if (role == null)
        {
          role = "NOTSYSDBA";
        }

        role = role.trim().toUpperCase();

        if (role.equals(""))
        {
          role = "NOTSYSDBA";
        }
        getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString(),  role);
        //existing connection string cases
        if (connectIdentifier != null && connectIdentifier.length() > 1 &&
            connectIdentifier.length() < 81)
        {
          getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), connectIdentifier);
        }
        else
          //if the length is not in the limit take the replace Sqlplus with the value from db     
        {
          getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
          getScriptRunnerContext().doPromptReplaceSqlplusVar(connection, ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER);
        }

        // conn changes only after the old connection was committed and the variables were set.
        conn = connection;
        // The command-line login banner with the version is shown once. The property is then
        // removed, so later connects show the plain connected message.
        if (getScriptRunnerContext().getProperty("script.runner.cmdline.login") != null)
        {
          if (getScriptRunnerContext().getProperty("script.runner.sqlplus.silent") == null && (getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH") == null ||
                             getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH").equals(Boolean.FALSE) ))
          {
            report(MessageFormat.format(Messages.getString("SQLPLUS.10"),
                                        getScriptRunnerContext().doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._O_VERSION.toString(), ScriptRunnerContext.SqlplusVariable._O_VERSION))+"\n");
          }
          getScriptRunnerContext().getProperties().remove("script.runner.cmdline.login");
        } 
        else if (getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH") == null || !getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH").equals(Boolean.TRUE) ||
                 getScriptRunnerContext().getProperty("script.runner.sqlplus.silent") != null)
        {
          report(Messages.getString("SQLPLUS.0")+"\n");
        }

        if (getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH") != null && getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH").equals(Boolean.TRUE) &&
            getScriptRunnerContext().getProperty("script.runner.sqlplus.silent") == null)
        {
          report(ScriptRunnerDbArb.getString("CONNECTIDLE"));
        }
        
        /* Apply auto commit configuration as we connect */
        Boolean autoCommit = (Boolean)getScriptRunnerContext().getProperty("script.runner.autocommit.checkbox");

        try {
          // Autocommit is off unless the checkbox property is exactly TRUE. A failure to set it is
          // only logged.
          if ( autoCommit == null || autoCommit.equals(Boolean.FALSE) ) {
            conn.setAutoCommit(false);
          }
          else {
            conn.setAutoCommit(true);
          }
        } catch (SQLException e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e );
        }

        // A successful connect clears the NOLOG state. A failed one sets it again further down.
        getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog",false);

        Object glogin = getScriptRunnerContext().getProperty("DBConfig.GLOGIN");                     
        Object glogin_file = getScriptRunnerContext().getProperty("DBConfig.GLOGIN_FILE");
        // The login script runs only when it is enabled and a non-empty file name is set.
        if (glogin != null && ((Boolean)glogin).equals(new Boolean("true")) && glogin_file != null && !((String)glogin_file).equals("")) {
          runLoginSQL();
        }
      } 
      else
      {
        String message1 = "";
        // Driver messages are joined with no separator.
        for (String message2 : msg)
          {
            message1 = (String) ((String) message1 + message2);
          }
        // At top level on the command line the messages are followed by the disconnect notice.
        // Elsewhere they are reported as a line error headed by the failure text.
        if (getScriptRunnerContext().isCommandLine() && getScriptRunnerContext().getTopLevel())
        {
          if (!message1.equals(""))
          {
            message1 = (String) ((String) message1 + "\n" + ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED"));
          } 
          else
          {
            message1 = ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED");
          }
          report(message1);
        } 
        else
        {
          if (!message1.equals(""))
          {
            message1 = (String) ((String) ScriptRunnerDbArb.getString("CONNECTION_FAILED") + "\n" + message1);
          } 
          else
          {
            message1 = ScriptRunnerDbArb.getString("CONNECTION_FAILED");
          }

          report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
                                      ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
                                      new Integer(cmd.getStartLine() + 1),
                                      cmd.getSQLOrig(),
                                      message1,
                                      getScriptRunnerContext()).trim());          
        }

        // A failed connect still ends the current session. WHENEVER runs first, then the old
        // connection is committed under the resolver lock and the session variables are cleared.
        doWhenever(true);

          /*
           * Commit any uncommitted work on previous connection
           */
          if (conn != null && !isConnectionClosed(conn) && DBUtil.getConnectionResolver().lock(conn)) {
            try {
              if (conn != null)
              {
                commitConnection(conn);
                configureOldConnections(conn);
              } 
              else
              {
                if (getScriptRunnerContext().getBaseConnection() == null)
                {
                  getScriptRunnerContext().setBaseConnection(connection);
                }

                getScriptRunnerContext().setCurrentConnection(connection);
              }
              if (!getScriptRunnerContext().isCommandLine() || !getScriptRunnerContext().getTopLevel()) {
                if (conn != null) {
                  report("Commit");
                }
                
              }
            } finally {
              DBUtil.getConnectionResolver().unlock(conn);
            }
          }
          // After a failed connect, conn and the current connection are null, and the identifier
          // and user variables are empty.
          conn = null;
          getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
          getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._USER.toString(), "");
          getScriptRunnerContext().setCurrentConnection(conn);
          getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog",true);

      }
    }

  }

  /**
   * Commits only an open connection whose lock was acquired. A SQLException is logged, not thrown.
   */
  private void commitConnection(Connection conn){
    try {
      if(conn!=null && !isConnectionClosed(conn) && DBUtil.getConnectionResolver().lock(conn)){
        try {
          conn.commit();
        } finally {
          DBUtil.getConnectionResolver().unlock(conn);
        }
      }
    } catch (SQLException e) {
      Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e );
    }
  }
  
    /**
     * Returns false for null, when the lock is not acquired, or when isClosed() throws, so callers
     * treat those cases as open.
     */
    private static boolean isConnectionClosed(Connection conn){
      boolean close = false;
      try {
        if(conn!=null && DBUtil.getConnectionResolver().lock(conn)){
          try {
            close=conn.isClosed();
          } finally {
            DBUtil.getConnectionResolver().unlock(conn);
          }            
        }
      } catch (SQLException e) {
        Logger.getLogger("SQLPLUS").log(Level.WARNING, e.getStackTrace()[0].toString(), e );
      }
      return close;
    }

    private void closeOldConnection(Connection conn) {
      // Closes only when the context asks for it. Any exception is logged and swallowed.
      if (getScriptRunnerContext().getCloseConnection()) {
          try {
              conn.close();
          } catch(Exception ex) {
              java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
          }
      }
    }

    
    private void runLoginSQL()
    {
        Object glogin_file = getScriptRunnerContext().getProperty("DBConfig.GLOGIN_FILE");
        
        if (glogin_file != null)
        {
            File fGLogin = new File((String)glogin_file);

            if (fGLogin.exists()) {
                String srcref = getScriptRunnerContext().getSourceRef();

                FileInputStream fin;
                try
                {
                    fin = new FileInputStream(fGLogin);
                    _runner = new ScriptExecutor(fin, conn);
                    _runner.setOut(out);
                    // The login script runs nested, with top level off. The flag, the context and
                    // the connection the nested run ends with are taken back afterwards.
                    boolean top = getScriptRunnerContext().getTopLevel();
                    getScriptRunnerContext().setTopLevel(false);
                    _runner.setScriptRunnerContext(getScriptRunnerContext());
                    String fp = fGLogin.getCanonicalPath();
                    getScriptRunnerContext().setSourceRef(fp);
                    // The script's directory is the canonical path up to its last separator.
                    // Relative references inside it resolve from there.
                    String directory = fp.substring(0, fp.lastIndexOf(File.separator));
                    _runner.setDirectory(directory);
                    _runner.run();
                    setScriptRunnerContext(_runner.getScriptRunnerContext());
                    getScriptRunnerContext().setTopLevel(top);
                    setConn(_runner.getConn());
                }
                catch (FileNotFoundException e)
                {
                    report("No " + (String)glogin_file + " found");
                }
                catch (IOException e)
                {
                    report("No " + (String)glogin_file + " found");
                }
                finally
                {
                    // The source reference is restored even when opening the file fails.
                    getScriptRunnerContext().setSourceRef(srcref);
                }
            }
        }
    }
    
    private boolean connectCallDialog(ConnectionDetails conn_det)
    {
        // If the identifier parses to a descriptor with a driver, no prompt or trial connection is
        // made and runConnect connects by itself.
        if ( conn_det != null &&
             conn_det.getConnectDB() != null && !conn_det.getConnectDB().equals("") ) {
            oracle.dbtools.db.ConnectionDetails dbConn_det = null;
            try {
               dbConn_det = new oracle.dbtools.db.ConnectionDetails(conn_det.getConnectDB());
            } catch (Exception e) {
              Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,e.getMessage());
            }
            if ( dbConn_det != null && dbConn_det.getDriver()!= null ) {
                return true;
            }
        }

        // This allows up to three passes. On pass 0 the prompt is skipped when a slash was given
        // and name, password and identifier are all present. Later passes ask for the fields again
        // with the retry flag set. A null answer from the provider cancels the connect.
        for( int z = 0; z < 3; z++ )
        {
            if( z == 0 && (conn_det.getSlash()!=-1) &&
                conn_det.getConnectName()!= null &&
                conn_det.getConnectPassword()!=null&& 
                conn_det.getConnectDB()!=null) {}
            else {
                String[] arr = getScriptRunnerContext().getConnectFieldsProvider().get3Fields(getScriptRunnerContext(), conn_det.getConnectName(), conn_det.getConnectPassword(), conn_det.getConnectDB(), z > 0 );
                if( arr != null )
                {
                    conn_det.setConnectName(arr[ 0 ]);
                    conn_det.setConnectPassword(arr[ 1 ]);
                    conn_det.setConnectDB(arr[ 2 ]);
                }
                else
                {
                    return false;
                }
            }

            ArrayList<String> msg = new ArrayList<String>();

            String message1 = "";

            // On the third pass no connection is tried here. The returned true lets runConnect
            // connect with the fields just entered, because conn_det then holds no connection.
            if ( z == 2 ) {
                return true;
            }

            Connection connection = getConnection(msg, conn_det.getConnectName(), conn_det.getConnectPassword(),conn_det.getConnectDB(),conn_det.getRole());
            //we were not able to get connection we have the msgs
            if( connection == null )
            {

                for (String message2 : msg)
                {
                    message1 = (String) ((String) message1 + message2);
                }

                // WHENEVER handling runs on each failed attempt. If it ends the script, the loop
                // stops at once.
                doWhenever(true);
                if (getScriptRunnerContext().getExited())
                {
                    return true;
                }

                if (getScriptRunnerContext().isCommandLine() && getScriptRunnerContext().getTopLevel())
                {
                    // Prefixing "Z" before trim() keeps leading spaces and strips only trailing
                    // whitespace, then substring(1) drops the "Z". For example, "  ORA-1 \n" is
                    // reported as "  ORA-1".
                    report(("Z" + message1).trim().substring(1));
                } 
                else
                {
                    report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
                                                       ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
                                                       new Integer(cmd.getStartLine() + 1),
                                                       cmd.getSQLOrig(),
                                                       ScriptRunnerDbArb.format("CONNECTION_FAILED_RETRY_ARG",
                                                                                ("Z" + message1).trim().substring(1)),
                                                       getScriptRunnerContext()).trim());
                }


            } else {
                // The open connection is handed back through conn_det so runConnect reuses it
                // instead of connecting a second time.
                conn_det.setConnection(connection);
                message1 = null;
                return true;
            }

        }

        return true;

    }
    
    private void runQuit() {
            String sqlst = cmd.getSql().toUpperCase();
            // A trailing semicolon is dropped before the keywords are parsed.
            if (sqlst.endsWith(";")) {
                sqlst =sqlst.substring(0, sqlst.length() - 1).trim();   
            }   

            // commit or roll back, except on PRELIM_AUTH connections
            if (conn!= null && !isConnectionClosed(conn) && getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH") != null && 
                   ((Boolean) getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH")).equals(Boolean.TRUE) == false) {
              if (sqlst.endsWith("ROLLBACK")) {
                try {
                    conn.rollback();
                } catch (SQLException e) {
                     report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
                              ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
                              new Integer(cmd.getStartLine() + 1),
                              cmd.getSQLOrig(),
                              ScriptRunnerDbArb.format("ERROR_ON", "Rollback"),
                              getScriptRunnerContext()));
          
                }
              } else {
                try {
                    conn.commit();
                } catch (SQLException e) {
                    report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
                             ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
                             new Integer(cmd.getStartLine() + 1),
                             cmd.getSQLOrig(),
                             ScriptRunnerDbArb.format("ERROR_ON", "Commit"),
                             getScriptRunnerContext()));
                }        
              }
            }
            // The script is marked exited before the exit value is worked out, even if the commit
            // failed.
            getScriptRunnerContext().setExited(true);         
        
            // The first four characters are skipped as the command word. Only that assignment is
            // guarded; the COMMIT and ROLLBACK removal always runs. For example, "EXIT 3 COMMIT"
            // leaves "3 ".
            String parts = "";
            if (sqlst.length() > 4)
                parts = sqlst.substring(4).trim();
                parts = parts.replaceAll("ROLLBACK","");
                parts = parts.replaceAll("COMMIT", "");

            // An empty remainder splits to a single "", which falls into the zero exit value
            // below.
            String[] parmarray = parts.trim().split("\\s+");
            if (parmarray[0].toUpperCase().equals("FAILURE")) {
                getScriptRunnerContext().putProperty("script.runner.exit_int",1);
            } else {
                try {
                    if (parmarray[0].startsWith(":"))
                    {
                        // A bind name is the whole remainder without the colon, upper-cased, so
                        // ":rc" looks up "RC". An empty or missing bind leaves the name unchanged.
                        String s1 = parts.substring(1);
                        Map varMap = getScriptRunnerContext().getVarMap();
                        synchronized (varMap)
                        {
                            Bind b = (Bind) varMap.get(s1.toUpperCase());
                            if (b != null)
                            {
                                String s2 = b.getValue();
                                if (s2 != null && !s2.equals(""))
                                {
                                    parmarray[0] = s2;
                                }
                            }                              
                        }
                    }
              
                    String keyword = parmarray[0];
                    if (keyword != null) { keyword = keyword.trim().toUpperCase();}
                    // SUCCESS gives 0 and WARNING or FAILURE give 1. COMMIT, ROLLBACK, comments
                    // and an empty word give 0.
                    if ((parmarray[0]!= null  && keyword.equals("SUCCESS") || keyword.equals("FAILURE") || keyword.equals("WARNING") || keyword.equals("COMMIT") || keyword.equals("ROLLBACK")  || keyword.startsWith("/*") || keyword.startsWith("--")) || keyword.equals("")) {
                          int retValue = 0;
                          switch(keyword) {
                             case "SUCCESS" : retValue = 0;
                                              break;
                             case "WARNING" :
                             case "FAILURE" : retValue = 1;
                                              break;
                          }
                          getScriptRunnerContext().putProperty("script.runner.exit_int",retValue);
                    } else {
                        Integer i = 0;
            			try {
                            // A number is used as given, so "EXIT 3" returns 3. Otherwise a
                            // substitution variable whose name equals the keyword and whose value
                            // is numeric supplies it.
                            i = Integer.parseInt(parmarray[0]);
            			} catch (NumberFormatException ne) {
            				  boolean goodmap = false;
                            Map m = getScriptRunnerContext().getMap();
                            Set keys = m.keySet();
                            synchronized (m)
                            {
                                Iterator itr = keys.iterator();


                                while (itr.hasNext())
                                {
                                    String key = (String) itr.next();
                                    if (keyword.equals(key))
                                    {
                                        try
                                        {
                                            String s = (String) m.get(key);
                                            try
                                            {
                                              i = Integer.parseInt(s);
                                              goodmap = true;
                                            }
                                            catch (NumberFormatException ne1)
                                            {
                                            }

                                        }
                                        catch (IllegalArgumentException iae)
                                        {

                                        }
 
                                   }
                                }
                            // An unresolved value is reported, and the exit value stays 0.
                            if (goodmap == false) {
                                    // warning we should report 
                                    report(MessageFormat.format(ScriptRunnerDbArb.get("EXIT_JUNK"), (parts != null) ? parts.trim() : parts));
                                    report(ScriptRunnerDbArb.get("EXIT_JUNK2"));
            			        }  
                            }                  
                        } 
                        getScriptRunnerContext().putProperty("script.runner.exit_int",i);                                               
                    }
                } catch (Exception ecd) {
                    report(ScriptRunnerDbArb.format("EXIT_VALUE_NOT_CALCULATED", parts));   
                    getScriptRunnerContext().putProperty("script.runner.exit_int",1);
                }                 
            }
            // Spooling stops before the connection is dropped.
            if (getScriptRunnerContext().getProperty("Spool.out.buffer") != null) {
              getScriptRunnerContext().stopSpool();
            }
            if (conn != null) {
                runDisconnect();
            }
    }

}
