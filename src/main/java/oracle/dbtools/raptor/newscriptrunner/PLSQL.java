/*
 * Executes one PL/SQL command for the script runner, either a CREATE of a stored unit or an
 * anonymous block or call, and reports what happened. run locks the connection, dispatches to
 * runCreatePLSQL or runNonCreatePLSQL, then reportfinish prints the completion line; for named
 * units, reportErrors reads compiler errors and forwards them to the registered listeners. A
 * SQLException goes to handleException instead. For blocks, registerOutParameters and
 * fetchOutputParameterValues walk the same bind list so JDBC positions line up. When a bind name
 * repeats, doubleBindPrepareOracleSql rewrites the block, and the shared fields doubleBinds,
 * myUniq, lookUpMangle and altSQL carry that rewrite through the later steps.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.logging.Timer;
import oracle.dbtools.raptor.compiler.OraSubmitResults;
import oracle.dbtools.raptor.compiler.PlSqlErrorInfo;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Parser;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.raptor.utils.oerr.Oerr;
import oracle.dbtools.raptor.utils.oerr.OerrException;
import oracle.dbtools.util.Debug;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.CLOB;

/**
 * Works on the connection, the statements cstmt, callStmt and stmt, and the bind bookkeeping
 * fields doubleBinds, altSQL, myUniq and lookUpMangle inherited from SQLCommandRunner. One step
 * writes these fields and later steps read them.
 */
public class PLSQL extends SQLCommandRunner
{
    
    /**
     * Holds the warning chain of whichever statement last executed. Both execution paths set it,
     * and reportfinish prints its message only when reportErrors found no real compile errors.
     */
    SQLWarning warn = null;

    public PLSQL(ISQLCommand cmd, BufferedOutputStream out)
    {
        super(cmd, out);
    }
    
    /**
     * This method is the main entry point for PLSQL calls
     * 
     */
    @Override
    public void run()
    {
        // When the lock cannot be taken, the command is skipped without any output, and the
        // finally block that unlocks is never entered.
        ConnectionResolver cr = DBUtil.getConnectionResolver();
        if (!cr.lock(conn)) {
            return;
        }
        Debug.debug(Messages.getString("PLSQL.0") + cmd.getSql());
        // Cleared up front so that a message left by an earlier failing command does not survive a
        // successful one; handleException sets it again on failure.
        getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", null);
        try {
            Timer t = new Timer();
            t.start();
            // Reset on every run. Only the wrapped-source path of runCreatePLSQL sets it to true,
            // and reportErrors clears it after use.
            errorToWorksheet=false;
            if (cmd.isCreatePLSQLCmd())
                runCreatePLSQL();
            else {
                runNonCreatePLSQL();
            }
            Debug.debug(Messages.getString("PLSQL.1"));
            // Reached only when execution succeeded. An exception jumps straight to
            // handleException, so then neither the completion line nor compile errors are
            // reported.
            reportfinish();
            t.end();
            // Elapsed time is stored on the command after every successful run, but it is printed
            // only when timing is switched on in the context.
            cmd.setTiming(t.duration());
            if (getScriptRunnerContext().getTiming()) {
                report(ScriptRunnerDbArb.format("TIMINGELAPSED", t.durationSQLPlus()));
            }
        } catch (SQLException e) {
            handleException(e);
        } finally {
            // Both statements are closed whichever branch ran. Close failures are swallowed so
            // that the connection is still unlocked.
            if (null != cstmt) {
                try {
                    cstmt.close();
                } catch (SQLException e) {
                }
            }
            if (null != callStmt) {
                try {
                    callStmt.close();
                } catch (SQLException e) {
                }

            }
            cr.unlock(conn);
        }
    }
    
    /**
     * Reports a failed command. It marks the context as having an error, stores the raw message
     * under the forsqlcode property, calls doWhenever(true), and then prints a line-numbered error
     * that includes any help text found for the message.
     */
    private void handleException(SQLException e)
    {
        ExceptionHandler.handleException(e, connName,true, false);
        // Flag that an error was encountered in this script run, without going to the trouble
        // of recording all the details
        getScriptRunnerContext().putProperty("sqldev.error", Boolean.TRUE);
        getScriptRunnerContext().putProperty("script.runner.autocommit.errorFlag", Boolean.TRUE);
        doWhenever(true);
        String msg = e.getMessage();
        // The whole exception message is handed to Oerr as the lookup key, and any help text it
        // returns is appended. On a non-Oracle connection, or when Oerr throws, only the plain
        // message is reported.
        String code = msg;
        getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", msg);
        if ( conn instanceof OracleConnection ) {
            try {
                Oerr oerr = new Oerr();
                String help = oerr.oerr(code);
                msg = msg + help;            
            } catch ( OerrException oeException ) {
                // If Oerr doesn't work just present SQLException information
            }
        }
        report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), new Integer(cmd.getStartLine()+1), cmd.getSQLOrig(), msg, getScriptRunnerContext()));
    }
    
    /** Called to report the final result of the PLSQL statement
     *  For example, '<procedure> created.'
     */
    private void reportfinish()
    {
        // Default type is anon
        String name = null;
        // The local type keeps its default "anon" only if the type field is still null after
        // parsing.
        String type = "anon" ;
        

        // Fills the type, name and owner fields that reportErrors and reportWarning read later;
        // the returned pair is ignored here.
        parseNameAndType(cmd.getSql());

        if ( this.type != null )
            type = this.type;
        
        name = this.name;
        boolean warning = false;
        // Three cases. An anonymous block with feedback other than -2 prints the completion line.
        // A named unit with feedback other than -2 prints the created line and then checks for
        // compile errors. With feedback -2 nothing is printed, but compile errors are still looked
        // up for any non-empty name.
        if ( type.equals("anon") && getScriptRunnerContext().getFeedback() != -2)
            
            // anonymous block completed
            report(Messages.getString("PLSQL.4"));
        else if ( getScriptRunnerContext().getFeedback() != -2 ) {
            // <type> <name> created.
            report(MessageFormat.format(Messages.getString("PLSQL.5"), capitalize(type), name));
            if ( name != null && !name.equals("")) {
                warning = reportErrors(name, true);
            }
        } else {
            // Check if any errors, if they exist report them in worksheet
            // look for any errors but don;t report count
            if ( name != null && !name.equals("")) {
                warning = reportErrors(name, false);
            }
        }
        // warning holds what reportErrors returned, which is true only when at least one entry was
        // a real error rather than a warning.
        if ( warning )
            report("Errors: check compiler log");
        else {
            // Driver warnings are shown only when there were no compile errors. On an Oracle
            // connection, warnings with error code 17110 are suppressed, as are warnings without a
            // message.
            if ( warn != null ) {
            // Don't report warnings if Oracle warning is N ORA-17110
                if (   !DBUtil.getConnectionResolver().isOracle(conn)
                    || warn.getErrorCode() != 17110) {
                    if ( warn.getMessage() != null )
                        reportWarning(warn);
                }
            }
        }
    }
    
    /**
     * Records in doubleBinds the upper-cased names of binds that occur more than once in the SQL,
     * which makes runNonCreatePLSQL rewrite the block. When the command already carries bind
     * values, doubleBinds is cleared and no rewrite happens.
     */
    void checkForDoubleBind(String sql) {
        DBUtil.getInstance(conn);
        List<String> binds = DBUtil.getBinds(sql, true);
        Set bindNames = new HashSet();  
        Set doubles = new HashSet();  
        boolean dups = false;
        if (cmd.getBinds() != null && cmd.getBinds().size() > 0) {
            doubleBinds = null;      // don't do anything if binds are set 
            return;
        }
        for (String e : binds)  
        { 
            // Names are compared upper-cased in Locale.US, so ":a" and ":A" count as one name; for
            // ":x := :X + :y" the set of doubles is {X}.
            if (!bindNames.add(e.toUpperCase(Locale.US))) {
                dups=true;
                doubles.add(e.toUpperCase(Locale.US));
            }
        }
        if (dups==true) {
            doubleBinds = doubles;
        }
    }
    
    /**
     * Works out the PL/SQL declaration type for a repeated bind, so doubleBindPrepareOracleSql can
     * declare a local variable of that type. Lookup order is the popup binds (exact name), then
     * the context variable map (upper-cased name), then the BINDMAP property (exact name). A name
     * found in none of them gives null, which makes the caller abandon the rewrite.
     */
    protected String getBindType(String bindName) throws SQLException {
        
        int bindIndex=1;
        Object bindValue = null;
        String stringValue = null;
        String bracket = null;
        String type=null;
        Map popupBinds = (Map)getScriptRunnerContext().getProperty("f9.popup.binds");
        Map varMap = getScriptRunnerContext().getVarMap();
        Map bindMap = (Map) getScriptRunnerContext().getProperty("BINDMAP");
        if (bindMap == null) {
            bindMap = new HashMap();     
        }
        bracket = null;
        boolean fromTypesConstructs=false;
        boolean typeProvided=false;
        String origValue = null;
        if ((popupBinds!=null && popupBinds.containsKey(bindName)==true) ||varMap.containsKey(bindName.toUpperCase())==true || bindMap.containsKey(bindName)==true) {
            fromTypesConstructs=true;
            if (popupBinds!=null && popupBinds.containsKey(bindName)==true) {
                typeProvided=false;
                // The DBUtil.NULL_VALUE marker stands for a null popup value. Popup binds are
                // always typed VARCHAR2 here.
                if (popupBinds.get(bindName).equals(DBUtil.NULL_VALUE)) {
                    bindValue = null;
                    stringValue=null;
                } else {
                    origValue = (String) popupBinds.get(bindName);
                    stringValue=origValue;
                }
                type="VARCHAR2";
            } else if (varMap!=null && varMap.containsKey(bindName.toUpperCase())) {
                Bind b = (Bind)varMap.get(bindName.toUpperCase());
                type = b.getType();
                bracket = b.getBracket();
                // A bracket, when present, replaces the plain type and is used exactly as given.
                if(bracket!=null) {
                    type=bracket;
                    typeProvided=true;
                }
                stringValue=b.getValue();
            } else {
                Bind b = (Bind)bindMap.get(bindName);
                type = b.getType();
                bracket = b.getBracket();
                if(bracket!=null) {
                    type=bracket;
                    typeProvided=true;
                }
                stringValue=b.getValue();
            }
            // Types without a size get one. "CHAR" becomes "VARCHAR2(32767)" and "NCHAR" becomes
            // "NVARCHAR2(32767)". "VARCHAR2" and "NVARCHAR2" get "(32767)" appended, and
            // "REFCURSOR" becomes "SYS_REFCURSOR". Types such as "NUMBER" or "CLOB" stay
            // unchanged. A type already containing "(" is left as found.
            if (type.indexOf("(")==(-1)) {
                if (type.toUpperCase().indexOf("NCHAR")>(-1)) {
                    type="NVARCHAR2(32767)";
                } else if (type.toUpperCase().indexOf("CHAR")>(-1) && type.toUpperCase().indexOf("CHAR2")==(-1)) {
                    type="VARCHAR2(32767)";
                } else if (!(type.toUpperCase().indexOf("NCHAR")>(-1) || type.toUpperCase().indexOf("NVARCHAR")>(-1) || type.toUpperCase().indexOf("CHAR")>(-1) || type.toUpperCase().indexOf("VARCHAR")>(-1))) {
                    // a REFCURSOR variable is declared as SYS_REFCURSOR in PL/SQL
                    if (type.toUpperCase().equals("REFCURSOR")) {
                        type="SYS_REFCURSOR";
                    }
                } else {
                    type=type+"(32767)";
                }
            }
        }  
        return type;
    }
    
    /**
     * Appends to myUniq the smallest counter, starting at 1, for which myUniq plus counter plus
     * "Z" does not occur in the SQL, ignoring case. Example: if myUniq is "Q" and the SQL contains
     * "q1z" but not "q2z", myUniq becomes "Q2Z". Each call appends again, so the prefix grows on
     * repeated calls.
     */
    public void setMyUniq(String sql) {
        String upperUniq = myUniq.toUpperCase(Locale.US);
        String upperSql = sql.toUpperCase(Locale.US);
        int iter = 1;
        while (upperSql.contains(upperUniq + iter + "Z"))
        {
            iter++;
        }
        myUniq = myUniq + iter + "Z";
    }
    /**
     * Rewrites a block with repeated binds into DECLARE, local variables, BEGIN, the original text
     * with each repeated bind replaced by its variable, assignments copying the variables back to
     * the binds, and END. Each variable is initialised through a new bind named myUniq+"Init"+n,
     * recorded in lookUpMangle, and is written back through one copy-back assignment. Binds that
     * do not repeat stay in place. Returns null when a type cannot be found.
     */
    public final String doubleBindPrepareOracleSql(String sql) throws  SQLException {
        setMyUniq(sql);
        List<Bind> binds = Parser.getInstance().getBinds(sql, true);
        HashMap lookUp = new HashMap(); 
        String tokenSQL = sql;
        int count=1;
        Set<String> usedFreeVariables = new HashSet();
        String freeVars = "DECLARE ";
        String putBack="";
        // Binds are processed from last to first, so replacing one bind with text of a different
        // length leaves the begin and end offsets of the earlier binds valid.
        Collections.reverse(binds);
        for (Bind bind : binds) {
            String bindName = bind.getName();
            String compName = bindName.toUpperCase(Locale.US);
            if (doubleBinds.contains(compName))  {
                // The first time a name is met in this reversed walk, which is its last occurrence
                // in the text, its variable is declared and numbered with the current count.
                if (usedFreeVariables.add(compName))  {
                    lookUp.put(compName, count);
                    String bindType = getBindType(bindName);
                    if (bindType==null) {
                        return null;
                    }      
                    // A SYS_REFCURSOR variable starts as null and gets no initialising bind; only
                    // the copy-back writes it out.
                    if (bindType.equalsIgnoreCase("sys_refcursor")) {
                        freeVars = freeVars + myUniq+"_"+count+" "+bindType+":=null; ";
                    } else {
                        freeVars = freeVars + myUniq+"_"+count+" "+bindType+":=:"+myUniq+"Init"+count+"; ";
                        // Maps the initialising bind back to the user's bind name, so
                        // fetchOutputParameterValues can recognise it.
                        lookUpMangle.put(myUniq+"Init"+count,bindName);
                    }
                    putBack = putBack + ":"+bind.getName() + ":=" + myUniq+"_"+count+"; ";
                }
                tokenSQL = replaceBind(bind," "+myUniq+"_"+lookUp.get(compName),tokenSQL);
            }
            // count advances for every bind, repeated or not, so variable numbers follow reversed
            // bind positions and can have gaps, for example 1 and 3.
            count++;
        }
        // Example with myUniq "Q2Z" and a VARCHAR2 bind x used twice: the declaration is "Q2Z_1
        // VARCHAR2(32767):=:Q2ZInit1;", both uses of x in the body become Q2Z_1, and the copy-back
        // is ":x:=Q2Z_1;". The resulting block binds Q2ZInit1 first and then x.
        return freeVars+" BEGIN "+tokenSQL+" "+putBack+ " END;" ;    
    }
    
    /**
     * Splices the replacement over the bind's begin and end offsets. The end-of-string branch
     * gives the same result as the general one, since substring at the length returns an empty
     * string.
     */
    private String replaceBind( Bind bind, String with, String sql) {
        if (sql.length()==bind.getEnd()) {
            // end of the string
            return sql.substring(0,bind.getBegin())+with;
        } 
         return sql.substring(0,bind.getBegin())+with+sql.substring(bind.getEnd());
    }
    
    /** Called to execute an anonymous block or call
     * 
     * @throws SQLException
     */
    private void runNonCreatePLSQL() throws SQLException
    {
        // Oracle connections go through duplicate-bind detection and then either the rewrite or
        // DBUtil.prepareOracleSql; other connections use prepareNonOracleSql and are never
        // rewritten.
        DBUtil dbUtil = DBUtil.getInstance(conn);
        if ( conn instanceof OracleConnection ) {
            checkForDoubleBind(cmd.getSql());
            String theSQLToPrepare = null;
            if (doubleBinds != null) {
                altSQL = doubleBindPrepareOracleSql(cmd.getSql());
                // A null result from the rewrite clears doubleBinds, so the next check falls back
                // to plain preparation, and the later steps treat the command as having no
                // repeated binds.
                if (altSQL == null) {
                    doubleBinds=null;
                } else {
                    theSQLToPrepare=altSQL;
                }
            }
            if (doubleBinds==null) {
                // not an else if a go since it may have be null by the time it gets here.
                theSQLToPrepare = dbUtil.prepareOracleSql(cmd.getSql());
            }
            callStmt = conn.prepareCall(theSQLToPrepare);
        } else 
            callStmt = conn.prepareCall(dbUtil.prepareNonOracleSql(cmd.getSql()));
        // Escape processing is off, so JDBC brace escape syntax in the block reaches the database
        // as written instead of being translated by the driver.
        callStmt.setEscapeProcessing(false);   
        // Bind analysis uses the text alteredSQL chooses from the rewrite state.
        // registerOutParameters and fetchOutputParameterValues call it the same way, so all three
        // see one bind list.
        String theSQLToAnalyze = alteredSQL(doubleBinds,cmd.getSql(),altSQL);

        List<String> binds = DBUtil.getBinds(theSQLToAnalyze, true);
        if (binds != null && binds.size() > 0) {
            // When setBinds returns false, the call is not executed.
            if( setBinds( callStmt ) ) {
                // Out parameters are registered before execute, and fetchOutputParameterValues
                // reads them after it, using the same positions.
                registerOutParameters();
                 // register output parameters first, to properly support JDBC
                // RSet param apparently has to be registered first
                @SuppressWarnings("unused")
                int pcount = callStmt.getParameterMetaData().getParameterCount(); 
                callStmt.execute();
                fetchOutputParameterValues();
            }
        } else
            callStmt.execute();
        // for implicitResults
        processImplicitResultSets(callStmt);
        warn = callStmt.getWarnings();
    }
    
    
    /** Called to report any implicit result sets returned by the given statement
     *  after it has been executed.
     *  
     * @param stmt The CallableStatement which needs to be processed for implicit results
     */

    private void processImplicitResultSets(CallableStatement stmt)
    {
        // Each further result reported by getMoreResults is printed under a numbered header such
        // as "ResultSet #1", by a new SQL runner that shares this runner's context and output
        // stream. The loop ends at the first result that is not a result set.
        try {
            int i = 0;
            while (stmt.getMoreResults()) {
                i++;
                report( "ResultSet #" + i + "\n");
                ResultSet rs = stmt.getResultSet();
                SQL sr = new SQL(cmd, out);
                sr.setScriptRunnerContext(getScriptRunnerContext());
                sr.processResultSet(rs);
                if (rs != null) {
                    try {
                    rs.close();
                    } catch ( Exception e ) {
                        
                    }
                }
            }
        } catch (SQLException e) {
            // A failure ends the loop and is only logged, so output already printed stands and run
            // goes on to report completion.
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING,e.getStackTrace()[0].toString(), e);
        } catch (IOException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING,e.getStackTrace()[0].toString(), e);
            
        }
    }
    
    /**
     * True only after wrapped source was executed, so that reportErrors prints the CREATED line
     * when compile errors follow; run and reportErrors both reset it.
     */
    public boolean errorToWorksheet = false;

    /** Called to execute a 'create or replace' PLSQL statement
     *  
     * @throws SQLException
     */
    private void runCreatePLSQL() throws SQLException 
    {
        // Source that looks wrapped is sent through a temporary CLOB and DBMS_SQL, and everything
        // else runs as a single Statement.executeUpdate. Either way, the resulting warning chain
        // ends up in warn.
        PreparedStatement pstmt = null;
        try {        
            boolean hasWrapped=false;
            // Only functions, procedures, packages, package bodies, java, triggers and types are checked for wrapped source
            SQLCommand.StmtSubType stmttype = cmd.getStmtId();
            if ( stmttype == SQLCommand.StmtSubType.G_S_CREATE_FUNCTION ||    stmttype == SQLCommand.StmtSubType.G_S_CREATE_PROCEDURE ||   stmttype == SQLCommand.StmtSubType.G_S_CREATE_PACKAGE_BODY ||  stmttype == SQLCommand.StmtSubType.G_S_CREATE_PACKAGE_HEADER  ||  stmttype == SQLCommand.StmtSubType.G_S_CREATE_JAVA ||  stmttype == SQLCommand.StmtSubType.G_S_CREATE_TRIGGER  ||  stmttype == SQLCommand.StmtSubType.G_S_CREATE_TYPE  ) {
                String tst=cmd.getSQLOrig();
                // Only the head of the original text is inspected: text longer than 1001
                // characters is cut to its first 999.
                if (tst.length()>1001) {
                    tst=tst.substring(0,999);
                }
                String lctst = tst.toLowerCase();
                if (lctst.indexOf("wrapped") != -1 ) {
                    // After lower-casing and removing "or replace", "editionable" and
                    // "noneditionable", "create or replace procedure p wrapped ..." splits into
                    // create, procedure, p, wrapped, putting "wrapped" at index 3. For "create
                    // package body p wrapped ..." it sits at index 4, with "body" at index 2. More
                    // than five tokens are required before either index is read.
                    tst=tst.toLowerCase().replaceAll("\\s+or\\s+replace\\s+", " ").replaceAll("\\s+noneditionable\\s+", " ").replaceAll("\\s+editionable\\s+", " ");
                    String[] tstArray = tst.trim().split("\\s+");
                    if (tstArray!=null&& tstArray.length>5 ) {
                        if ( tstArray[3].equals("wrapped") ) {
                            hasWrapped=true;
                        } else if  (tstArray[4].equals("wrapped")&&tstArray[2].equals("body")) {
                            hasWrapped=true;
                        }
                    }
                    if (hasWrapped==false) {
                        // retry after stripping the leading text
                        tst=ScriptUtils.stripFirstN(tst,1000, cmd.getProperty("STRIPPED_CONTINUATION") == null,false);
                        tst=tst.replaceAll("\\s+or\\s+replace\\s+", " ").replaceAll("\\s+noneditionable\\s+", " ").replaceAll("\\s+editionable\\s+", " ");
                        tstArray = tst.trim().split("\\s+");
                        if (tstArray!=null&& tstArray.length>5 ) {
                            if ( tstArray[3].equals("wrapped") ) {
                                hasWrapped=true;
                            } else if  (tstArray[4].equals("wrapped")&&tstArray[2].equals("body")) {
                                hasWrapped=true;
                            }
                        }
                    }
                }
            }
            if (hasWrapped==true) {
                // wrapped source is passed as a temporary clob and run through DBMS_SQL
                CLOB tempClob = null;
                try {
                    // Here create a temporary CLOB containing the wrapped SQL
                    // the temporary lob is freed in the finally clause
                    tempClob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);
                    tempClob.open(CLOB.MODE_READWRITE);
                    Writer tempClobWriter = tempClob.setCharacterStream(1);
                    String plSQLText = cmd.getSql()+"\n\n";
                    tempClobWriter.write(plSQLText, 0, plSQLText.length());
                    tempClobWriter.flush();
                    tempClobWriter.close();
                    // The block cuts the CLOB into DBMS_SQL.VARCHAR2S pieces of 256 characters and
                    // parses them as one statement; FALSE for the line-feed flag joins the pieces
                    // with nothing in between. Example: 1002 characters give CEIL(1002/256) = 4
                    // pieces. On any error the cursor is closed and the error re-raised, reaching
                    // run as a SQLException.
                    String sqlMe = "  declare\n"+
                            "    v_large_sql  CLOB;\n"+
                            "    v_num        NUMBER := 0;\n"+
                            "    v_upperbound NUMBER;\n"+
                            "    v_sql        DBMS_SQL.VARCHAR2S;\n"+
                            "    v_cur        INTEGER;\n"+
                            "    v_ret        NUMBER;\n"+
                            "  begin\n"+
                            "    v_large_sql := :1;\n"+
                            "    v_upperbound := CEIL(DBMS_LOB.GETLENGTH(v_large_sql)/256);\n"+
                            "    FOR i IN 1..v_upperbound\n"+
                            "    LOOP\n"+
                            "      v_sql(i) := DBMS_LOB.SUBSTR(v_large_sql\n"+
                            "                                 ,256 -- amount\n"+
                            "                                 ,((i-1)*256)+1 -- offset\n"+
                            "                                 );\n"+
                            "    END LOOP;\n"+
                            "    v_cur := DBMS_SQL.OPEN_CURSOR;\n"+
                            "    DBMS_SQL.PARSE(v_cur, v_sql, 1, v_upperbound, FALSE, DBMS_SQL.NATIVE);\n"+
                            "    v_ret := DBMS_SQL.EXECUTE(v_cur);\n"+
                            "    DBMS_SQL.CLOSE_CURSOR(v_cur);\n"+
                            "  EXCEPTION   \n"+
                            "    when others then\n"+
                            "      dbms_sql.close_cursor(v_cur);\n"+
                            "    raise;\n"+
                            "  END;\n";

                    pstmt = conn.prepareStatement(sqlMe);
                    pstmt.setClob(1, tempClob);
                    pstmt.executeUpdate();
                    warn = pstmt.getWarnings();
                    // Tells reportErrors to print the CREATED line if compile errors come back for
                    // this unit.
                    errorToWorksheet=true;
                }
                catch (IOException e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                    // An IOException while writing the CLOB is logged and rethrown as a
                    // SQLException, so handleException reports it.
                    throw new SQLException(e.getMessage(), e);
                }    
                finally {
                    // don;t forget to free the temporary lob
                    try {
                    // Runs in every case. If createTemporary itself failed, tempClob is null, and
                    // the resulting exception is caught and logged here like any other.
                    tempClob.freeTemporary();
                    } catch( Exception pse) {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, pse.getStackTrace()[0].toString(), pse);
                    }
                }                
            } else {
                // Non-wrapped source runs as a plain Statement with escape processing off, so
                // braces in PL/SQL text reach the database unchanged. run closes cstmt afterwards.
                cstmt = conn.createStatement();
                cstmt.setEscapeProcessing(false);
                cstmt.executeUpdate(cmd.getSql());
                warn = cstmt.getWarnings();
            }
        } finally {
            // pstmt is local, so it is closed here rather than in run; close failures are ignored.
            if ( pstmt != null ) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    
                }
            }
        }
    }
    
    /**
     * Before printing the warning, records the unit's type (upper-cased, or UNKNOWN when none was
     * parsed) and name as the last error target in the context.
     */
    private void reportWarning(SQLWarning warn) {
        getScriptRunnerContext().putProperty("sqldev.last.err.type", (null==type?"UNKNOWN":type.toUpperCase()));  
        getScriptRunnerContext().putProperty("sqldev.last.err.name",name);
        report(warn.getMessage());
        
    }

    /**
     * Set by parseNameAndType from the executed text and read by reportfinish, reportWarning and
     * reportErrors. reportErrors may also fill owner from the current schema.
     */
    private String type = null;
    private String name = null;
    private String owner = null;
    
    /** Parse owner, name and type of the created object
     * 
     * @param sql
     */
    private String[] parseNameAndType(String sql)
    {
        // The fields change only when ScriptUtils returns a result; otherwise they keep their
        // earlier values and a pair of empty strings is returned. The returned pair is name, then
        // type.
        String[] args = ScriptUtils.parseNameAndTypeUtil(sql);
        if (args!=null) {
        owner = args[0];
        name = args[1];
        type = args[2];
        return new String[] {args[1],args[2]};
        } else {
            return new String[] {"",""};
        }
    }

    /** Called to report errors
     * 
     * @param name Name of module with errors
     * @param hasErrors
     */
    public boolean reportErrors(String name, boolean hasErrors) {
        // Collects compiler errors and warnings for the unit given by the name, type and owner
        // fields and forwards each to the listeners. It then logs one summary line and records the
        // unit as the last error target. It returns true only if at least one row was a real error
        // rather than a warning.
        fireListenersRegister(getScriptRunnerContext());
        // The COMPILER_ERRORS query comes from the source.xml resource, selected for this
        // connection.
        QueryXMLSupport qxs = QueryXMLSupport.getQueryXMLSupport( new MetaResource(QueryXMLSupport.class.getClassLoader(), "oracle/dbtools/raptor/compiler/source.xml"));
        Query compile_errors_query = qxs.getQuery("COMPILER_ERRORS", conn);
        Map bindVariableMap = new HashMap();
        bindVariableMap.put("NAME", this.name);
        bindVariableMap.put("TYPE", this.type);
        // When parsing found no owner, it falls back to the current schema on Oracle or to the
        // JDBC user name elsewhere. A SQLException from the metadata call leaves owner null. The
        // value found stays in the field for later steps.
        if ( owner == null ) {
            if ( conn instanceof OracleConnection ) {
                owner = DBUtil.getInstance(conn).executeReturnOneCol("select UPPER(sys_context('USERENV', 'CURRENT_SCHEMA')) from dual");
            } else {
                try {
                    owner = conn.getMetaData().getUserName();
                } catch (SQLException e) {
                    // Do we care? If there is no owner, either include link does lookup
                    // or the lookup is without schema qualification      
                }
            }
        }
        bindVariableMap.put("OWNER", owner);

        ResultSet rs = null;
        OraSubmitResults subResults = new OraSubmitResults();

        try {
            rs = DBUtil.getInstance(conn).executeQuery(compile_errors_query.getSql(), bindVariableMap);
            while(rs.next()) {
                int line = rs.getInt(1);
                int position = rs.getInt(2);
                String message = rs.getString(3);
                // Columns 1 to 3 are line, position and message. Any value in column 4 other than
                // exactly "ERROR", including null, marks the entry as a warning.
                boolean isWarning = !"ERROR".equals(rs.getString(4));
                subResults.addError(new PlSqlErrorInfo(line, position, message, isWarning));
            }
        } catch ( SQLException se) {
            // A failing query is written to the output log instead of being thrown.
            fireListenerOutputLog(MessageFormat.format(Messages.getString("PLSQL.19"), se.getMessage()));
        } finally {
            try {
                if ( rs != null )
                    DBUtil.closeResultSet(rs);
            } catch (Exception e) {
                // ignore exceptions during free of result set
            }
            try {
                if ( stmt != null )
                    stmt.close();
            } catch (Exception e) {
                // ignore exceptions during close of statement
            }
        }

        List<PlSqlErrorInfo> errors = null;
        // errors fields contains all error and warnings together
        errors = new ArrayList<PlSqlErrorInfo>();
        List<PlSqlErrorInfo> errorsList = subResults.getErrorList();
        errors.addAll(errorsList);

        if( null != errorsList ) {
            // The CREATED line, naming type and name, is printed only after wrapped source and
            // only when at least one entry came back.
            if (errorToWorksheet && errorsList.size() != 0 ) {
                // provided that some errors did occur
                report(MessageFormat.format(Messages.getString("CREATED") , type, name));
            }
            for(PlSqlErrorInfo error : errorsList) {
                if( error.isWarning() ) {
                    fireListenerWarning( error.getLineNumber(), error.getColumn(), 0, error.getErrorMessage());
                } else {
                    fireListenerError( error.getLineNumber(), error.getColumn(), 0, error.getErrorMessage());
                }
            }
            if( errorsList.size() == 20)
                fireListenerWarning( 1, 1, 0, Messages.getString("PLSQL.20"));
        }
        // Cleared so that a later unit handled by this runner does not print the CREATED line
        // again.
        errorToWorksheet=false;
        boolean haveWarnings = false; 
        boolean haveErrors = false; 
        
        
        // Scans all entries to choose one of four summary messages: errors and warnings, errors
        // only, warnings only, or neither.
        for(PlSqlErrorInfo error : errors) {
            if( !error.isWarning() ) {
                haveErrors = true;
            } else {
                haveWarnings = true;
            }
        }
        
        fireListenerunRegisterAsynchronousLogPage();
        
        if( haveErrors && haveWarnings) {
            fireListenerOutputLog(MessageFormat.format(Messages.getString("PLSQL.21"), name));
        } else if(haveErrors) { 
            fireListenerOutputLog(MessageFormat.format(Messages.getString("PLSQL.22"), name));
        } else if(haveWarnings) {
            fireListenerOutputLog(MessageFormat.format(Messages.getString("PLSQL.23"), name));
        } else  
            fireListenerOutputLog(MessageFormat.format(Messages.getString("PLSQL.24"), name));
            

        // When owner is known, the owner-qualified name, for example APP.MY_PROC, is stored;
        // otherwise the bare name is stored.
        getScriptRunnerContext().putProperty("sqldev.last.err.type", type.toUpperCase());
        // TODO here compile errors do not have owner, if we store it here and have a process that creates compiled source / that is do creat e from source file rather than GUI(without errors)
        // we end up with a last create err command prompting with no owner
        if (owner!=null && !owner.equals("")) {
            getScriptRunnerContext().putProperty("sqldev.last.err.name",owner+"."+name);
        } else {
            getScriptRunnerContext().putProperty("sqldev.last.err.name",name);
        }
        return haveErrors; // we return errors more precisely than warnings.
    }
    
    /**
     * Copies output values from the executed call back into the context's variable map. It walks
     * the bind list from last to first with p starting at the list size. Since p drops by one on
     * every pass, p always equals bindIndex + 1, the JDBC position of that bind. In rewrite mode,
     * names are first resolved through lookUpMangle, falling back to the name itself.
     */
    private void fetchOutputParameterValues() throws SQLException
    {
        Map varMap = getScriptRunnerContext().getVarMap();
        Bind b;
        String bindType;

        String theSQLToAnalyze = alteredSQL(doubleBinds,cmd.getSql(),altSQL);
        List<String> binds = DBUtil.getBinds(theSQLToAnalyze, true);
        // parameter positions are walked from the last bind backwards
        int p = binds.size();
        for (int bindIndex=binds.size()-1; bindIndex >=0; --bindIndex) {
            Object bindValue = null;
            if (p > 0) 
            {
                String bindName = null;
                if (doubleBinds!=null) {
                    bindName = (String) lookUpMangle.get(binds.get(bindIndex));
                    if (bindName==null) {
                        bindName = binds.get(bindIndex);
                    }
                    // Initialising binds of the rewrite are input only, so their position is
                    // passed over without reading a value.
                    if (binds.get(bindIndex).contains(myUniq+"Init")) {
                        --p;
                    } else {
                        if (bindName==null) {
                            bindName = binds.get(bindIndex);
                        }
                        b = (Bind) varMap.get(bindName.toUpperCase());
                        // The bind must exist in the variable map under its upper-cased name.
                        // Values are read by declared type. Any CHAR type goes through getString
                        // and NUMBER through getObject and toString. CLOB types go through
                        // DataTypesUtil with no length limit, and REFCURSOR and BINARY_ types
                        // through its default conversion. Other types keep their earlier value.
                        bindType = b.getType();
                        // we only replace if it was a register out, and not an in
                        // registerOutPut with bind expected unmangled name
                        if (bindType.toUpperCase().indexOf("CHAR") > -1) {
                            bindValue = callStmt.getString(p);
                            b.setValue((String)bindValue);
                        } else if (bindType.toUpperCase().equals("NUMBER")) {
                            // A NullPointerException from getObject is treated as a null NUMBER,
                            // which sets the bind's value to null.
                            try {
                                bindValue = callStmt.getObject(p);
                            } catch (NullPointerException e) {
                                bindValue=null;
                            }
                            b.setValue(bindValue==null ? null:bindValue.toString());
                        } else if (bindType.toUpperCase().indexOf("CLOB") > -1) {
                            Object value = callStmt.getObject(p);
                            b.setValue(DataTypesUtil.stringValue(value, conn, Integer.MAX_VALUE));
                        } else if (bindType.toUpperCase().equals("REFCURSOR")) {
                            Object value = callStmt.getObject(p);
                            b.setValue(DataTypesUtil.stringValue(value, conn));
                        } else if (bindType.toUpperCase().indexOf("BINARY_") > -1) {
                            Object value = callStmt.getObject(p);
                            b.setValue(DataTypesUtil.stringValue(value, conn));
                        } else if (bindType.toUpperCase().equals("BLOB")) {
                            Blob blob = (Blob)callStmt.getObject(p);
                            // The whole BLOB is read, its length cast to int, and the bytes
                            // decoded with the platform default charset.
                            byte[] byteVal = blob.getBytes(1,(int)blob.length());
                            b.setValue(new String(byteVal));
                        }
                        // The same Bind object is put back under the upper-cased name, so the map
                        // entry is written even for types not read above.
                        varMap.put(bindName.toUpperCase(), b);
                        --p;
                    }
                    
                } else {
                    // Without a rewrite, each bind name maps directly to a variable map entry, and
                    // the same type dispatch as the rewrite branch applies.
                    bindName    = binds.get(bindIndex);
                    b = (Bind) varMap.get(bindName.toUpperCase());
                    bindType = b.getType();
                    if (bindType.toUpperCase().indexOf("CHAR") > -1) {
                        bindValue = callStmt.getString(p);
                        b.setValue((String)bindValue);
                    } else if (bindType.toUpperCase().equals("NUMBER")) {
                        try {
                            bindValue = callStmt.getObject(p);
                        } catch (NullPointerException e) {
                            bindValue=null;
                        }
                        b.setValue(bindValue==null ? null:bindValue.toString());
                    } else if (bindType.toUpperCase().indexOf("CLOB") > -1) {
                        Object value = callStmt.getObject(p);
                        b.setValue(DataTypesUtil.stringValue(value, conn, Integer.MAX_VALUE));
                    } else if (bindType.toUpperCase().equals("REFCURSOR")) {
                        Object value = callStmt.getObject(p);
                            b.setValue(DataTypesUtil.stringValue(value, conn));
                    } else if (bindType.toUpperCase().indexOf("BINARY_") > -1) {
                        Object value = callStmt.getObject(p);
                        b.setValue(DataTypesUtil.stringValue(value, conn));
                    } else if (bindType.toUpperCase().equals("BLOB")) {
                        Blob blob = (Blob)callStmt.getObject(p);
                        byte[] byteVal = blob.getBytes(1,(int)blob.length());
                        b.setValue(new String(byteVal));
                    }
                    varMap.put(bindName.toUpperCase(), b);
                    --p;
                }
            }
        }
    }
    

    
    /**
     * Registers binds as OUT parameters, walking the bind list forwards from position 1 and taking
     * each JDBC type from the declared type. Only binds present in the variable map are
     * registered. CHAR types register as VARCHAR, NUMBER as NUMERIC, CLOB types as CLOB, REFCURSOR
     * as an Oracle cursor, and BLOB and the two binary floating types as their own types. Any
     * other type is counted but not registered.
     */
    private void registerOutParameters() throws SQLException
    {
        // register output parameters; these are
        // parameters with direction of in/out or out
        // (any kind of bind with the notation :name)
        int indexNumber = 1;
        Bind b = null;
        String theSQLToAnalyze = alteredSQL(doubleBinds,cmd.getSql(),altSQL);
        List<String> binds = DBUtil.getBinds(theSQLToAnalyze, true);
        Map varMap = getScriptRunnerContext().getVarMap();       
        String bindType = null;
        for (int i = 0; i < binds.size(); i++) {
            // Initialising binds of the rewrite are input only, so they take a position without
            // being registered.
            if (doubleBinds!=null && binds.get(i).contains(myUniq+"Init")) {
                // initialising binds are input only but still take a position
                indexNumber++;
            } else {
                String bindKey = binds.get(i);
                if (varMap.containsKey(bindKey.toUpperCase())) {       
                    String theType = ((Bind) varMap.get(bindKey.toUpperCase())).getType();
                    // National character types also get FORM_NCHAR on their position before
                    // registration, which needs callStmt to be an OracleCallableStatement.
                    if (theType.toUpperCase().indexOf("NCHAR") > -1 || theType.toUpperCase().indexOf("NVARCHAR") > -1 || theType.toUpperCase().indexOf("NCLOB") > -1) {
                        ((OracleCallableStatement) callStmt).setFormOfUse(indexNumber, OracleCallableStatement.FORM_NCHAR);
                    }
                    // CHAR is tested first, so VARCHAR2, NCHAR and NVARCHAR2 all register as
                    // VARCHAR. NCLOB does not contain CHAR and falls through to CLOB.
                    if (theType.toUpperCase().indexOf("CHAR") > -1) {
                        callStmt.registerOutParameter(indexNumber, Types.VARCHAR);
                    } else if (theType.toUpperCase().equals("NUMBER")) {
                        callStmt.registerOutParameter(indexNumber, Types.NUMERIC);
                    } else if (theType.toUpperCase().indexOf("CLOB") > -1) {
                        callStmt.registerOutParameter(indexNumber, Types.CLOB);
                    } else if (theType.toUpperCase().equals("REFCURSOR")) {
                        callStmt.registerOutParameter(indexNumber, OracleTypes.CURSOR);
                    } else if (theType.toUpperCase().equals("BLOB")) {
                        callStmt.registerOutParameter(indexNumber, Types.BLOB);
                    } else if (theType.toUpperCase().equals("BINARY_DOUBLE")) {
                        callStmt.registerOutParameter(indexNumber, OracleTypes.BINARY_DOUBLE);
                    } else if (theType.toUpperCase().equals("BINARY_FLOAT")) {
                        callStmt.registerOutParameter(indexNumber, OracleTypes.BINARY_FLOAT);
                    }
                    indexNumber++;
                }
            }
        }
    }
    
    /**
     * Upper-cases the first character and lower-cases the rest, so "PACKAGE BODY" becomes "Package
     * body". The word must be non-empty, because charAt(0) is read.
     */
    private String capitalize(String word) {
        return Character.toUpperCase(word.charAt(0))+word.substring(1).toLowerCase();
    }
}
