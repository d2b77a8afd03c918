/*
 * Executes the script commands that act on the session rather than send a statement: CONNECT and
 * DISCONNECT, script files, the buffer and aliases, DEFINE, UNDEFINE, VARIABLE, PRINT, PROMPT,
 * WHENEVER, EXIT, PASSWORD, ROLLBACK, substitution SET options and COPY between databases. run()
 * strips one trailing semicolon and dispatches on the command's sub-type to a private handler.
 * Handlers share state through the ScriptRunnerContext (substitution and bind maps, base and
 * current connection, properties) and the inherited conn field. Nested runs go through a
 * ScriptExecutor kept in _runner for interrupt(), after which context and connection are copied
 * back; getConnection tries JDBC URLs in a fixed order.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import oracle.dbtools.plusplus.IBuffer;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import oracle.dbtools.db.DBUtil;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;
import oracle.dbtools.util.Pair;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Iterator;
import oracle.dbtools.raptor.query.Bind;
import oracle.jdbc.OracleConnection;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.MalformedURLException;
import oracle.dbtools.raptor.newscriptrunner.commands.SetAppinfo;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import oracle.dbtools.raptor.newscriptrunner.commands.alias.Aliases;
import oracle.dbtools.raptor.query.Parser;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.DriverManager;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetEntries;
import oracle.dbtools.raptor.nls.DefaultNLSProvider;
import oracle.dbtools.raptor.nls.OracleNLSProvider;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

/**
 * SQL Runner command for implementing SQL*Plus commands
 *
 * Runs PRINT, VARIABLE, EXECUTE and alias commands against the bind variables held in the script
 * runner context.
 */
public class SQLPLUS extends SQLCommandRunner {

	/**
	 * Static, so setProductName changes it for every instance; runExecuteFile sends it as the
	 * application info, with depth 0, once the outermost nested script has returned and the
	 * script-name stack is empty.
	 */
	public static String PRODUCT_NAME = "SQL Developer"; //default

	/**
	 * Read once from the JVM. removeDashNewline compares single characters against it, so only a
	 * one-character separator can ever match there.
	 */
	protected static final String m_lineSeparator = System.getProperty("line.separator");

	/**
	 * Directory of the script that issued this command, read through getDirectory(); relative @@
	 * names are resolved against it and alias runs hand it on to their own executor.
	 */
	private String directory = null;

	public SQLPLUS(ISQLCommand s, BufferedOutputStream out) {
		super(s, out);
	}

	/**
	 * Replaces the static name for all instances; within this class it is read only by the
	 * application-info reset at the end of runExecuteFile.
	 */
	public static void setProductName(String prodName) {
		PRODUCT_NAME = prodName;
	}
	
    /**
     * Provider for the SQLPATH.
     * Shared by all instances through the static accessors below.
     */
    public static ProviderForSQLPATH sqlpathProvider = null;

	/**
	 * Executor of the nested run most recently started (buffer, login script, script file or
	 * alias). It is replaced on every nested run and not cleared afterwards, so interrupt() may
	 * reach an executor that has already finished.
	 */
	private ScriptExecutor _runner = null;
	
	/**
	 * Without a nested executor nothing is interrupted; JDBC work done directly by the handlers of
	 * this class is not cancelled from here.
	 */
	@Override
	public void interrupt() {
		if ( _runner != null ) {
			_runner.interrupt();
		}
	}
	
	/**
	 * Handles one parsed command; sub-types with no case below fall to the default branch and do
	 * nothing.
	 */
	public void run() {
		String sql = cmd.getSql();
		sql = sql.trim();
		// Only one trailing semicolon goes, and a lone ";" is kept because removing it would leave
		// nothing. For example "print x;" becomes "print x" and is written back with setSql, so
		// every handler reads the stripped text.
		if (sql.endsWith(";")) {
			if (sql.length() > 1) {
				// Strip a trailing terminator from the command text.
				sql = sql.substring(0, sql.length() - 1);
				cmd.setSql(sql);
			}
		}
     	// SET commands are handled here first and then still reach the switch below on their own
     	// sub-type.
     	if(cmd.isSqlPlusSetCmd()) 
     		runSetPlus();
		switch (cmd.getStmtSubType()) {
		case G_S_UNKNOWN:
			// ret stays false when no alias exists for the first word, or for the first two words
			// joined, so only then is the command reported as unknown.
			boolean ret = false;
			try {
				ret = runAliases();
				if (!ret) {
					// The line passed on is getStartLine()+1, the same offset every error report
					// in this class uses, together with the original text of the command.
					String errorMessage = ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), 
																	ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
																	Integer.valueOf(cmd.getStartLine()+1),
																	cmd.getSQLOrig(),
																	ScriptRunnerDbArb.getString("UNKNOWN_COMMAND"),
																	this.getScriptRunnerContext())+"\n";
					report(errorMessage);
					// The extra message points out an invisible zero-width space in the original
					// text, which makes the command word unrecognisable.
					if (cmd.getSQLOrig().contains("\u200B"))
						report(ScriptRunnerDbArb.format("ORIGINAL_TEXT_CONTAINED", "Unicode u200B"));
					// Marks the command object as failed; a failed ROLLBACK below sets the same
					// property.
					cmd.setProperty("EXECUTEFAILED" ,"EXECUTEFAILED");
				}
			} catch (ArgumentQuoteException e) {
				String errorMessage = ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), 
						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
						Integer.valueOf(cmd.getStartLine()+1),
						cmd.getSQLOrig(),
						ScriptRunnerDbArb.format("QUOTEMISMATCH",e.getMessage()),
						this.getScriptRunnerContext());
				report(errorMessage);
				// Quote errors call doWhenever(false), like the file-open errors of
				// runExecuteFile, whereas the SQL failures in this class pass true.
				doWhenever(false);
			}
			break;
		case G_S_EXECUTE:
			runExecute();
			break;
		case G_S_VARIABLE:
			runVariable();
			break;
		case G_S_PRINT:
			runPrint();
			break;
		case G_S_DOC_PLUS:
		// DOC blocks share the PROMPT handler, so their text after the first whitespace is printed
		// the same way.
		case G_S_PROMPT:
			runPrompt();
			break;
		// @, @@ and START all go to runExecuteFile; checkMultiplePaths tells them apart by
		// statement id when it parses the file name.
		case G_S_AT:
		case G_S_ATNESTED:
		case G_S_START:
			runExecuteFile();
			break;
		// EXIT and QUIT share one handler; runQuit reads its options from index 4 onwards, which
		// both words fill exactly.
		case G_S_EXIT:
		case G_S_QUIT:
			runQuit();
			break;
		case G_S_CONNECT:
			runConnect();
			break;
		case G_S_WHENEVER:
			runWhenever();
			break;
		case G_S_DEFINE:
			runDefine();
			break;
		case G_S_UNDEFINE:
			runUndefine();
			break;
		case G_S_COLUMN:
			runColumn();
			break;
		case G_S_PASSWORD:
			runPassword();
			break;
		case G_S_COPY: {
			runCopy();
			break;
		}
		case G_S_DISCONNECT:
			runDisconnect();
			break;
		// "/" runs the buffer without listing it; RUN below lists it first when the jline console
		// property is set.
		case G_S_SLASH:
			runBuffer();
			break;
		case G_S_RUN: {
			// The listing is written only under the jline console property; elsewhere RUN behaves
			// exactly like "/".
			if (getScriptRunnerContext().getProperty("script.runner.jline") != null) {
				getScriptRunnerContext().write(getScriptRunnerContext().getSQLPlusBuffer().getBufferSafe().list());
			}
			runBuffer();
			break;
		}
		// Rolls back conn. On failure the SQL error is reported with the line, the command is
		// marked EXECUTEFAILED and doWhenever(true) is called, as for the other SQL failures here.
		case G_S_ROLLBACK_PLUS:
			try {
				conn.rollback();
				report("rollback complete.");
			} catch (SQLException ex) {
				report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
						Integer.valueOf(cmd.getStartLine()+1),
						cmd.getSQLOrig(),
						ScriptRunnerDbArb.format("SQL_ERROR", ex.getMessage()),
						this.getScriptRunnerContext()));
				cmd.setProperty("EXECUTEFAILED" ,"EXECUTEFAILED");
				doWhenever(true);
			}
			break;
		default:
			break;
		}
	}


	/**
	 *
	 * execute buffer.
	 */
	private void runBuffer() {
		// Without an open connection the buffer is not run and nothing is reported. The buffer
		// text runs as a new script sharing this context, so substitution variables and settings
		// carry over, and the executor is kept in _runner for interrupt().
		if (conn != null && !isConnectionClosed(conn)) {
			if (getScriptRunnerContext().getSQLPlusBuffer() != null) {
				IBuffer buffer = getScriptRunnerContext().getSQLPlusBuffer().getBufferSafe();
				_runner = new ScriptExecutor( buffer.getBuffer(),conn);
				_runner.setScriptRunnerContext(getScriptRunnerContext());
				_runner.run();
			}
		}
	}

	/**
	 * Prints the DISCONNECTED_FROM banner with the _O_VERSION value unless silent mode is set; a
	 * null or closed connection prints nothing. The connection is neither committed nor closed
	 * here.
	 */
	public static void disconnectMessage(Connection conn,
			ScriptRunnerContext ctx, BufferedOutputStream out) {
		if (conn != null && !isConnectionClosed(conn)) {
			String msg = ctx.doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._O_VERSION.toString(), ScriptRunnerContext.SqlplusVariable._O_VERSION );
			if (ctx.getProperty("script.runner.sqlplus.silent") == null) {
				ScriptUtils.report(ScriptRunnerDbArb.format("DISCONNECTED_FROM", msg), out );
			}
		}
	}

	/**
	 * drops current connection.
	 */
	private void runDisconnect() {
		// With no open connection only the reset at the end happens, so DISCONNECT on a
		// disconnected session prints nothing.
		if (conn != null && !isConnectionClosed(conn)) {
			// PRELIM_AUTH connections, made after a SYSDBA login found the instance not started,
			// get neither the banner nor a commit, but are still closed below.
			if (getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH") == null
					|| ((Boolean) getScriptRunnerContext()
							.getProperty("script.runner.PRELIM_AUTH"))
							.equals(Boolean.FALSE)) {
				disconnectMessage(conn, getScriptRunnerContext(), out);
				commitConnection(conn);
			}
			// configureOldConnections closes it; under the jline console it also drops it as base
			// connection when it was the base.
			configureOldConnections(conn);
		}
		// Whatever the earlier state, the session ends without a connection: conn and the
		// context's current connection are nulled, _CONNECT_IDENTIFIER and _USER are blanked and
		// nolog is set true, which getConnection reads to avoid reusing the current connection.
		conn = null;
		getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
		getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._USER.toString(), "");
		getScriptRunnerContext().setCurrentConnection(conn);
		getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog", true);
	}

    
    /**
     * COPY command processing
     * 
     */
    private void runCopy() {
        // Remove "-" line continuations before parsing the command
        cmd.setSql(removeDashNewline(cmd, cmd.getSql()));
        
        // The grammar read below is COPY [FROM conn] [TO conn] action table [(columns)] USING
        // query, where action is APPEND, CREATE, INSERT or REPLACE and all but INSERT also accept
        // a _BYTE suffix.
        String sql = cmd.getSql().trim();
        
        String sourceConnectInfo = null;
        Connection sourceConnection = null;
        String destConnectInfo = null;
        Connection destConnection = null;
        String destTableName = null;
        String destAction = null;
        String destColumnNamesString = null;
        ArrayList<String> destColumnNames = null;
        String usingSQL = null;
        
        // Each step peels one word off the front; nextWordAndRest returns null once nothing is
        // left, which is why every test checks parsedCommand for null before reading it.
        String[] parsedCommand = nextWordAndRest(sql);
        String errorMsg = null;
        boolean isByteSemantics = false;
        // Turns true only after all rows are committed; if it stays false and no other message was
        // set, the command ends with COPY_SYNTAX_ERROR.
        boolean isCopyDone = false;
        
        // Verify that the command is "copy"
        if (parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("COPY") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
            // Find the optional "from" and "to" clauses
            parsedCommand = nextWordAndRest(parsedCommand[1].trim());
            // FROM must be followed by a connect string and then more text; FROM as the last word,
            // or FROM with only a connect string after it, is a syntax error.
            if (parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("FROM") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                if (parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    // Kept as typed, for example "u/p@db"; it is parsed later by prefixing
                    // "connect ".
                    sourceConnectInfo = parsedCommand[0];
                    parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            // TO works the same way and names the destination database.
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("TO") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                if (parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    destConnectInfo = parsedCommand[0];
                    parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            
            // Now process the db source and dest connectors a second time (in
            // case the first time was missed).
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("FROM") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                // This second pass lets TO come before FROM: in "COPY TO b FROM a APPEND t USING
                // q" the first FROM test fails, the first TO test takes b and this test takes a.
                parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                if (parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    sourceConnectInfo = parsedCommand[0];
                    parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("TO") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                if (parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    destConnectInfo = parsedCommand[0];
                    parsedCommand = nextWordAndRest(parsedCommand[1].trim());
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            
            // Find the operation (APPEND, CREATE, INSERT, REPLACE)
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && (parsedCommand[0].equalsIgnoreCase("APPEND") || parsedCommand[0].equalsIgnoreCase("APPEND_BYTE") || parsedCommand[0].equalsIgnoreCase("CREATE") || parsedCommand[0].equalsIgnoreCase("CREATE_BYTE") || parsedCommand[0].equalsIgnoreCase("INSERT")
                    || parsedCommand[0].equalsIgnoreCase("REPLACE_BYTE") || parsedCommand[0].equalsIgnoreCase("REPLACE")

            ) && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                // _BYTE forms fold into their base action and only set isByteSemantics, which
                // makes created VARCHAR2 and CHAR columns use BYTE instead of CHAR lengths. INSERT
                // has no _BYTE form, so INSERT_BYTE is a syntax error.
                destAction = parsedCommand[0].toUpperCase();
                if (destAction.equals("CREATE_BYTE")) {
                    isByteSemantics = true;
                    destAction = "CREATE";
                }
                if (destAction.equals("APPEND_BYTE")) {
                    isByteSemantics = true;
                    destAction = "APPEND";
                }
                if (destAction.equals("REPLACE_BYTE")) {
                    isByteSemantics = true;
                    destAction = "REPLACE";
                }
                
                
            } else {
                errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
            }
            
            // Find the destination table name
            if (errorMsg == null && parsedCommand != null) {
                // The table name ends at whitespace or "(" outside double quotes, so "emp(a,b)"
                // and "emp (a,b)" both give emp with the column list left in the rest.
                parsedCommand = nextWordAndRestOrString(parsedCommand[1].trim(), "(");
            }
            if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                // If the table name is not double-quoted, uppercase it
                final String tmp = parsedCommand[0];
                // A double-quoted name keeps its case without the quotes and an unquoted one is
                // uppercased: "Emp" stays Emp, emp becomes EMP. A bare pair of quotes is too short
                // to unwrap and is uppercased unchanged.
                if (tmp.length() > 2 && tmp.startsWith("\"") && tmp.endsWith("\"")) {
                    destTableName = tmp.substring(1, tmp.length() - 1);
                } else {
                    destTableName = tmp.toUpperCase();
                }
            } else {
                errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
            }
            // The rest after the table name starts with "(" when a column list was given.
            if (errorMsg == null && parsedCommand != null) {
                // Process column name list in parentheses, if any.
                String restOfMsg = parsedCommand[1].trim();
                // The list runs to the first ")": "(a, b) using select 1, 2 from dual" gives "a,
                // b" and leaves "using select 1, 2 from dual". Without a ")" nothing is taken, and
                // the text then fails the USING test.
                if (restOfMsg.startsWith("(") && restOfMsg.indexOf(")") != -1) {
                    destColumnNamesString = restOfMsg.substring(1, restOfMsg.indexOf(")"));
                    try {
                        restOfMsg = restOfMsg.substring(restOfMsg.indexOf(")") + 1);
                    } catch (Exception e) {
                        errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                    }
                    restOfMsg = restOfMsg.trim();
                }
                
                // Find the USING clause
                if (errorMsg == null && parsedCommand != null) {
                    // USING must follow the table name or column list directly.
                    parsedCommand = nextWordAndRest(restOfMsg);
                }
                if (errorMsg == null && parsedCommand != null && parsedCommand[0] != null && parsedCommand[0].equalsIgnoreCase("USING") && (parsedCommand.length == 2) && parsedCommand[1] != null) {
                    // The query is everything after USING, unchanged; it is run twice on the
                    // source, first for column metadata and then for the rows.
                    usingSQL = parsedCommand[1];
                    // destColumnNamesString has comma-delimited column names,
                    // and any which were not enclosed in double-quotes are now
                    // uppercased, to handle the case-insensitive nature of
                    // Oracle.
                    destColumnNames = new ArrayList<String>();
                    // With no column list destColumnNames stays empty, and later code reads size 0
                    // as "all columns in table order".
                    if (destColumnNamesString != null) {
                        // Names are split on commas with any spaces around them: ' a , "Mixed" '
                        // gives A and Mixed.
                        String[] destColumnNamesStrings = destColumnNamesString.trim().split("\\s*,\\s*");
                        for (String tmp : destColumnNamesStrings) {
                            String tmpString = tmp;
                            if (tmpString.length() > 2 && tmpString.startsWith("\"") && tmpString.endsWith("\"")) {
                                tmpString = tmpString.substring(1, tmpString.length() - 1);
                            } else {
                                tmpString = tmpString.toUpperCase();
                            }
                            destColumnNames.add(tmpString);
                        }
                    }
                    
                } else {
                    errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                }
            }
            
            // Holds only the connections this command opens itself, index 0 for FROM and 1 for TO.
            // The current connection never goes in here, so the cleanup that closes cons leaves
            // the session connection open.
            Connection[] cons = { null, null };
            // The "from" and "to" database connections
            final String[] connectInfo = { sourceConnectInfo, destConnectInfo };
            // A side given no connect string is skipped and later falls back to the current
            // connection. If the source opened but the destination fails, the source is closed
            // before the loop ends.
            for (int loopIndex = 0; loopIndex < 2; loopIndex++) {
                if (errorMsg == null && connectInfo[loopIndex] != null) {
                    boolean gotConnection;
                    // This local conn hides the inherited field, so opening COPY connections never
                    // replaces the session connection.
                    Connection conn = null;
                    final ArrayList<String> outputMessages = new ArrayList<String>();
                    
                    // See if we were given a user name and password. If so,
                    // process the command and get the user name, password and
                    // database from it.
                    gotConnection = false;
                    // The connect string is parsed as if it were a CONNECT command, so the same
                    // user/password@database forms are accepted.
                    final ConnectionDetails connDetails = ScriptUtils.getConnectionDetails("connect " + connectInfo[loopIndex]);
                    // An unrecognised role makes the whole command a syntax error, and a source
                    // connection already opened by the first pass is closed.
                    if (connDetails != null && connDetails.getRoleBad()) {
                        errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
                        if (cons[0] != null) {
                            try {
                                cons[0].close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                    } else {
                        
                        // A connect string that parses to a JDBC URL with a
                        // known driver is not passed to the connect dialog.
                        if (connDetails != null) {
                            // A connect string that parses to details naming a known JDBC driver
                            // sets gotConnection, which only means "skip the dialog": the
                            // connection is still opened by getConnection below.
                            if (connDetails.getConnectDB() != null && !connDetails.getConnectDB().equals("")) {
                                oracle.dbtools.db.ConnectionDetails dbConnDetails = null;
                                try {
                                    dbConnDetails = new oracle.dbtools.db.ConnectionDetails(connDetails.getConnectDB());
                                } catch (final Exception e) {
                                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage());
                                }
                                if (dbConnDetails != null && dbConnDetails.getDriver() != null) {
                                    gotConnection = true;
                                }
                            }
                        }

                        // Set when the dialog returns false, i.e. the prompt was cancelled.
                        boolean connCancelled = false;
                        try {
                            if (gotConnection == false) {
                                if (connDetails != null) {
                                    // connectCallDialog may prompt for missing fields and may
                                    // already open the connection, leaving it in connDetails.
                                    connCancelled = !connectCallDialog(connDetails);
                                }
                            }
                            // If WHENEVER handling exited the script during the dialog, no
                            // connection is taken.
                            if ((getScriptRunnerContext().getExited() == false)) {
                                if ((connDetails != null)) {
                                    if ((connCancelled == false)) {
                                        if (connDetails.getConnection() == null) {
                                            conn = getConnection(outputMessages, connDetails.getConnectName(), connDetails.getConnectPassword(), connDetails.getConnectDB(), connDetails.getRole());
                                        } else {
                                            // A connection opened by the dialog is taken over and
                                            // cleared from connDetails, so the finally block below
                                            // does not close it.
                                            conn = connDetails.getConnection();
                                            connDetails.setConnection(null);
                                        }
                                    }
                                }
                            }
                        } finally {
                            if (connDetails != null) {
                                // Anything still held by connDetails here was not taken over and
                                // is closed.
                                if (connDetails.getConnection() != null) {
                                    try {
                                        connDetails.getConnection().close();// close old connection
                                    } catch (final SQLException e2) {
                                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                                    }
                                }
                            }
                        }
                        
                        if (getScriptRunnerContext().getExited() == false) {
                            // getConnection's collected messages are shown only when it actually
                            // ran and failed, written to the context's stream when there is one
                            // and to standard output otherwise.
                            if ((connDetails != null) && (connCancelled == false) && (gotConnection == false) && (conn == null)) {
                                for (final String message : outputMessages) {
                                    if (getScriptRunnerContext().getOutputStream() != null) {
                                        getScriptRunnerContext().write(message);
                                    } else {
                                        System.out.print(message);
                                    }
                                } // end for
                            }
                            if (conn != null) {
                                cons[loopIndex] = conn;
                            }
                        }
                        
                        // If we couldn't get the "to" connection, close the
                        // "from" connection.
                        if (conn == null) {
                            // Also reached after a cancelled dialog or an exit, so both end with
                            // COPY_CONNECTION_FAILED as well.
                            if (cons[0] != null) {
                                try {
                                    cons[0].close();
                                } catch (final SQLException e2) {
                                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                                }
                            }
                            errorMsg = ScriptRunnerDbArb.getString("COPY_CONNECTION_FAILED");
                        }
                    }
                }
            }
            // At least one of FROM and TO must have produced a connection.
            if (errorMsg == null && cons[0] == null && cons[1] == null) {
                errorMsg = ScriptRunnerDbArb.getString("COPY_EITHER_FROM_OR_TO");
            }
            
            if (errorMsg == null) {
                sourceConnection = cons[0];
                destConnection = cons[1];
                
                // The auto-commit checkbox property applies only to connections COPY opened; the
                // current connection keeps its mode. Unset counts as off.
                final Boolean autoCommitCheckbox = (Boolean) getScriptRunnerContext().getProperty("script.runner.autocommit.checkbox");
                try {
                    if (autoCommitCheckbox == null || autoCommitCheckbox.equals(Boolean.FALSE)) {
                        if (destConnection != null) {
                            destConnection.setAutoCommit(false);
                        }
                        if (sourceConnection != null) {
                            sourceConnection.setAutoCommit(false);
                        }
                    } else {
                        if (destConnection != null) {
                            destConnection.setAutoCommit(true);
                        }
                        if (sourceConnection != null) {
                            sourceConnection.setAutoCommit(true);
                        }
                    }
                } catch (final SQLException e2) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                }
                
                // The side not named falls back to the current connection, so "COPY TO remote ..."
                // reads from the session's own database.
                if (sourceConnection == null) {
                    sourceConnection = getScriptRunnerContext().getCurrentConnection();
                }
                if (destConnection == null) {
                    destConnection = getScriptRunnerContext().getCurrentConnection();
                }
                
                // Number of sent batches between commits; 0, unset or non-numeric means a single
                // commit at the end.
                int commit = 0;
                final String commitStr = (String) getScriptRunnerContext().getProperty("script.runner.copycommit");
                if (commitStr != null) {
                    try {
                        commit = Integer.parseInt(commitStr);
                    } catch (final NumberFormatException e2) {
                        // do nothing, commit is already 0
                    }
                }
                
                Integer arraySize = null;
                
                // The arraysize property, held as a string, wins over the preferred fetch size
                // from the connection info; with neither, arraySize stays null.
                if (getScriptRunnerContext().getProperty("script.runner.arraysize") != null) {
                    arraySize = Integer.valueOf((String) getScriptRunnerContext().getProperty("script.runner.arraysize"));
                } else {
                    // Fall back to the fetch size of the connection
                    final Properties properties = getConnectionInfo();
                    try {
                        if (properties != null) {
                            arraySize = Integer.valueOf(properties.getProperty("PreferfedFetchSize"));
                        }
                    } catch (final NumberFormatException e2) {
                    }
                }
                // With no known size the report shows 0 with the COPY_DEFAULT label instead of a
                // number.
                String arraySizeMsg = ScriptRunnerDbArb.getString("COPY_DEFAULT");
                if (arraySize != null) {
                    arraySizeMsg = arraySize.toString();
                }
                
                Integer arraySizetoUse = arraySize;
                if (arraySize == null) {
                    arraySizetoUse = 0;
                }
                
                report(ScriptRunnerDbArb.format("COPY_ARRAY", new Integer(arraySizetoUse.intValue()).toString(), arraySizeMsg));
                if (commit == 0) {
                    report(ScriptRunnerDbArb.getString("COPY_COMMIT_WHEN_DONE"));
                } else {
                    report(ScriptRunnerDbArb.format("COPY_COMMIT", new Integer(commit).toString()));
                }
                
                // The LONG setting is read with toString(), so the setlong property must be set
                // before COPY runs.
                report(ScriptRunnerDbArb.format("COPY_LONG", getScriptRunnerContext().getProperty("script.runner.setlong").toString()));
                
                Statement statement = null;
                PreparedStatement insertStatement = null;
                ResultSet resultSet = null;
                // gotLock marks a lock to release in the outer finally; isDestCreated and
                // isDestDropped record table changes; isSourceAutoCommit is set once the source
                // query starts and enables the rollback on error.
                boolean gotLock = false, isDestCreated = false, isDestDropped = false, isSourceAutoCommit = false;
                // Temporary LOBs created on the destination for rows not yet sent; they are freed
                // after each sent batch, after each commit and in the final cleanup.
                ArrayList<Blob> blobs = new ArrayList<Blob>();
                ArrayList<Clob> clobs = new ArrayList<Clob>();
                
                try {
                    // When either side is the current connection, that connection is locked for
                    // the whole copy; connections COPY opened itself are not locked.
                    if ((cons[0] == null) || (cons[1] == null)) {
                        // One or the other of the connections is the current
                        // connection. Lock the current connection.
                        if (getScriptRunnerContext().getCurrentConnection() != null) {
                            gotLock = DBUtil.getConnectionResolver().lock(getScriptRunnerContext().getCurrentConnection());
                        }
                        // A refused lock ends the copy with COPY_FAILED_TO_LOCK_CONNECTION before
                        // any query runs.
                        if (!gotLock) {
                            errorMsg = ScriptRunnerDbArb.getString("COPY_FAILED_TO_LOCK_CONNECTION");
                        }
                    }
                    
                    // Set when the probe select on the destination fails; it decides whether
                    // INSERT errors, CREATE proceeds and APPEND creates the table.
                    boolean isDestNotExists = false;
                    // Destination column type names, precisions and scales, read in the third
                    // step.
                    ArrayList<String> destTypeNames = new ArrayList<String>();
                    ArrayList<Integer> destTypePrecisions = new ArrayList<Integer>();
                    ArrayList<Integer> destTypeScale = new ArrayList<Integer>();
                    
                    // Source column metadata by position (index 0 is column 1) from the first run
                    // of the USING query: SQL types for setNull, and names and type names for the
                    // CREATE text and the LOB and NCHAR checks.
                    ArrayList<Integer> typeList = new ArrayList<Integer>();
                    ArrayList<String> columnNames = new ArrayList<String>();
                    ArrayList<String> typeNames = new ArrayList<String>();
                    ArrayList<Integer> typePrecisions = new ArrayList<Integer>();
                    ArrayList<Integer> typeScale = new ArrayList<Integer>();
                    ArrayList<Boolean> typeIsNullabe = new ArrayList<Boolean>();
                    // Built up column by column into the CREATE TABLE text; the table name is
                    // always double-quoted, so its case stays exactly as parsed.
                    StringBuilder selectString = new StringBuilder("create table \"" + destTableName + "\" (");
                    String createTable = null;
                    
                    try {
                        // Open the from query
                        if (errorMsg == null) {
                            // Commit any pending work on the destination
                            // connection first
                            commitIgnoreAutocommitError(destConnection);
                            
                            // From here on, a failure makes the outer finally roll back the
                            // destination.
                            isSourceAutoCommit = true;
                            statement = sourceConnection.createStatement();
                            // This first run only reads metadata; its result set and statement are
                            // closed in the finally right after.
                            resultSet = statement.executeQuery(usingSQL);
                            
                            // Save the number of columns returned and type
                            // names/precisions.
                            final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                            int cols = resultSetMetaData.getColumnCount();
                            // With a column list its length must equal the query's column count;
                            // without one any count is accepted.
                            if (cols != destColumnNames.size() && destColumnNames.size() != 0) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_NUMBER_OF_COLUMNS_MISMATCH");
                            } else {
                                for (int colsIndex = 1; colsIndex <= cols; colsIndex++) {
                                    typeList.add(resultSetMetaData.getColumnType(colsIndex));
                                    columnNames.add(resultSetMetaData.getColumnName(colsIndex));
                                    typeNames.add(resultSetMetaData.getColumnTypeName(colsIndex));
                                    // Anything not reported as nullable, including an unknown
                                    // nullability, gets NOT NULL in the created table.
                                    if (resultSetMetaData.isNullable(colsIndex) != ResultSetMetaData.columnNullable) {
                                        typeIsNullabe.add(Boolean.FALSE);
                                    } else {
                                        typeIsNullabe.add(Boolean.TRUE);
                                    }
                                    Integer tmpPrecision = resultSetMetaData.getPrecision(colsIndex);
                                    
                                    // A zero or unknown precision is reported
                                    // for some character types; use 1 instead
                                    if ((tmpPrecision == 0 || tmpPrecision == -1) && (typeNames.get(colsIndex - 1).equalsIgnoreCase("VARCHAR2") || typeNames.get(colsIndex - 1).equalsIgnoreCase("CHAR") || typeNames.get(colsIndex - 1).equalsIgnoreCase("NVARCHAR2") || typeNames.get(colsIndex - 1).equalsIgnoreCase("NCHAR") || typeNames.get(colsIndex - 1).equalsIgnoreCase("RAW"))) {
                                        // For example a VARCHAR2 expression reported with
                                        // precision 0 is created as VARCHAR2(1 CHAR).
                                        tmpPrecision = 1;
                                    }
                                    
                                    typePrecisions.add(tmpPrecision);
                                    typeScale.add(Integer.valueOf(resultSetMetaData.getScale(colsIndex)));
                                    
                                    // Store the new string for the create
                                    // table column
                                    String toColumnName = columnNames.get(colsIndex - 1);
                                    // A column list renames the created columns by position;
                                    // otherwise the source column names are used.
                                    if (destColumnNames.size() > 0) {
                                        toColumnName = destColumnNames.get(colsIndex - 1);
                                    }
                                    // Interval types need their own syntax: precision 2 and scale
                                    // 6 give "INTERVAL DAY (2) TO SECOND (6) ", and a -1 leaves
                                    // that part out.
                                    if (typeNames.get(colsIndex - 1).equalsIgnoreCase("INTERVALDS")) {
                                        String precisionStr = "";
                                        if (typePrecisions.get(colsIndex - 1) > -1) {
                                            precisionStr = " (" + typePrecisions.get(colsIndex - 1) + ")";
                                        }
                                        String scaleStr = "";
                                        if (typeScale.get(colsIndex - 1) > -1) {
                                            scaleStr = "(" + typeScale.get(colsIndex - 1) + ") ";
                                        }
                                        selectString.append("\"" + toColumnName + "\" " + "INTERVAL DAY" + precisionStr + " TO SECOND " + scaleStr);
                                    } else if (typeNames.get(colsIndex - 1).equalsIgnoreCase("INTERVALYM")) {
                                        String precisionStr = "";
                                        if (typePrecisions.get(colsIndex - 1) > -1) {
                                            precisionStr = " (" + typePrecisions.get(colsIndex - 1) + ")";
                                        }
                                        selectString.append("\"" + toColumnName + "\" " + "INTERVAL YEAR" + precisionStr + " TO MONTH ");
                                    } else {
                                        // Worked trace: a nullable VARCHAR2 column NAME of
                                        // precision 20 and scale 0 appends "\"NAME\" VARCHAR2(20
                                        // CHAR) , "; a NUMBER of precision 10 and scale 2 appends
                                        // its name, "NUMBER(10, 2) " and the separator; a type
                                        // reported with precision 0 gets no size at all.
                                        selectString.append("\"" + toColumnName + "\" " + typeNames.get(colsIndex - 1));
                                        
                                        // getPrecision()/getScale() return 0
                                        // or -1 for some types; a size is only
                                        // added when it is known and the type
                                        // is not a LONG type.
                                        if (typePrecisions.get(colsIndex - 1) != 0 && typePrecisions.get(colsIndex - 1) != -1 && !typeNames.get(colsIndex - 1).toUpperCase().startsWith("LONG")) {
                                            selectString.append("(" + typePrecisions.get(colsIndex - 1));
                                            // Only VARCHAR2 and CHAR get a CHAR or BYTE length
                                            // unit; NVARCHAR2 and NCHAR get a bare length.
                                            if (typeNames.get(colsIndex - 1).equalsIgnoreCase("VARCHAR2") || typeNames.get(colsIndex - 1).equalsIgnoreCase("CHAR")) {
                                                if (isByteSemantics) {
                                                    selectString.append(" BYTE");
                                                } else {
                                                    selectString.append(" CHAR");
                                                }
                                            }
                                            if (typeScale.get(colsIndex - 1) != 0)
                                            {
                                                selectString.append(", " + typeScale.get(colsIndex - 1));
                                            }
                                            selectString.append(") ");
                                        }
                                    }
                                    if (typeIsNullabe.get(colsIndex - 1).equals(Boolean.FALSE)) {
                                        selectString.append(" NOT NULL, ");
                                    } else {
                                        selectString.append(", ");
                                    }
                                }
                                
                                // Cuts at the last comma, which is the separator after the final
                                // column, and closes the list: "create table \"T\" (\"A\"
                                // NUMBER(10, 2) , " becomes "create table \"T\" (\"A\" NUMBER(10,
                                // 2) )".
                                createTable = selectString.substring(0, selectString.lastIndexOf(",")) + ")";
                                
                            }
                        }
                    } catch (final SQLException e2) {
                        // Any SQL failure of the source query becomes the reported message and
                        // stops the later steps, all of which test errorMsg.
                        errorMsg = e2.getLocalizedMessage();
                    } finally {
                        if (resultSet != null) {
                            try {
                                resultSet.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                    }
                    
                    ResultSet resultSet2 = null;
                    Statement statement2 = null;
                    
                    try {
                        if (errorMsg == null) {
                            statement2 = destConnection.createStatement();
                            // Probe with a predicate that matches no rows: it succeeds when the
                            // table exists and is readable, and returns its columns without
                            // fetching data.
                            resultSet2 = statement2.executeQuery("select * from \"" + destTableName + "\" where 1=2");
                            // verify number of columns are same in to and from
                            // query
                            final ResultSetMetaData resultSetMetaData2 = resultSet2.getMetaData();
                            // With a column list the destination table must have exactly that many
                            // columns in total.
                            if (resultSetMetaData2.getColumnCount() != destColumnNames.size() && destColumnNames.size() != 0) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_NUMBER_OF_COLUMNS_MISMATCH");
                            }
                        }
                    } catch (final SQLException e2) {
                        // Any failure of the probe counts as "does not exist"; only INSERT treats
                        // that as an error at this point.
                        isDestNotExists = true;
                        if (destAction.equals("INSERT")) {
                            errorMsg = ScriptRunnerDbArb.getString("COPY_DESTINATION_DOES_NOT_EXIST");
                        }
                    } finally {
                        if (resultSet2 != null) {
                            try {
                                resultSet2.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        if (statement2 != null) {
                            try {
                                statement2.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                    }
                    
                    if (errorMsg == null) {
                        if (isDestNotExists == false) {
                            // CREATE refuses an existing table.
                            if (destAction.equals("CREATE")) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_DESTINATION_DOES_EXIST");
                            }
                        }
                    }
                    
                    // Drop the destination table
                    String stmtSQL = "";
                    try {
                        // REPLACE drops an existing table before recreating it from the source
                        // metadata; nothing restores the dropped table if the create then fails.
                        if (errorMsg == null && destAction.equals("REPLACE") && isDestNotExists == false) {
                            stmtSQL = "drop table \"" + destTableName + "\"";
                            statement = destConnection.createStatement();
                            statement.execute(stmtSQL);
                            isDestDropped = true;
                            statement.close();
                        }
                        
                        // The table is created when APPEND or CREATE finds none, and always for
                        // REPLACE, using the text built from the source query.
                        if (errorMsg == null && (destAction.equals("APPEND") && (isDestNotExists == true) || destAction.equals("REPLACE") || (destAction.equals("CREATE") && (isDestNotExists == true)))) {
                            // If the destination table doesn't exist, create
                            // it.
                            statement = destConnection.createStatement();
                            // stmtSQL names whichever statement fails, the drop or the create, in
                            // the COPY_CREATE_ERROR message.
                            stmtSQL = createTable;
                            statement.execute(stmtSQL);
                            isDestCreated = true;
                            report(ScriptRunnerDbArb.format("COPY_TABLE_CREATED", destTableName));
                        }
                    } catch (final SQLException e2) {
                        isDestCreated = false;
                        errorMsg = ScriptRunnerDbArb.format("COPY_CREATE_ERROR", stmtSQL, e2.getLocalizedMessage(), ScriptRunnerDbArb.getString("COPY_DESTINATION_WAS_NOT_CREATED"));
                    } finally {
                        // Closing a result set or statement that is already closed is a no-op
                        // under JDBC, so repeating these closes is harmless.
                        if (resultSet != null) {
                            try {
                                resultSet.close();
                            } catch (final SQLException e2_2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2_2.getStackTrace()[0].toString(), e2_2);
                            }
                        }
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (final SQLException e2_2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2_2.getStackTrace()[0].toString(), e2_2);
                            }
                        }
                    }
                    
                    if (errorMsg == null) {
                        int updateCount = 0;
                        int columnNumber = 0;
                        // colNamesStr and colPlaceholder build the insert's column list and its
                        // positional binds.
                        final StringBuilder colNamesStr = new StringBuilder("");
                        final StringBuilder colPlaceholder = new StringBuilder("");
                        String colName = "";
                        String placeHolderValues = "";
                        
                        // For insert, verify the column types in the target
                        // table. For all operations do the insert.
                        try // destination column details
                        {
                            // Verify the column types in the target table
                            statement = destConnection.createStatement();
                            // Without a column list, all target columns are read and the
                            // placeholders are built in the loop below. With one, the parsed names
                            // go quoted into both the probe select and the insert column list.
                            if (destColumnNames.size() == 0) {
                                // Without a column list every destination column is read, and
                                // their count decides the placeholders.
                                resultSet = statement.executeQuery("select * from \"" + destTableName + "\"  where 1=2");
                            } else {
                                int placeholderIndex = 0;
                                for (final String name : destColumnNames) {
                                    placeholderIndex++;
                                    colNamesStr.append("\"" + name + "\", ");
                                    // For columns A and B, colName becomes "A", "B" with the
                                    // quotes, and placeHolderValues ":1, :2".
                                    colPlaceholder.append(":" + placeholderIndex + ", ");
                                }
                                colName = colNamesStr.substring(0, colNamesStr.lastIndexOf(","));
                                placeHolderValues = colPlaceholder.substring(0, colPlaceholder.lastIndexOf(","));
                                resultSet = statement.executeQuery("select " + colName + " from \"" + destTableName + "\" where 1 = 2");
                            }
                            final ResultSetMetaData resultSetMetaData3 = resultSet.getMetaData();
                            columnNumber = resultSetMetaData3.getColumnCount();
                            if (columnNumber != destColumnNames.size() && destColumnNames.size() != 0) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_NUMBER_OF_COLUMNS_MISMATCH");
                            } else {
                                for (int colIndex = 1; colIndex <= columnNumber; colIndex++) {
                                    destTypeNames.add(resultSetMetaData3.getColumnTypeName(colIndex));
                                    destTypePrecisions.add(resultSetMetaData3.getPrecision(colIndex));
                                    destTypeScale.add(resultSetMetaData3.getScale(colIndex));
                                    // construct place holders
                                    if (destColumnNames.size() == 0) {
                                        // For example three destination columns give ":1, :2, :3",
                                        // so the source query must return its columns in table
                                        // order.
                                        colPlaceholder.append(":" + colIndex + ", ");
                                    }
                                }
                                // The length check avoids cutting an empty builder when the table
                                // reports no columns.
                                if ((destColumnNames.size() == 0) && colPlaceholder.length() != 0) {
                                    placeHolderValues = colPlaceholder.substring(0, colPlaceholder.lastIndexOf(","));
                                }
                            }
                        } catch (final SQLException e2) {
                            // Any failure here, such as a column in the list that the table lacks,
                            // is reported as a missing destination.
                            columnNumber = 1;
                            errorMsg = ScriptRunnerDbArb.getString("COPY_DESTINATION_DOES_NOT_EXIST");
                        } finally {
                            if (resultSet != null) {
                                try {
                                    resultSet.close();
                                } catch (final SQLException e2_2) {
                                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2_2.getStackTrace()[0].toString(), e2_2);
                                }
                            }
                            if (statement != null) {
                                try {
                                    statement.close();
                                } catch (final SQLException e2_2) {
                                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2_2.getStackTrace()[0].toString(), e2_2);
                                }
                            }
                        }
                        // destination column details
                        
                        // Now do the insert
                        if (errorMsg == null) {
                            // Second run of the USING query, this time for the rows; its statement
                            // is closed in the outer finally.
                            statement = sourceConnection.createStatement();
                            final ResultSet sourceRS = statement.executeQuery(usingSQL);
                            // The fetch size follows arraysize when that is known.
                            if (arraySize != null) {
                                sourceRS.setFetchSize(arraySize);
                            }
                            final ResultSetMetaData resultSetMetaData2 = sourceRS.getMetaData();
                            if (resultSetMetaData2.getColumnCount() != destColumnNames.size() && destColumnNames.size() != 0) {
                                errorMsg = ScriptRunnerDbArb.getString("COPY_NUMBER_OF_COLUMNS_MISMATCH");
                            } else {
                                int totalLobs = 0;
                                
                                // totalLobs counts source columns typed LONG, LONG RAW, BLOB, CLOB
                                // or NCLOB; it shrinks the batch size below.
                                for (int i = 1; i <= resultSetMetaData2.getColumnCount(); i++) {
                                    if (typeNames.get(i - 1).toUpperCase().equals("LONG") || typeNames.get(i - 1).toUpperCase().equals("LONG RAW") || typeNames.get(i - 1).toUpperCase().equals("BLOB") || typeNames.get(i - 1).toUpperCase().equals("NCLOB")
                                            || typeNames.get(i - 1).toUpperCase().equals("CLOB")) {
                                        totalLobs++;
                                    }
                                }
                                if (errorMsg == null) {
                                    final String insertPrepare;
                                    // Without a column list the insert relies on the table's
                                    // column order, e.g. "insert into \"T\" values (:1, :2)".
                                    if (colName.equals("")) {
                                        insertPrepare = "insert into \"" + destTableName + "\" values (" + placeHolderValues + ")";
                                    } else {
                                        insertPrepare = "insert into \"" + destTableName + "\" (" + colName + ") values (" + placeHolderValues + ")";
                                    }
                                    // Prepared once on the destination and reused for every row
                                    // and batch.
                                    insertStatement = destConnection.prepareStatement(insertPrepare);
                                    
                                    for (int colIndex = 1; colIndex <= resultSetMetaData2.getColumnCount(); colIndex++) {
                                        // National character types are bound
                                        // with the NCHAR form of use
                                        if (typeNames.get(colIndex - 1).toLowerCase().equals("nvarchar2") || typeNames.get(colIndex - 1).toLowerCase().equals("nvarchar") || typeNames.get(colIndex - 1).toLowerCase().equals("nchar") || typeNames.get(colIndex - 1).toLowerCase().equals("nclob")) {
                                            
                                            ((OraclePreparedStatement) insertStatement).setFormOfUse(colIndex, OraclePreparedStatement.FORM_NCHAR);
                                        }
                                    }
                                    
                                    // get the rows and insert them into the
                                    // target table in batches
                                    int nextRoundRecords = 0;
                                    // lastRecordsCommitted counts rows covered by intermediate
                                    // commits, nextRoundRecords rows since the last one,
                                    // batchCount batches sent so far.
                                    int lastRecordsCommitted = 0;
                                    int batchCount = 0;
                                    // Default batch size 200, replaced by arraysize when that is
                                    // set.
                                    int batchSz = 200;
                                    if (arraySize != null) {
                                        batchSz = arraySize;
                                    }
                                    
                                    // Keep batches small when LOB columns are
                                    // copied
                                    if ((totalLobs > 0) && (batchSz > (50 / totalLobs))) {
                                        // Worked numbers: arraysize 500 with 2 LOB columns gives
                                        // 50 / 2 = 25; arraysize 100 with 3 gives 16; more than 50
                                        // LOB columns give 0, raised to 1. Without LOBs the size
                                        // is capped at 200, and an arraysize of 0 stays 0, which
                                        // disables sends inside the loop so all rows go in the
                                        // final batch.
                                        batchSz = (50 / totalLobs);
                                        if (batchSz == 0) {
                                            batchSz = 1;
                                        }
                                    } else if (batchSz > 200) {
                                        batchSz = 200;
                                    }
                                    
                                    // Rows are bound column by column by position, so source
                                    // column i fills placeholder i.
                                    while (sourceRS.next()) {
                                        for (int i = 1; i <= resultSetMetaData2.getColumnCount(); i++) {
                                            final Object obj = sourceRS.getObject(i);
                                            // wasNull refers to the getObject just made; the null
                                            // is typed with the source column's SQL type.
                                            if (sourceRS.wasNull()) {
                                                insertStatement.setNull(i, typeList.get(i - 1));
                                            } else {
                                                final int BUF_SIZE = 2048;
                                                
                                                // BigInteger values are passed as an Oracle NUMBER.
                                                if (obj instanceof BigInteger) {
                                                    final NUMBER oracleNumber = new oracle.sql.NUMBER(((BigInteger) obj));
                                                    ((OraclePreparedStatement) insertStatement).setNUMBER(i, oracleNumber);
                                                } else if (obj instanceof Blob) {
                                                    Blob bl = null;
                                                    
                                                    BufferedInputStream bis = null;
                                                    BufferedOutputStream bos = null;
                                                    InputStream is = null;
                                                    OutputStream os = null;
                                                    
                                                    try {
                                                        // A session-duration temporary BLOB on the
                                                        // destination receives a copy of the data and is
                                                        // recorded so it can be freed after its batch.
                                                        bl = BLOB.createTemporary(destConnection, false, BLOB.DURATION_SESSION);
                                                        blobs.add(bl);
                                                        ((BLOB) bl).open(BLOB.MODE_READWRITE);
                                                        is = ((Blob) obj).getBinaryStream();
                                                        bis = new BufferedInputStream(is);
                                                        final byte[] dataBuffer = new byte[BUF_SIZE];
                                                        os = bl.setBinaryStream(1);
                                                        int offset = 0;
                                                        int length;
                                                        bos = new BufferedOutputStream(os);
                                                        // Copies the source stream in 2048-byte chunks into
                                                        // the temporary LOB from position 1.
                                                        while ((length = bis.read(dataBuffer, 0,
                                                                dataBuffer.length)) 
                                                                != -1) {
                                                            bos.write(dataBuffer, 0, length);
                                                        }
                                                        bos.flush();
                                                    } catch (final IOException e2) {
                                                        // An I/O failure becomes an SQLException and ends
                                                        // the copy through the outer catch, which then rolls
                                                        // the destination back.
                                                        throw new SQLException(e2);
                                                    } finally {
                                                        if (is != null) {
                                                            try {
                                                                is.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (os != null) {
                                                            try {
                                                                os.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (bis != null) {
                                                            try {
                                                                bis.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (bos != null) {
                                                            try {
                                                                bos.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                    }
                                                    insertStatement.setObject(i, bl);
                                                } else if (obj instanceof Clob) {
                                                    Clob cl = null;
                                                    BufferedReader bufferedReaderClob = null;
                                                    BufferedWriter bufferedWriterClob = null;
                                                    Reader r = null;
                                                    Writer w = null;
                                                    
                                                    try {
                                                        if (typeNames.get(i - 1).toUpperCase().equals("NCLOB")) {
                                                            // NCLOB sources get a national-character temporary
                                                            // CLOB, all others a plain one.
                                                            cl = CLOB.createTemporary(destConnection, false, CLOB.DURATION_SESSION, OraclePreparedStatement.FORM_NCHAR);
                                                        } else {
                                                            cl = CLOB.createTemporary(destConnection, false, CLOB.DURATION_SESSION);
                                                        }
                                                        clobs.add(cl);
                                                        ((CLOB) cl).open(CLOB.MODE_READWRITE);
                                                        r = ((Clob) obj).getCharacterStream();
                                                        bufferedReaderClob = new BufferedReader(r);
                                                        final char[] cbuf = new char[BUF_SIZE];
                                                        w = cl.setCharacterStream(1);
                                                        int offset = 0;
                                                        int length;
                                                        bufferedWriterClob = new BufferedWriter(w);
                                                        while ((length = bufferedReaderClob.read(cbuf, 0,
                                                                cbuf.length)) 
                                                                != -1) {
                                                            bufferedWriterClob.write(cbuf, 0, length);
                                                        }
                                                        bufferedWriterClob.flush();
                                                    } catch (final IOException e2) {
                                                        throw new SQLException(e2);
                                                    } finally {
                                                        if (r != null) {
                                                            try {
                                                                r.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (w != null) {
                                                            try {
                                                                w.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (bufferedReaderClob != null) {
                                                            try {
                                                                bufferedReaderClob.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                        if (bufferedWriterClob != null) {
                                                            try {
                                                                bufferedWriterClob.close();
                                                            } catch (final IOException ioException) {
                                                                // ignore
                                                            }
                                                        }
                                                    }
                                                    insertStatement.setObject(i, cl);
                                                } else {
                                                    insertStatement.setObject(i, obj);
                                                }
                                            }
                                        }
                                        // updateCount counts every row bound; it is also the
                                        // number reported as selected and inserted.
                                        updateCount++;
                                        nextRoundRecords++;
                                        insertStatement.addBatch();
                                        
                                        // A batch size of 0 skips intermediate sends entirely.
                                        if (batchSz > 0) {
                                            // With batchSz 200 the batch is sent after rows 200,
                                            // 400, 600 and so on.
                                            if ((updateCount % batchSz) == 0) {
                                                insertStatement.executeBatch();
                                                batchCount++;
                                                
                                                // The sent batch's temporary LOBs are freed and the
                                                // list replaced; a failure to free one is ignored.
                                                for (final Blob blob2 : blobs) {
                                                    try {
                                                        ((BLOB) blob2).freeTemporary();
                                                    } catch (final SQLException se) {
                                                        // ignore
                                                    }
                                                }
                                                blobs = new ArrayList<Blob>();
                                                for (final Clob clob2 : clobs) {
                                                    try {
                                                        ((CLOB) clob2).freeTemporary();
                                                    } catch (final SQLException se) {
                                                        // ignore
                                                    }
                                                }
                                                clobs = new ArrayList<Clob>();
                                            } // end if
                                        }
                                        
                                        // With a COPYCOMMIT value, the rows are committed right
                                        // after a batch is sent when the number of sent batches is
                                        // a multiple of it. nextRoundRecords counts rows since the
                                        // last commit, for the final report.
                                        if (commit != 0) {
                                            // Worked numbers: batchSz 200 and COPYCOMMIT 3 commit
                                            // when batchCount reaches 3, 6 and so on, i.e. after
                                            // rows 600, 1200, ...; rows after the last full group
                                            // are committed after the loop.
                                            if (batchSz > 0 && (updateCount % batchSz) == 0 && (batchCount % commit) == 0) {
                                                insertStatement.executeBatch();
                                                // Commits on the destination only; the source is
                                                // only read.
                                                commitIgnoreAutocommitError(destConnection);
                                                lastRecordsCommitted += nextRoundRecords;
                                                nextRoundRecords = 0;
                                                freelobs(blobs, clobs);
                                            }
                                        }
                                    }
                                    
                                    insertStatement.executeBatch();
                                    
                                    // Commits the remainder; skipped when the destination is in
                                    // auto-commit mode.
                                    commitIgnoreAutocommitError(destConnection);
                                    
                                    // The final commit covers every remaining row, so toLast
                                    // equals updateCount here.
                                    int toLast = lastRecordsCommitted + nextRoundRecords;
                                    
                                    // Set only after the final commit, so any error before this
                                    // line leaves isCopyDone false.
                                    isCopyDone = true;
                                    freelobs(blobs, clobs);
                                    
                                    String selTabName;
                                    // selTabName names the destination and insTabName the source,
                                    // either as user@database from the connect string or as the
                                    // COPY_DEFAULT_HOST text when that side was the current
                                    // connection.
                                    if (destConnectInfo == null) {
                                        selTabName = ScriptRunnerDbArb.getString("COPY_DEFAULT_HOST");
                                    } else {
                                        final ConnectionDetails connDetail = ScriptUtils.getConnectionDetails("connect " + destConnectInfo);
                                        String unknownName = ScriptRunnerDbArb.get("COPY_UNKNOWN");
                                        String defaultName = connDetail.getConnectName();
                                        String defaultDb = connDetail.getConnectDB();
                                        // For example "u/p@db" gives "u@db"; without a user the
                                        // COPY_UNKNOWN text is used, still followed by "@db" when
                                        // a database was given.
                                        if (defaultName == null || defaultName.equals("")) {
                                            defaultName = unknownName;
                                        }
                                        // append db if available
                                        if (defaultDb != null && !defaultDb.equals("")) {
                                            defaultName += "@" + defaultDb;
                                        }
                                        selTabName = defaultName;
                                    }
                                    
                                    String insTabName;
                                    if (sourceConnectInfo == null) {
                                        insTabName = ScriptRunnerDbArb.getString("COPY_DEFAULT_HOST");
                                    } else {
                                        final ConnectionDetails connDetail = ScriptUtils.getConnectionDetails("connect " + sourceConnectInfo);
                                        String unknownName = ScriptRunnerDbArb.get("COPY_UNKNOWN");
                                        String defaultName = connDetail.getConnectName();
                                        String defaultDb = connDetail.getConnectDB();
                                        if (defaultName == null || defaultName.equals("")) {
                                            defaultName = unknownName;
                                        }
                                        // append db if available
                                        if (defaultDb != null && !defaultDb.equals("")) {
                                            defaultName += "@" + defaultDb;
                                        }
                                        insTabName = defaultName;
                                    }
                                    
                                    String colIndent = "    "; // 4 spaces
                                    // Selected and inserted are both updateCount, reported against
                                    // the source and the destination name respectively.
                                    report(colIndent + ScriptRunnerDbArb.format("COPY_ROWS_SELECTED", (new Integer(updateCount)).toString(), insTabName));
                                    report(colIndent + ScriptRunnerDbArb.format("COPY_ROWS_INSERTED", (new Integer(updateCount)).toString(), selTabName));
                                    report(colIndent + ScriptRunnerDbArb.format("COPY_ROWS_COMMITED", (new Integer(toLast)).toString(), selTabName));
                                } // end if errorMsg==null
                                
                            } // end verify # of columns are equal
                        }
                    } // end if errorMsg==null
                } catch (final SQLException e2) {
                    // SQL errors from any step, row inserts included, end the copy with the
                    // driver's message.
                    errorMsg = e2.getLocalizedMessage();
                }
                finally {
                    try {
                        // Frees LOBs left from an unfinished batch.
                        freelobs(blobs, clobs);
                        
                        if (insertStatement != null) {
                            try {
                                insertStatement.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        
                        // The source query of the row copy, with its result set
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        
                        try {
                            // After any error once the source query started, uncommitted
                            // destination work is rolled back; batches already committed under
                            // COPYCOMMIT, and tables created or dropped, stay as they are.
                            if ((errorMsg != null) && isSourceAutoCommit) {
                                destConnection.rollback();
                            }
                        } catch (final SQLException e2) {
                            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                        }
                        
                        // Only connections COPY opened are closed; the current connection stays
                        // open.
                        if (cons[0] != null) {
                            try {
                                cons[0].close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        
                        if (cons[1] != null) {
                            try {
                                cons[1].close();
                            } catch (final SQLException e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                        
                    } finally {
                        // Released last, after every statement that may use the current connection
                        // is closed.
                        if (gotLock) {
                            try {
                                DBUtil.getConnectionResolver().unlock(getScriptRunnerContext().getCurrentConnection());
                            } catch (final Exception e2) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                            }
                        }
                    }
                } // end finally
            } // end if errorMsg==null
        } // end if COPY
        
        // Check for a syntax error
        if (errorMsg == null && parsedCommand == null) {
            // parsedCommand is null when the text ran out in the middle of the command.
            errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
        }
        
        // Also catches a first word other than COPY, since then nothing above ran.
        if (errorMsg == null && isCopyDone == false) {
            errorMsg = ScriptRunnerDbArb.getString("COPY_SYNTAX_ERROR");
        }
        
        if (errorMsg != null) {
            // Every failure ends with one report and doWhenever(true).
            report(errorMsg);
            doWhenever(true);
        }
        
    }
    

    /**
     * Commits unless auto-commit is on, because JDBC's commit throws in auto-commit mode; other
     * SQL errors still reach the caller.
     */
    private void commitIgnoreAutocommitError (Connection conn) throws SQLException {
        if (!conn.getAutoCommit())
            conn.commit();
    }

    // free temporary lobs and empty both lists
    private void freelobs(ArrayList<Blob> blobs, ArrayList<Clob> clobs) {
        // Failures to free are ignored so every LOB is tried; both lists are cleared so a later
        // call cannot free the same LOB again.
        for (Blob blob : blobs) {
            try {
                ((BLOB) blob).freeTemporary();
            } catch (SQLException e) { }
        }
        blobs.clear();
        for (Clob clob : clobs) {
            try {
                ((CLOB) clob).freeTemporary();
            } catch (SQLException e) { }
        }
        clobs.clear();
    }

    // command specific implementation code
    private void runSetPlus() {
        // Lowercases the whole command and writes it back, so the comparisons below are against
        // lowercase words such as "on", "off" and "define".
        cmd.setSql(cmd.getSql().toLowerCase());
        // setPlusCommand[0] is the SET word itself; null means the command text was empty.
        String[] setPlusCommand = nextWordAndRest(cmd.getSql());    // Do "set", then rest
        
        if (setPlusCommand == null) {
            // nothing passed
        } else if (cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_SET_UNKNOWN)) {
            // Got here because the SQL was set something, where something is unknown/un-accessable
            StringTokenizer st = new StringTokenizer(cmd.getSql());
            // The second token is the unrecognised option and is named in the message: "set foo
            // on" reports foo.
            if (st.countTokens() >= 2) {
                st.nextToken();
                report(ScriptRunnerDbArb.format("SQLPLUS_UNKNOWN_SET_COMMAND", st.nextToken()));
            }
        } else if (cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_SET_OBSOLETE)) {
            // Obsolete options are only reported with their line and text; nothing changes.
            report(ScriptRunnerDbArb.format("SQLPLUS_COMMAND_OBSOLETE", (Integer)(cmd.getStartLine()+1), cmd.getSQLOrig()));
        } else {
            // setPlusCommand[0] is "set", so look at the next word
            String [] tests = nextWordAndRest(setPlusCommand[1]);   // after set, get following word
            
            // "set" alone does nothing here.
            if (tests == null) {
                // nothing was passed in
            } else {
                // scan/verify/def/define/ ...
                String testWord = tests[0];
                
                // Only these spellings are handled. With a def... word, ON and OFF switch
                // substitution; with ver, verify or scan they switch the scan flag instead.
                if (tests[0].equals("def") || tests[0].equals("defi") || tests[0].equals("defin") || tests[0].equals("define")
                        || tests[0].equals("verify") || tests[0].equals("ver") || tests[0].equals("scan")) {
                    
                    // Only the first word after the option is read; anything after it is ignored.
                    tests = nextWordAndRest(tests[1]);              //  Get next word in string. 
                    if (tests != null) {
                        String value = tests[0];
                        String original_value = value;
                        String second_value = null;
                        
                        // A quoted single character is unwrapped: "'^'" gives value "^", and
                        // second_value holds the closing quote, which later marks the character as
                        // quoted.
                        if (value.startsWith("'") && value.endsWith("'") && value.length() == 3) {
                            value = value.substring(1,2);
                            second_value = tests[0].substring(2,3);
                        }
                        if (value.startsWith("\"") && value.endsWith("\"") && value.length() == 3) {
                            value = value.substring(1,2);
                            second_value = tests[0].substring(2,3);
                        }
                        // SET DEFINE ON also resets the substitution character to '&'.
                        if (value.equals("on")) {
                            if (testWord.startsWith("def")) {
                                getScriptRunnerContext().setSubstitutionOn(true);        //  set & is on
                                getScriptRunnerContext().setSubstitutionChar('&');           //  Set the substitution character to &
                            }
                            else {
                                getScriptRunnerContext().setScanOn(true);
                            }
                        }
                        else if (value.equals("off")) {
                            if (testWord.startsWith("def")) {                             
                                getScriptRunnerContext().setSubstitutionOn(false);       //  set & is off
                            }
                            else {
                                getScriptRunnerContext().setScanOn(false);        
                            }
                        }
                        else if (value.length() == 1
                                && (!Character.isWhitespace(value.charAt(0)))
                                && (!Character.isLetterOrDigit(value.charAt(0))) 
                                && !testWord.equals("scan")
                                && (value.charAt(0) != '\"' || (second_value != null && value.charAt(0) == '\"'))
                                && (value.charAt(0) != '\'' || (second_value != null && value.charAt(0) == '\''))
                                && !original_value.equals("\"\"\"")
                                && !original_value.equals("'''")) {
                            // Reached for one character that is not whitespace, letter or digit,
                            // under any handled option except SCAN; a quote character counts only
                            // when written between quotes, and three identical quotes are refused.
                            // "set define ^" turns substitution on with '^', while "set define a"
                            // gives the error below.
                            getScriptRunnerContext().setSubstitutionOn(true);
                            getScriptRunnerContext().setSubstitutionChar(value.charAt(0));   //  Set substitution character to whatever is provided
                        }
                        else {
                            // Any other value, letters, digits and longer words included, is
                            // reported as an invalid name for that SET option.
                            String message = ScriptRunnerDbArb.format("INVALID_NAME_COMMAND", "set " + testWord);
                            report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), (Integer)(cmd.getStartLine()+1), cmd.getSQLOrig(), message, getScriptRunnerContext()));
                        }
                    }
                }
            }
        }
    }

    private void runColumn() {
    }
    
    // Remove every variable named after UNDEFINE from the substitution map.
    private void runUndefine() {
        // Continuation dashes are removed first, so a list of names may span lines.
        cmd.setSql(removeDashNewline(cmd, cmd.getSql()));
        
        String[] command = nextWordAndRest(cmd.getSql());

        // UNDEFINE with no names does nothing.
        if (!command[1].trim().equals("")) {
            String otherThingsHaveSpaces = command[1].trim();
            
            Map map = getScriptRunnerContext().getMap();
            // Each pass takes one name, uppercased to match the keys DEFINE stores; a name that is
            // not defined is silently ignored.
            while (!otherThingsHaveSpaces.trim().equals("")) {
                command = nextWordAndRest(otherThingsHaveSpaces);
                String key = command[0].toUpperCase();
                otherThingsHaveSpaces = command[1];
                map.remove(key);
            }
        }
    }
    
    //Check first if user wants to change define value. If so, assign this value
    //to the variable.  If not, just print out key value.
    @SuppressWarnings("unchecked")
    private void runDefine() {        
        // The text after DEFINE decides the mode: empty lists everything, text without '=' shows
        // one variable, otherwise it assigns.
        String[] command = nextWordAndRest(cmd.getSql());
        if (command[1].trim().equals("")) {
            // Predefined variables are listed first, each value obtained through
            // doPromptReplaceSqlplusVar rather than from the map.
            for (ScriptRunnerContext.SqlplusVariable sVar : ScriptRunnerContext.SqlplusVariable.values()) {
                String value = getScriptRunnerContext().doPromptReplaceSqlplusVar(sVar.toString(), sVar);
                String key = sVar.toString();
                // A non-empty all-digit value is labelled NUMBER, e.g. "42"; everything else,
                // "4.2" and "" included, is CHAR in this first list.
                boolean isValueANumber = (value.equals("") ? false : Pattern.matches("^\\d*$", value)); // check if the value can be converted into a number 
                if (isValueANumber) {
                    report("DEFINE " + key + " =  " + value + " (NUMBER)");
                }
                else {
                    report("DEFINE " + key + " =  \"" + value + "\"" + " (CHAR)");

                }
            }

            Map map = getScriptRunnerContext().getMap();
            Set keys = map.keySet();
            synchronized (map) {
                for (String key : (Set<String>)keys) {
                    boolean isPredefine = true;
                    try {
                        // Names of predefined variables are skipped here, since they were listed
                        // above.
                        ScriptRunnerContext.SqlplusVariable.valueOf(key.toUpperCase());
                    } catch (IllegalArgumentException ex) {
                        isPredefine = false;
                    }
                    
                    if (!isPredefine) {
                        String value = (String) map.get(key);
                        boolean isValueANumber = (value.equals("") ? false : Pattern.matches("^\\d*$", value));   //  converted value to number check
                        // Classification: "42" is NUMBER; "-3", "1.5", "2e10" and "+inf" match the
                        // float pattern but not the digits-only one and are BINARY_FLOAT; "abc"
                        // and "" are CHAR.
                        boolean isValueABinaryFloat = (value.equals("") ? false : Pattern.matches("^[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?$|^[+-][iI][nN][fF]$", value)); // check if the value can be converted into a float (TODO - NaN behaviour)
                        if (isValueABinaryFloat && !isValueANumber) {
                            report("DEFINE " + key + " =  " + value + " (BINARY_FLOAT)");
                        }
                        else if (isValueANumber) {
                            report("DEFINE " + key + " =  " + value + " (NUMBER)");
                        }
                        else {
                            report("DEFINE " + key + " =  \"" + value + "\"" + " (CHAR)");
                        }
                    }
                }
            }
        } else {
            String errorChar = "";
            // Without '=' the rest is a single variable name to show.
            if (command[1].indexOf("=") == -1) {

                //Check if get predefine variable based on alias name
                Map map = getScriptRunnerContext().getMap();
                // Uppercased, matching how assignments store their keys.
                String key = command[1].trim().toUpperCase();
                String value = (String) map.get(key);

                // _PRIVILEGE and _DATE are always recomputed, and any other name missing from the
                // map is tried as a predefined variable; a name that is neither gives
                // UNDEFINED_SYMBOL.
                if (value == null || (key.equals(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString()) 
                         || key.equals(ScriptRunnerContext.SqlplusVariable._DATE.toString()))) {

                    boolean isPredefined = true;
                    ScriptRunnerContext.SqlplusVariable selectedVariable = null;
                    try{
                        selectedVariable = ScriptRunnerContext.SqlplusVariable.valueOf(key);
                    } catch (IllegalArgumentException ex){
                        isPredefined = false;
                    }
                    
                    if (isPredefined) {
                        value = getScriptRunnerContext().doPromptReplaceSqlplusVar(key.toString(), selectedVariable);
                    }
                } 
                if (value == null) {
                    report(ScriptRunnerDbArb.format("UNDEFINED_SYMBOL", key)); 
                } else {
                    boolean isValueANumber = (value.equals("") ? false : Pattern.matches("^\\d*$", value));   //  Convert value to number
                    boolean isValueABinaryFloat = (value.equals("") ? false : Pattern.matches("^[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?$|^[+-][iI][nN][fF]$", value)); // check if the value can be converted into a float (TODO - NaN behaviour)
                    if (isValueABinaryFloat && !isValueANumber) {
                        report("DEFINE " + key + " =  " + value + " (BINARY_FLOAT)");
                    }
                    else if (isValueANumber) {
                        report("DEFINE " + key + " =  " + value + " (NUMBER)");
                    }
                    else {
                        // When _PRIVILEGE or _USER holds its own name as value, an empty value is
                        // shown instead.
                        if (key.equals(value) && 
                                (key.equals(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString()) 
                                        || key.equals(ScriptRunnerContext.SqlplusVariable._USER.toString()))) {
                            //If variable name same as value ignore quotes
                            value = "";
                            report("DEFINE " + key + " =  \"" + value + "\"" + " (CHAR)");
                        } else {
                            report("DEFINE " + key + " =  \"" + value + "\"" + " (CHAR)");
                        }
                    }
                }
            } else {

                // The text before the first '=' is the name, uppercased: "define x = 'a b'" stores
                // key X with value a b.
                String key = command[1].substring(0, command[1].indexOf("=")).trim().toUpperCase();
                String value = "";
                
                boolean isContinue = false;
                // With '=' as the last character nothing is stored, and since isContinue stays
                // false nothing is reported either.
                if (command[1].indexOf("=") != command[1].length() - 1) {
                    value = command[1].substring(command[1].indexOf("=") + 1).trim();
                    //strip enclosing double or single quotes
                    if ( value.startsWith("\"") ) {
                        // Quoted values go through getDefineValue; an unquoted value is kept
                        // trimmed as it is, inner spaces included, so "define x = a b" stores "a
                        // b".
                        value = getDefineValue('"', value);
                    } else if ( value.startsWith("'") ) {
                        value = getDefineValue('\'', value);
                    }
                    // A malformed quoted value comes back null; it is not stored and is reported
                    // below.
                    if (value != null)
                        getScriptRunnerContext().getMap().put(key, value);
                    else 
                        isContinue = true;
                }
                if ( isContinue ) {
                    String  msg = ScriptRunnerDbArb.getString("DEFINE_REQUIRES_VALUE");
                    // value is null whenever isContinue is set, so DEFINE_INVALID is the message
                    // shown.
                    if ( value == null ){
                        msg = ScriptRunnerDbArb.getString("DEFINE_INVALID");
                    }
                    report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), (Integer)(cmd.getStartLine()+1), cmd.getSQLOrig(), msg, getScriptRunnerContext()));
                }
            }
        }
    }
    
    // Returns the text between the opening quote and its closing quote, with doubled
    // quotes collapsed to one; null if the value is not properly quoted.
    String getDefineValue( Character quote,  String value) {
        // Index of the second quote of the most recent doubled pair; a quote directly after that
        // one may still close the value.
        int quoteNumber = -1;
        // Implictly add a space at the end
        String sub = value+" ";
        StringBuilder sb = new StringBuilder("");
        char charNow = ' ';
        char charAfter = ' ';
        char charBefore= ' ';
        // Scans from index 1, past the opening quote. charAfter is read from sub, which has one
        // extra space, so at the last character the look-ahead sees a space.
        for (int i = 1; i< value.length(); i++) {
            charBefore = charNow;
            charNow = value.charAt(i);
            charAfter = sub.charAt(i + 1);
            if (!quote.equals(charNow)) {
                sb.append(charNow);
                // Reaching the last character without a closing quote makes the value invalid:
                // "'abc" gives null.
                if ( i == value.length() -1 ) {
                    sb = null;
                }
            } else {
                // A quote not followed by another quote closes the value when it is not preceded
                // by a quote, or is preceded by the second quote of a pair. Trace for 'a''b':
                // index 2 is followed by a quote and sets quoteNumber 3, index 3 is appended as
                // one quote, index 5 closes, giving a'b.
                if ((!quote.equals(charBefore) || quoteNumber == i - 1)
                        && quote.equals(charNow) 
                        && !quote.equals(charAfter)) {
                    // closing quote, stop here
                    break;
                }
                // Reached for the second quote of a doubled pair, which is appended as a single
                // quote; when it is the last character there is no closing quote, so "'a''" gives
                // null.
                if (quote.equals(charBefore) && quoteNumber != i - 1
                        || !quote.equals(charNow)
                        || !quote.equals(charAfter)) {
                    if (!quote.equals(charBefore) || !quote.equals(charNow) || quoteNumber == i - 1) {
                        sb = null;
                        break;
                    }
                    sb.append(charNow);
                    if ( i == value.length() -1 ) {
                        sb = null;
                    }
                } else {
                    // first quote of a doubled quote
                    quoteNumber = i + 1;
                }
            }
        }
        // A lone quote gives null, and "''" gives the empty string because index 1 closes at once.
        return (value.length() == 1 ? null : (sb == null ? null : sb.toString() ));
    }
    
    /**
     * Parses WHENEVER {SQLERROR|OSERROR} followed by EXIT [value] [COMMIT|ROLLBACK] or CONTINUE
     * [COMMIT|ROLLBACK|NONE] into an action bitmask stored in the context; anything else prints
     * the WHENEVER help with the line.
     */
    private void runWhenever() {
        boolean err = false;
        boolean isSqlerror = false;
        boolean isContinue = false;
        String exitValue = "";
        int action = 0;
        
        // Uppercased first, so keywords match in any case and the stored exit text is uppercase
        // too.
        String whenever = cmd.getSql().toUpperCase();
        // stripFirstN works on the whole uppercased text; its third flag depends on whether
        // continuations were already stripped from the command. A null result is reported as an
        // error.
        String stripped = ScriptUtils.stripFirstN(whenever, 9999, cmd.getProperty("STRIPPED_CONTINUATION") == null, true, true);
        if (stripped == null) {
            err = true;
        }
        else {
            whenever = stripped;
        }
        
        if (!err) {
            String w = whenever;
            // A trailing ';' or '/' is dropped before the text is split into words.
            if (w.length() > 1 && (w.endsWith(";") || w.endsWith("/"))) {
                w = w.substring(0, w.length()-1);
            }
            String[] toks = nextWordAndRest(w);
            // toks[0] is the WHENEVER word; a condition and an action must follow it.
            if (!err && toks!=null && !toks[1].equals("")) {
                String command = toks[0];

                String[] cmdToks = nextWordAndRest(toks[1]);
                // A condition with nothing after it, as in "WHENEVER SQLERROR", is an error.
                if (cmdToks!=null && !cmdToks[1].equals("")) {
                    String condition = cmdToks[0];
                    String rest = cmdToks[1];
                    if (condition.equals("SQLERROR") || condition.equals("OSERROR")) {
                        if (condition.equals("SQLERROR")) {
                            isSqlerror = true;
                        } else {
                            isSqlerror = false;
                        }
                        
                        String[] whenToks = nextWordAndRest(rest);
                        if (whenToks != null) {
                            String whenAction = whenToks[0];
                            rest = whenToks[1];
                            if (whenAction.equals("CONTINUE") || whenAction.equals("EXIT")) {
                                if (whenAction.equals("EXIT")) {
                                    // Bit 4 marks EXIT; bits 1 and 2 below add COMMIT or ROLLBACK,
                                    // so plain EXIT is 5, EXIT ROLLBACK 6, CONTINUE or CONTINUE
                                    // NONE 0 and CONTINUE ROLLBACK 2.
                                    action = 4;
                                } else {
                                    action = 0;
                                }
                                String actionRest = (rest==null)?"":rest;
                                
                                String commitType = "NONE";
                                // Splits the words after the action; an empty rest yields one
                                // empty token, which matches nothing.
                                String[] typeToks = actionRest.trim().split("\\s+");
                                
                                if (action == 4) {
                                    // EXIT defaults to COMMIT. The first COMMIT or ROLLBACK token
                                    // overrides it, and other tokens, such as an exit value, are
                                    // passed over here; doWhenever reads the exit value.
                                    commitType = "COMMIT";
                                    exitValue = actionRest;
                                }
                                if (typeToks!=null) {
                                    int toksCount = 0;
                                    for (String tok : typeToks) {
                                        // For CONTINUE at most two words are read: a third is an
                                        // error, NONE ends the scan, and COMMIT or ROLLBACK are
                                        // taken as the type.
                                        if (action != 4) {
                                            if (++toksCount > 2) {
                                                err = true;
                                                break;
                                            }
                                            if (tok.equals("NONE")) {
                                                commitType = tok;
                                                break;
                                            }
                                        } else {
                                            if (toksCount > 1) {
                                                err = true;
                                                break;
                                            }
                                        }
                                        if (tok.equals("COMMIT") || tok.equals("ROLLBACK")) {
                                            commitType = tok;
                                            break;
                                        }
                                    }
                                }
                                // "WHENEVER SQLERROR EXIT SQL.SQLCODE ROLLBACK" passes over
                                // SQL.SQLCODE and takes ROLLBACK, giving 4 | 2 = 6.
                                if (commitType.equals("COMMIT")) {
                                    action |= 1;
                                } else if (commitType.equals("ROLLBACK")) {
                                    action |= 2;
                                } else {
                                    action |= 0;
                                }
                                isContinue = true;
                            }
                        }
                    }
                }
            }
        }
        if (!isContinue || err) {
            report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), (Integer)(cmd.getStartLine()+1), cmd.getSQLOrig(), HelpMessages.getString("WHENEVER"), getScriptRunnerContext()));
        }
        else {
            if (isSqlerror) {
                // SQLERROR and OSERROR keep separate actions and exit texts. For EXIT the stored
                // text is every word after EXIT, e.g. "SQL.SQLCODE ROLLBACK"; for CONTINUE it is
                // empty.
                getScriptRunnerContext().setSqlError(action);
            }
            else {
                getScriptRunnerContext().setOsError(action);
            }
            getScriptRunnerContext().putProperty(isSqlerror ? "script.runner.sqlerror.exit" : "script.runner.oserror.exit", exitValue);
        }
    }
    
    /**
     * Changes a password with ALTER USER ... IDENTIFIED BY ... REPLACE, asking the context's
     * password provider for the values. Failures of the statement or the provider report
     * FAILED_TO_ALTER_USER and call doWhenever(true).
     */
    private void runPassword() {
        Boolean locked = false;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            if (conn == null) {
                report(ScriptRunnerDbArb.getString("FAILED_TO_ALTER_USER"));
                doWhenever(true);
            } else if (locked = DBUtil.getConnectionResolver().lock(getScriptRunnerContext().getBaseConnection())) {
                String user = null;
                // An optional user name may follow the command word; everything after the first
                // word is taken as that name.
                String tmpCmd = cmd.getSql().replaceAll("^\\s+", "");
                if (tmpCmd.split("\\s+").length > 1) {
                    user = tmpCmd.replaceFirst("^[^\\s]+\\s*", "").trim();
                }
                
                // get the current user;
                stmt = conn.createStatement();
                // The session user is read from the database; it is the default target and is also
                // passed to the provider.
                rs = stmt.executeQuery("Select user from dual");
                rs.next();
                String currentUser = rs.getString(1);
                rs.close();
                stmt.close();
                String userNm = null;
                
                if ( user != null && !user.equals("")) {
                    String tmpUsr = user;
                    if (tmpUsr.startsWith("\"") && tmpUsr.endsWith("\"") && tmpUsr.length()>2 ) {
                        userNm = tmpUsr.substring(1,tmpUsr.length()-1);
                    } else {
                        userNm = tmpUsr.toUpperCase();
                    }
                }
                if (userNm == null) {
                    userNm = currentUser;
                }
    
                // Null from the provider means the prompt was cancelled.
                Pair<String,String> npwds = getScriptRunnerContext().getPasswordFieldsProvider().passwordGetPassword(getScriptRunnerContext(),currentUser,userNm);
                // The name and both passwords are placed inside double quotes in the statement, so
                // a value containing a double quote is refused.
                if ( npwds != null && isQuotable(userNm) && isQuotable(npwds.first()) && isQuotable(npwds.second()) ) {
                    stmt = conn.createStatement();
                    // IDENTIFIED BY takes npwds.first() and REPLACE takes npwds.second(), so first
                    // is the new password and second the current one. A quoted user name keeps its
                    // case, an unquoted one is uppercased: bob targets BOB.
                    stmt.execute("alter user \"" + userNm + "\" identified by \"" + npwds.first()+ "\" replace \"" + npwds.second() + "\"");
                    report(ScriptRunnerDbArb.getString("PASSWORD_CHANGED"));
                } else {
                    report(ScriptRunnerDbArb.getString("FAILED_TO_ALTER_USER"));
                    doWhenever(true);
                }
            }
        } catch (SQLException e) {
            // One specific driver error code gets the PDBPASSWORDERROR text instead of the raw
            // message.
            if (e.getErrorCode() != 65066) {
                report(e.getMessage());
            }
            else {
                report(ScriptRunnerDbArb.getString("PDBPASSWORDERROR"));
            }  
            report(ScriptRunnerDbArb.getString("FAILED_TO_ALTER_USER"));
            doWhenever(true);
        } finally {
            if (rs!=null) { try{rs.close();}catch (SQLException sq) { }}
            if (stmt!=null) { try{stmt.close();}catch (SQLException sq) { }}
            // Unlocks only when the lock was obtained.
            if (locked) {
                DBUtil.getConnectionResolver().unlock(getScriptRunnerContext().getBaseConnection());
            }
        }
    }

    // Oracle quoted names and passwords cannot contain a double quote
    private static boolean isQuotable(String value) {
        // Null is accepted; only a double quote makes a value unusable inside the quoted
        // identifier.
        return value == null || value.indexOf('"') < 0;
    }

    //   closes the given old connection if it is still open
    private void configureOldConnections(Connection oldConnection) {
        // Outside the jline console the old connection is closed only if the close flag was
        // already true when closeOldConnection runs; the flag is set true afterwards and left that
        // way.
        if (getScriptRunnerContext().getProperty("script.runner.jline") == null) {
            if (!isConnectionClosed(oldConnection)) {
                closeOldConnection(oldConnection);
            }
            getScriptRunnerContext().setCloseConnection(true);
        } else {
            // Computed before closing: when the base connection is the one closed, the context
            // forgets it so it is not reused.
            Boolean baseIsOld = (getScriptRunnerContext().getBaseConnection() != null && oldConnection != null) && getScriptRunnerContext().getBaseConnection().equals(oldConnection);
            // Under the jline console the flag is forced true around the close and reset to false
            // afterwards.
            getScriptRunnerContext().setCloseConnection(true);
            if (!isConnectionClosed(oldConnection)) {
                closeOldConnection(oldConnection);
            }
            if (baseIsOld) {
                //  the closed connection was the base connection, so drop it from the context
                getScriptRunnerContext().setBaseConnection(null);
            }
            getScriptRunnerContext().setCloseConnection(false);
        }
    }
    

  /**
   * Connects from "connect user/password@db [as role]", lets the dialog fill in missing parts, and
   * on success moves conn, the context variables and the settings to the new session; on failure
   * the old session is committed and closed and the runner is left without a connection.
   */
  private void runConnect()
  {
    // Continuation characters are resolved before the text is parsed.
    cmd.setSql(ScriptUtils.checkforContinuationChars(cmd.getSql()));

    Connection connection = null;


    /*
     * the SQL passed in is supposed to be of the format connect user/password@conn_str as sysdba
     */
    ArrayList<String> msg = new ArrayList<String>();
    // Null when the text cannot be parsed; then no dialog or connection is tried and the failure
    // path below runs.
    ConnectionDetails conn_det = ScriptUtils.getConnectionDetails(cmd.getSql().trim());

    //check for connections like sqlplus -L / as sysdba or sqlplus -L "/"
    if (conn_det != null && conn_det.getConnectName() != null && conn_det.getConnectName().indexOf(" ") != -1 && conn_det.getConnectName().indexOf("\"") == -1)
    {
        // A user name that contains a space but no quote, as left by command-line options, is
        // refused with the option and logon help texts.
        report(Messages.getString("SQLPLUS.INVALID_OPTION"));
        report(Messages.getString("SQLPLUS.1"));
        report(Messages.getString("SQLPLUS.LOGON_PROXY"));
        return;
    }

    //check for valid role
    if (conn_det != null && conn_det.getRoleBad())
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
        // False means the prompt was cancelled; then no connection is tried and the failure path
        // below runs.
        cont = connectCallDialog(conn_det);
      }

      if (!getScriptRunnerContext().getExited() && conn_det != null && cont)
      {
        // A connection the dialog already opened is taken over and cleared, so the finally block
        // does not close it.
        if (conn_det.getConnection() != null)
        {

          connection = conn_det.getConnection();
          conn_det.setConnection(null);
        } 
        else
        {
          // Otherwise the parsed fields are tried through getConnection, which appends failure
          // texts to msg.
          connection = getConnection(msg, conn_det.getConnectName(), conn_det.getConnectPassword(),conn_det.getConnectDB(),conn_det.getRole());
        }
      } 
    } 
    finally
    {
      // Anything still held by conn_det was not taken over and is closed.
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
    // If WHENEVER handling exited the script meanwhile, nothing more happens, not even the failure
    // report.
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
        // The typed connect identifier, or when none was typed the LOCAL variable on Windows and
        // TWO_TASK elsewhere.
        String connectIdentifier =
          conn_det.getConnectDB();


        if (connectIdentifier == null || connectIdentifier.equals(""))
        {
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
          // Before switching, a previous OracleConnection that is the base connection and still
          // has a non-empty connect identifier gets that identifier saved as the connection id
          // property.
          if (conn instanceof OracleConnection &&
              getScriptRunnerContext().getBaseConnection() != null && conn.equals(getScriptRunnerContext().getBaseConnection()) &&
              !"".equals(getScriptRunnerContext().getMap().get(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString()))     )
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
          // The previous connection is committed and then handed to configureOldConnections to be
          // closed.
          commitConnection(conn);
          configureOldConnections(conn);
        } 
        else
        {
          if (getScriptRunnerContext().getBaseConnection() == null)
          {
            // The first connection of a session also becomes the base connection.
            getScriptRunnerContext().setBaseConnection(connection);
          }

          getScriptRunnerContext().setCurrentConnection(connection);
        }
        //we need the role
        String role = conn_det.getRole();
        // No role, or a blank one, is stored as NOTSYSDBA; any other role is stored trimmed and
        // uppercased.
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
          // An identifier of 2 to 80 characters is stored as typed; a single character or a longer
          // text, such as a full descriptor, is blanked and then read from the new connection.
          getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), connectIdentifier);
        }
        else
          //if the length is not in the limit take the replace Sqlplus with the value from db     
        {
          getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
          getScriptRunnerContext().doPromptReplaceSqlplusVar(connection, ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER);
        }

        // From here conn is the new connection.
        conn = connection;
        // A login from the command line prints SQLPLUS.10 with the database version, unless silent
        // or PRELIM_AUTH, and clears the login flag so later CONNECTs take the branch below.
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
          // Later connects print SQLPLUS.0, except for a PRELIM_AUTH connection when not silent.
          report(Messages.getString("SQLPLUS.0")+"\n");
        }

        if (getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH") != null && getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH").equals(Boolean.TRUE) &&
            getScriptRunnerContext().getProperty("script.runner.sqlplus.silent") == null)
        {
          // A PRELIM_AUTH connection, made to an instance that is not started, gets the
          // CONNECTIDLE notice.
          report(ScriptRunnerDbArb.getString("CONNECTIDLE"));
        }
        
        /* Apply auto commit configuration as we connect */
        Boolean autoCommit = (Boolean)getScriptRunnerContext().getProperty("script.runner.autocommit.checkbox");

        // The auto-commit checkbox applies to each new connection; unset means off.
        try {
          if ( autoCommit == null || autoCommit.equals(Boolean.FALSE) ) {
            conn.setAutoCommit(false);
          }
          else {
            conn.setAutoCommit(true);
          }
        } catch (SQLException e) {
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e );
        }

        getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog",false);

        Object glogin = getScriptRunnerContext().getProperty("DBConfig.GLOGIN");                     
        Object glogin_file = getScriptRunnerContext().getProperty("DBConfig.GLOGIN_FILE");
        // The login script runs only when GLOGIN holds Boolean true and a file name is set; the
        // property must hold a Boolean.
        if (glogin != null && ((Boolean)glogin).equals(new Boolean("true")) && glogin_file != null && !((String)glogin_file).equals("")) {
          runLoginSQL();
        }
      } 
      else
      {
        String messageText = "";
        // Messages collected by getConnection are joined without separators.
        for (String message : msg)
          {
            messageText = messageText + message;
          }
        // At the top level of the command line the failure is reported as NO_LONGER_CONNECTED;
        // otherwise as CONNECTION_FAILED with the line and text.
        if (getScriptRunnerContext().isCommandLine() && getScriptRunnerContext().getTopLevel())
        {
          if (!messageText.equals(""))
          {
            messageText = messageText + "\n" + ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED");
          } 
          else
          {
            messageText = ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED");
          }
          report(messageText);
        } 
        else
        {
          if (!messageText.equals(""))
          {
            messageText = ScriptRunnerDbArb.getString("CONNECTION_FAILED") + "\n" + messageText;
          } 
          else
          {
            messageText = ScriptRunnerDbArb.getString("CONNECTION_FAILED");
          }

          report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
                                      ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
                                      new Integer(cmd.getStartLine() + 1),
                                      cmd.getSQLOrig(),
                                      messageText,
                                      getScriptRunnerContext()).trim());          
        }

        // doWhenever(true) runs before the cleanup, so an EXIT action from WHENEVER happens while
        // the old connection is still open.
        doWhenever(true);

          /*
           * Commit any uncommitted work on previous connection
           */
          if (conn != null && !isConnectionClosed(conn) && DBUtil.getConnectionResolver().lock(conn)) {
            // A failed CONNECT still ends the previous session: its work is committed and it is
            // closed under the resolver lock. "Commit" is printed except at the top level of the
            // command line.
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
          // The runner is left without a connection, exactly as after DISCONNECT.
          conn = null;
          getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
          getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._USER.toString(), "");
          getScriptRunnerContext().setCurrentConnection(conn);
          getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog",true);

      }
    }

  }

  /**
   * Commits only an open connection whose resolver lock is obtained; a refused lock skips the
   * commit silently and SQL errors are only logged.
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
     * Returns false for a null connection and when the lock is refused, so callers test for null
     * themselves and a connection whose lock is refused counts as open.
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

    /**
     * Closes only while the context's close flag is set; any failure is logged and ignored.
     */
    private void closeOldConnection(Connection conn) {
      if (getScriptRunnerContext().getCloseConnection()) {
          try {
              conn.close();
          } catch(Exception ex) {
              java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
          }
      }
    }

    
    /**
     * Runs the configured login script in a nested executor after a successful CONNECT. The nested
     * run is not top level and gets the script's canonical path as source reference and its folder
     * as directory; afterwards the context, top-level flag and connection come back from the
     * executor, and the source reference is restored even on failure.
     */
    private void runLoginSQL()
    {
        Object glogin_file = getScriptRunnerContext().getProperty("DBConfig.GLOGIN_FILE");
        
        if (glogin_file != null)
        {
            File fGLogin = new File((String)glogin_file);

            // A missing file is skipped without a message.
            if (fGLogin.exists()) {
                String srcref = getScriptRunnerContext().getSourceRef();

                FileInputStream fin;
                try
                {
                    fin = new FileInputStream(fGLogin);
                    _runner = new ScriptExecutor(fin, conn);
                    _runner.setOut(out);
                    boolean top = getScriptRunnerContext().getTopLevel();
                    getScriptRunnerContext().setTopLevel(false);
                    _runner.setScriptRunnerContext(getScriptRunnerContext());
                    String fp = fGLogin.getCanonicalPath();
                    getScriptRunnerContext().setSourceRef(fp);
                    // The directory is the canonical path up to the last platform separator:
                    // "/etc/x/glogin.sql" gives "/etc/x".
                    String directory = fp.substring(0, fp.lastIndexOf(File.separator));
                    _runner.setDirectory(directory);
                    _runner.run();
                    setScriptRunnerContext(_runner.getScriptRunnerContext());
                    getScriptRunnerContext().setTopLevel(top);
                    // The login script may itself CONNECT, so the executor's connection is
                    // adopted.
                    setConn(_runner.getConn());
                }
                catch (FileNotFoundException e)
                {
                    // Both kinds of open failure are reported as the file not being found.
                    report("No " + (String)glogin_file + " found");
                }
                catch (IOException e)
                {
                    report("No " + (String)glogin_file + " found");
                }
                finally
                {
                    getScriptRunnerContext().setSourceRef(srcref);
                }
            }
        }
    }
    
    /**
     * Completes connection details through the context's field provider and tries them; returns
     * false only when the prompt is cancelled, and true otherwise, whether or not a connection was
     * made.
     */
    private boolean connectCallDialog(ConnectionDetails conn_det)
    {
        // A connect string that parses into details naming a known JDBC driver skips both
        // prompting and the test connection.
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

        // At most three rounds: rounds 0 and 1 prompt (round 0 only when fields are missing) and
        // try to connect; round 2 prompts once more and returns without trying, leaving the
        // attempt to the caller.
        for( int z = 0; z < 3; z++ )
        {
            // Round 0 skips the prompt when the slash form was used and name, password and
            // database are all present.
            if( z == 0 && (conn_det.getSlash()!=-1) &&
                conn_det.getConnectName()!= null &&
                conn_det.getConnectPassword()!=null&& 
                conn_det.getConnectDB()!=null) {}
            else {
                // The last argument tells the provider whether this is a retry.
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

            String messageText = "";

            if ( z == 2 ) {
                return true;
            }

            // Failure texts from this attempt are collected in msg.
            Connection connection = getConnection(msg, conn_det.getConnectName(), conn_det.getConnectPassword(),conn_det.getConnectDB(),conn_det.getRole());
            //we were not able to get connection we have the msgs
            if( connection == null )
            {

                for (String message : msg)
                {
                    messageText = messageText + message;
                }

                // A failed attempt goes through WHENEVER handling; if that exits the script, the
                // loop stops and returns true.
                doWhenever(true);
                if (getScriptRunnerContext().getExited())
                {
                    return true;
                }

                if (getScriptRunnerContext().isCommandLine() && getScriptRunnerContext().getTopLevel())
                {
                    // Prepending and then removing "Z" trims only trailing whitespace: "  ORA-1
                    // \n" is shown as "  ORA-1".
                    report(("Z" + messageText).trim().substring(1));
                } 
                else
                {
                    report(ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
                                                       ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
                                                       new Integer(cmd.getStartLine() + 1),
                                                       cmd.getSQLOrig(),
                                                       ScriptRunnerDbArb.format("CONNECTION_FAILED_RETRY_ARG",
                                                                                ("Z" + messageText).trim().substring(1)),
                                                       getScriptRunnerContext()).trim());
                }


            } else {
                // A working connection is handed back through conn_det for the caller to take
                // over.
                conn_det.setConnection(connection);
                messageText = null;
                return true;
            }

        }

        return true;

    }
    
    /**
     * Ends the script: commits or rolls back, works out the exit code into script.runner.exit_int,
     * stops spooling and disconnects.
     */
    private void runQuit() {
            // Uppercased so option words compare in any case; a trailing ';' and the spaces before
            // it are removed.
            String sqlst = cmd.getSql().toUpperCase();
            if (sqlst.endsWith(";")) {
                sqlst =sqlst.substring(0, sqlst.length() - 1).trim();   
            }   

            // commit or roll back, except on PRELIM_AUTH connections
            if (conn!= null && !isConnectionClosed(conn) && 
                   Boolean.TRUE.equals(getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH")) == false) {
              // Text ending in ROLLBACK rolls back and anything else commits; closed and
              // PRELIM_AUTH connections are left alone.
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
            // The exited flag is set before the exit code is worked out, so it holds even if that
            // fails.
            getScriptRunnerContext().setExited(true);         
        
            String parts = "";
            // EXIT and QUIT are both four letters, so the options start at index 4; ROLLBACK and
            // COMMIT are removed wherever they occur, e.g. "EXIT 3 ROLLBACK" leaves "3".
            if (sqlst.length() > 4)
                parts = sqlst.substring(4).trim();
                parts = parts.replaceAll("ROLLBACK","");
                parts = parts.replaceAll("COMMIT", "");

            String[] parmarray = parts.trim().split("\\s+");
            // FAILURE gives exit code 1 straight away.
            if (parmarray[0].toUpperCase().equals("FAILURE")) {
                getScriptRunnerContext().putProperty("script.runner.exit_int",1);
            } else {
                try {
                    // ":name" reads a bind variable and its non-empty value replaces the word:
                    // ":RC" holding "7" gives 7. The name is everything after the colon in the
                    // trimmed options.
                    if (parmarray[0].startsWith(":"))
                    {
                        String bindName = parts.trim().substring(1);
                        Map varMap = getScriptRunnerContext().getVarMap();
                        synchronized (varMap)
                        {
                            Bind b = (Bind) varMap.get(bindName.toUpperCase());
                            if (b != null)
                            {
                                String bindValue = b.getValue();
                                if (bindValue != null && !bindValue.equals(""))
                                {
                                    parmarray[0] = bindValue;
                                }
                            }                              
                        }
                    }
              
                    String keyword = parmarray[0];
                    if (keyword != null) { keyword = keyword.trim().toUpperCase();}
                    // SUCCESS, COMMIT, ROLLBACK, comments and empty text give 0; WARNING and
                    // FAILURE give 1.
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
                        Integer exitValue = 0;
            			try {
                            // A number is used as is: "EXIT 42" gives 42.
                            exitValue = Integer.parseInt(parmarray[0]);
            			} catch (NumberFormatException ne) {
            				  boolean goodmap = false;
                            // Otherwise the word is looked up as a substitution variable whose
                            // value must be an integer; keys are compared exactly with the
                            // uppercased word.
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
                                              exitValue = Integer.parseInt(s);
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
                            // With no usable value the EXIT_JUNK texts are reported and the code
                            // stays 0.
                            if (goodmap == false) {
                                    // warning we should report 
                                    report(MessageFormat.format(ScriptRunnerDbArb.get("EXIT_JUNK"), (parts != null) ? parts.trim() : parts));
                                    report(ScriptRunnerDbArb.get("EXIT_JUNK2"));
            			        }  
                            }                  
                        } 
                        getScriptRunnerContext().putProperty("script.runner.exit_int",exitValue);                                               
                    }
                } catch (Exception ecd) {
                    // Any exception while working out the value reports EXIT_VALUE_NOT_CALCULATED
                    // and uses 1.
                    report(ScriptRunnerDbArb.format("EXIT_VALUE_NOT_CALCULATED", parts));   
                    getScriptRunnerContext().putProperty("script.runner.exit_int",1);
                }                 
            }
            // Spooling stops before the disconnect.
            if (getScriptRunnerContext().getProperty("Spool.out.buffer") != null) {
              getScriptRunnerContext().stopSpool();
            }
            if (conn != null) {
                // runDisconnect prints the banner and commits again before closing.
                runDisconnect();
            }
    }


    /**
     * Looks for initialPath as given, in a list of directories or under a base URL, and opens a
     * reader on the first match.
     */
    ExecutePathCheckReturn checkPath(boolean isDirectory, boolean multiplePaths, boolean checkAllPaths, String directorysToSearch, URL baseUrl, String initialPath,
            String encodingString, PathException lastException) {
        // The result holds a live reader for a local or URL file, or only a URL for the base-URL
        // lookup, or neither, with the error.
        ExecutePathCheckReturn executePathCheckReturn = new ExecutePathCheckReturn();

        // Modes: USE_CONSOLE tries initialPath itself, USE_DIRSTOSEARCH joins it to each listed
        // directory, USE_BASEURL resolves it against baseUrl. checkAllPaths selects the first;
        // otherwise a directory list wins over a base URL.
        BufferedReader bufferedReader = null;
        int USE_CONSOLE = 1;
        int USE_DIRSTOSEARCH = 2;
        int USE_BASEURL = 3;
        int USE_DIRECTORY = 0;
        
        int whatToUse;
        if (checkAllPaths) {
            whatToUse = USE_CONSOLE;
        } else {
            // quick check let's not trigger UI for search paths.
            if (directorysToSearch != null) {
                whatToUse = USE_DIRSTOSEARCH;
            } else {
                if (baseUrl != null) {
                    whatToUse = USE_BASEURL;
                } else {
                    // With neither a list nor a base URL nothing is tried, and the earlier error
                    // is passed back unchanged.
                    if (lastException != null) {
                        executePathCheckReturn.setLastException(lastException);
                    }
                    return executePathCheckReturn;
                }
            }
        }

        String absolutePath = null;
        InputStream inputStream = null;

        try {
            if (whatToUse == USE_BASEURL) {
                if (baseUrl != null) {
                    // joinUrl appends the name below a directory URL when isDirectory is true and
                    // replaces the last path segment otherwise.
                    URL url = joinUrl(isDirectory, baseUrl, initialPath);
                    // The URL must yield at least one byte; an empty resource counts as missing.
                    if (url != null && haveIBytes(url)) {
                        InputStream is = null;
                        try {
                            URLConnection connect = null;
                            // The stream is opened once more and closed at once; only the URL is
                            // returned, and the caller opens it again to run it. If opening fails
                            // the URL is dropped.
                            connect = url.openConnection();

                            is = connect.getInputStream();
                            initialPath = url.toString();
                        } catch (IOException e) {
                            url = null;
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException theE) {
                            }
                        }

                        executePathCheckReturn.setUrl(url);
                    }
                }
            } else {
                InputStream is = null;
                String [] allDirs;
                // In console mode the path itself stands in for the directory list.
                String pathForAllDirs = directorysToSearch;
                if ( whatToUse==USE_CONSOLE ){
                    pathForAllDirs = initialPath;
                }
                // An empty or missing list tries nothing and leaves the error to the finally
                // block.
                if (pathForAllDirs == null || pathForAllDirs.equals("")) {
                    
                } else {

                    allDirs = new String[1];
                    allDirs[0] = pathForAllDirs;
                    // Only a multi-path setting, such as the default path or SQLPATH, is split on
                    // the platform path separator.
                    if (multiplePaths) {
                        allDirs = pathForAllDirs.split(File.pathSeparator);
                    }

                    try {
                        
                        boolean testHttpAfterProtocolPasrsing = false;
                        boolean testFtpAfterProtocolPasrsing = false;
                        for (int i = 0; i < allDirs.length; i++) {
                            String dir = allDirs[i];
                            if (dir == null) {
                                continue;
                            }
                            // on ':' separated paths "http" and "ftp" are split off from the rest of the URL
                            if ( File.pathSeparator.equals(":")){
                                if (testHttpAfterProtocolPasrsing) {
                                    dir = "http:" + dir;
                                    testHttpAfterProtocolPasrsing = false;
                                }
                                if (testFtpAfterProtocolPasrsing) {
                                    dir = "ftp:" + dir;
                                    testFtpAfterProtocolPasrsing = false;
                                }
                                testHttpAfterProtocolPasrsing = false;
                                if (dir.toLowerCase().equals("http")) {
                                    testHttpAfterProtocolPasrsing = true;
                                    continue;
                                }
                                testFtpAfterProtocolPasrsing = false;
                                if (dir.toLowerCase().equals("ftp")) {
                                    testFtpAfterProtocolPasrsing = true;
                                    continue;
                                }
                            }

                            // URL directories are tried with "/" and then with "\" between
                            // directory and name; in console mode the entry itself is the
                            // candidate.
                            if (startsWithHttpOrFtp(dir)) {
                                if ((dir != null && (dir.endsWith("\\") || dir.endsWith("/")))) {
                                    absolutePath = dir + initialPath;
                                } else {
                                    absolutePath = dir + "/" + initialPath;
                                }
                                if (whatToUse==USE_CONSOLE){
                                    absolutePath=dir;
                                }
                                if (haveIBytes(absolutePath)) {
                                    break;
                                } else {
                                    if ((dir != null && (dir.endsWith("\\") || dir.endsWith("/")))) {
                                        absolutePath = dir + initialPath;
                                    } else {
                                        absolutePath = dir + "\\" + initialPath;
                                    }
                                    if (whatToUse==USE_CONSOLE){
                                        absolutePath=dir;
                                    }

                                    // A backslash form that works keeps all slashes turned into
                                    // backslashes.
                                    if (haveIBytesRaw(absolutePath)) {
                                        absolutePath = absolutePath.replace("/", "\\");
                                        break;
                                    } else {
                                        absolutePath = null;
                                        continue;
                                    }
                                }
                            } else {
                                if ((dir != null && (dir.endsWith("\\") || dir.endsWith("/")))) {
                                    absolutePath = dir + initialPath;
                                } else {
                                    absolutePath = dir + "/" + initialPath;
                                }
                                if (whatToUse==USE_CONSOLE){
                                    absolutePath=dir;
                                }
                                // Local files are tried with backslashes and then with forward
                                // slashes, and the first form that exists is kept; the first
                                // directory with a match ends the search.
                                if (new File(absolutePath.replace("/", "\\")).exists()) {
                                    absolutePath = absolutePath.replace("/", "\\");
                                    break;
                                } else if (new File(absolutePath.replace("\\", "/")).exists()) {
                                    absolutePath = absolutePath.replace("\\", "/");
                                    break;
                                } else {
                                    absolutePath = null;
                                    continue;
                                }
                            }
                        }

                        if (absolutePath != null) {
                            // URL candidates are opened as streams, local ones as files, both read
                            // with the context encoding; the path found is recorded as the output
                            // file.
                            if (startsWithHttpOrFtp(absolutePath) && (haveIBytes(absolutePath) || haveIBytesRaw(absolutePath))) {
                                absolutePath.replace("/", "\\");
                                inputStream = getInputStream(absolutePath);
                                if (inputStream != null) {

                                    initialPath = absolutePath;
                                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encodingString));
                                    executePathCheckReturn.setOutputFile(initialPath);
                                }
                            } else {
                                initialPath = absolutePath;
                                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(initialPath), encodingString));
                                executePathCheckReturn.setOutputFile(initialPath);
                            }
                        }

                    } catch (FileNotFoundException fnfe) {
                        throw fnfe;
                    }
                }
            }

        } catch (Exception e) {
            // Every failure is recorded as lastException instead of being thrown.
            executePathCheckReturn.setLastException(new PathException(e));

        } finally {

            // Without a reader any stream opened is closed and, unless a URL was found, the error
            // becomes the earlier one passed in or UNABLE_TO_OPEN_FILE for initialPath.
            if (bufferedReader == null) {
                // no bufferedReader. we failed. need to close
                // just in case we had an input stream.

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException theE) {
                        LOGGER.log(Level.WARNING, theE.getStackTrace()[0].toString(), theE);
                    }
                }

                // clean up to report back error or clean up if we have now tested all alternatives
                if (executePathCheckReturn.getLastException() == null && executePathCheckReturn.getUrl() == null) {
                    if (lastException != null) {
                        executePathCheckReturn.setLastException(lastException);
                    } else {
                        executePathCheckReturn.setLastException(new PathException(ScriptRunnerDbArb.format("UNABLE_TO_OPEN_FILE", initialPath)));
                    }
                }
            } else {
                // The caller owns the live reader and must close it; runExecuteFile does so in its
                // finally block.
                executePathCheckReturn.setLiveReader(bufferedReader);
            }
        }

        return executePathCheckReturn;
    }
    /**
     * Splits a START, @ or @@ command into file name and arguments, completes the name and
     * searches for it. Returns null when no name was given, otherwise a result carrying the
     * arguments and the completed name.
     */
    public ExecutePathCheckReturn checkMultiplePaths() {
        // remove the arguments from the SQL.
        String arguments = null;
        String fileString = null;
        ExecutePathCheckReturn executePathCheckReturn = null;
        String encodingString = getScriptRunnerContext().getEncoding();
        URL baseUrl = (URL) getScriptRunnerContext().getProperty("script.runner.base.url");

        // At the top level the current base URL is remembered as the top base URL, which nested
        // scripts search later.
        if ( getScriptRunnerContext().getTopLevel() == true){
            getScriptRunnerContext().putProperty("script.runner.topbase.url", baseUrl);
        }
        URL topBaseUrl = (URL) getScriptRunnerContext().getProperty("script.runner.topbase.url");
        boolean needName = false;
        fileString = "";
        String origSQL = "";
        int i =0;
        if (cmd.getStmtId() == SQLCommand.StmtSubType.G_S_START) {
            // SQL will be sqlfile [arg1, arg2]
            // SQL may be quoted '
            // ' [arg1, arg2]   
            origSQL = cmd.getSql().trim();
            // fullFileName
            // [file stuff] [Quote] fullFileName [Quote] [arguments]
            fileString = origSQL;
            // "start" alone reports the usage text.
            if (fileString.toLowerCase().equals("start")) {
                report(Messages.getString("SQLPLUS.3"));
            } else {
                
                // The name starts at the first whitespace or quote after START: "start x.sql a"
                // leaves "x.sql a", and "start'my f.sql'" leaves "'my f.sql'".
                for (i = 0; i < fileString.length(); i++) {
                    char c = fileString.charAt(i);
                    if (Character.isWhitespace(c) || c=='\'' || c=='"') {
                        needName = true;
                        break;
                    }
                }
                if (needName) {
                    fileString = fileString.substring(i).trim();
                }
            }
        } else if (cmd.getStmtId() == SQLCommand.StmtSubType.G_S_AT) {
            // SQL will be sqlfile [arg1, arg2]
            // SQL may be quoted '
            if (cmd.getSql().trim().startsWith("@@")){
                // "@@" is relabelled as nested so the branch below handles it.
                cmd.setStmtId(SQLCommand.StmtSubType.G_S_ATNESTED);
            } else {
                origSQL = cmd.getSql().trim();
                // fullFileName
                if (origSQL.length()==1) {
                    // "@" alone reports the usage text.
                    report(Messages.getString("SQLPLUS.3"));
                } else {
                    fileString = origSQL.substring(1).trim();
                    if (fileString.startsWith("~")) {
                        // A leading "~" becomes the user's home directory; quoteReplacement keeps
                        // backslashes and dollar signs in that path literal.
                        fileString = fileString.replaceFirst("~", Matcher.quoteReplacement(System.getProperty("user.home")));
                    }
                    needName = true;
                }
            }
        }
        if (cmd.getStmtId() == SQLCommand.StmtSubType.G_S_ATNESTED) {

            origSQL = cmd.getSql().trim();
            // fullFileName
            if (origSQL.length()!=2) {
                // "@@" alone leaves needName false, so nothing is searched and null is returned.
                fileString = origSQL.substring(2).trim();
                needName = true;
            }
        }
        if (needName == true) {
            boolean quoted = false;
            String restOfSQL = "";
            int indexNameEnd = i;
            String unquotedString = null;
            // A quoted name ends at the next matching quote: for "'my file.sql' a1" unquotedString
            // is "my file.sql", indexNameEnd is 13 and the arguments are "a1".
            if (fileString.length() > 1 && (fileString.startsWith("\"") || fileString.startsWith("'"))) {
                Character ch = null;
                ch = new Character(fileString.charAt(0));
                String quote = ch.toString();
                String afterQuote = fileString.substring(1);
                int closeQuote = afterQuote.indexOf(quote);
                if (closeQuote != -1) {
                    // skip opening quote
                    unquotedString = fileString.substring(1, closeQuote + 1);
                    // move past closing quote
                    indexNameEnd = closeQuote + 2;
                }
            } else {
                // An unquoted name ends at the first whitespace; quoted here only records that
                // whitespace was found.
                for (indexNameEnd = 0; indexNameEnd < fileString.length(); indexNameEnd++) {
                    char c = fileString.charAt(indexNameEnd);
                    if (Character.isWhitespace(c)) {
                        quoted = true;
                        break;
                    }
                }

            }

            if (quoted || fileString.length() != 0) {

                String fullFileName = null;
                String fileArgs = "";
                // Without whitespace the whole text is the name and there are no arguments.
                if (quoted == false && unquotedString == null) {
                    fullFileName = fileString;
                } else if ( unquotedString != null ){
                    fullFileName =unquotedString;
                    if (fileString.length() > indexNameEnd) {
                        arguments = fileString.substring(indexNameEnd).trim();
                    }
                } else {
                    // name ends at the first whitespace
                    fullFileName = fileString.substring(0, indexNameEnd);
                    // "x.sql a b" gives the name "x.sql" and the arguments "a b".
                    if (fileString.length() > indexNameEnd + 1) {
                        // jump over space
                        arguments = fileString.substring(indexNameEnd).trim();
                    }
                }
                // A leading "?" stands for ORACLE_HOME with any trailing separator removed:
                // "?/rdbms/x.sql" becomes the home followed by "/rdbms/x.sql". With ORACLE_HOME
                // unset the "?" stays.
                if ( fullFileName.startsWith("?") && fullFileName.length() > 1 ){
                    String oracleHome = System.getenv("ORACLE_HOME");
                    if ( oracleHome == null ){
                        oracleHome = "?";
                    }
                    if ( oracleHome.endsWith(File.separator) ){
                        oracleHome=oracleHome.substring(0, oracleHome.length()-1);
                    }
                    fullFileName = oracleHome+fullFileName.substring(1);
                }

                // see if we have an extension
                int lastSeparator = fullFileName.lastIndexOf("/");
                // lastSeparator is whichever of the last "/" and the last "\" comes later.
                int lastBackslash = fullFileName.lastIndexOf("\\");
                if (lastBackslash > lastSeparator) {
                    lastSeparator = lastBackslash;
                }
                int lastDot = fullFileName.lastIndexOf('.');
                
               
                
                // The suffix is appended only when no dot follows the last slash or backslash.
                // "dir.v1/run" has lastDot 3 and lastSeparator 6, so with suffix sql it becomes
                // "dir.v1/run.sql". The suffix property is dereferenced, so it must be set; an
                // empty value turns appending off.
                if (lastDot <= lastSeparator) {
                    if ( !getScriptRunnerContext().getProperty("script.runner.file.suffix").equals("")){
                        fullFileName = fullFileName + "." + getScriptRunnerContext().getProperty("script.runner.file.suffix");
                    }
                }
                // true means the name is relative and has to be searched for.
                boolean multiplePaths = false;

                fileString = fullFileName;
                // URLs are never searched.
                if (startsWithHttpOrFtp(fullFileName)) {
                    multiplePaths = false;
                } else {
                    if (System.getProperty("os.name").startsWith("Windows")) {
                        // On Windows "C:\x", "C:/x" and "/C:/x" are absolute; every other name is
                        // relative.
                        if (fullFileName.length() > 3 && ((fullFileName.charAt(1) == ':' && (fullFileName.charAt(2) == '/' || fullFileName.charAt(2) == '\\'))
                                || (fullFileName.charAt(0) == '/' && fullFileName.charAt(2) == ':' && fullFileName.charAt(3) == '/'))) {
                            multiplePaths = false;
                        } else {
                            multiplePaths = true;
                        }
                    } else {
                        // Elsewhere a leading "/" or "\" makes a name absolute.
                        if (fullFileName.startsWith("/") || fullFileName.startsWith("\\")) {
                            multiplePaths = false;
                        } else {
                            multiplePaths = true;
                        }
                    }
                }
                // A relative @@ name is looked up next to the calling script first: under
                // getDirectory() as a URL, forward and then backslash form, or as a file in both
                // separator forms.
                if (cmd.getStmtId() == SQLCommand.StmtSubType.G_S_ATNESTED) {

                    String currentPlusfileString = null;
                    boolean reportError = false;
                    if (multiplePaths == true) {

                        int slash = fullFileName.indexOf("/");
                        int backslash = fullFileName.indexOf("\\");

                        String currentPlusFileName = null;
                        if ( getDirectory() != null ){
                            if ((getDirectory() != null && (getDirectory().endsWith("\\") || getDirectory().endsWith("/")))) {
                                currentPlusFileName = getDirectory() + fullFileName;
                            } else {
                                currentPlusFileName = getDirectory() + File.separator + fullFileName;
                            }
                        }

                        
                        // For a URL directory the form that works becomes the full name.
                        if (currentPlusFileName != null && startsWithHttpOrFtp(currentPlusFileName)) {
                            if (haveIBytes(currentPlusFileName)) {
                                currentPlusfileString = currentPlusFileName.replace("\\", "/");
                            } else if (getDirectory().indexOf("\\") != -1 && haveIBytesRaw(currentPlusFileName.replace("/", "\\"))) {
                                currentPlusfileString = currentPlusFileName.replace("/", "\\");
                            } else {
                                multiplePaths = false;
                                reportError = true;
                            }
                        } else if (currentPlusFileName != null && new File(currentPlusFileName.replace("/", "\\")).exists()) {
                            multiplePaths = true;
                        } else if (currentPlusFileName != null && new File(currentPlusFileName.replace("\\", "/")).exists()) {
                            multiplePaths = true;
                        } else {
                            // Not found next to the calling script, or no directory known:
                            // reportError makes the general search below run.
                            multiplePaths = false;
                            reportError = true;
                        }
                    }
                    // Found next to the script: the name becomes directory plus name, and the
                    // general search is skipped.
                    if (currentPlusfileString != null) {
                        fullFileName = currentPlusfileString;
                    } else if (multiplePaths == true && getDirectory() != null && !getDirectory().equals("")) {
   
                        if (getDirectory() != null && (getDirectory().endsWith("\\") || getDirectory().endsWith("/"))) {
                            fullFileName = getDirectory() + fullFileName;
                        } else {
                            fullFileName = getDirectory() + File.separator + fullFileName;
                        }
                    }
                    // Every @@ case except a failed lookup skips the general search and is opened
                    // directly below.
                    multiplePaths = false;
                    if (reportError == true ){
                        multiplePaths = true;
                    }
                }
                // Search order for a relative name, each step only while nothing was found and
                // carrying the last error: CD directory, base URL, top base URL, the last node's
                // URL as file then directory, the last directory URL the same way, the default
                // path, SQLPATH, and under the jline console the name itself.
                if ( multiplePaths ) {
                    executePathCheckReturn = checkPath(false, false, false, (String)getScriptRunnerContext().getProperty("script.runner.cd_command") ,null, fullFileName, encodingString , null);
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, false, false,  null , baseUrl, fullFileName, encodingString, null);
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, false, false,  null , topBaseUrl, fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, false, false,  null , useIfNotDirectoryOrNotFile(getScriptRunnerContext().getLastNodeForDirNameURL()), fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(true, false, false,  null , useIfDirectoryOrNotFile(getScriptRunnerContext().getLastNodeForDirNameURL()), fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, false, false,  null , useIfNotDirectoryOrNotFile(getScriptRunnerContext().getLastDirNameURL()), fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(true, false, false,  null , useIfDirectoryOrNotFile(getScriptRunnerContext().getLastDirNameURL()), fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                        executePathCheckReturn = checkPath(false, true, false,  (String)getScriptRunnerContext().getProperty("DBConfig.DEFAULT_PATH") , null, fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null && getSqlpathProvider() != null){
                        executePathCheckReturn = checkPath(false, true, false,  getSqlpathProvider().getSQLPATHsetting() , null, fullFileName, encodingString, executePathCheckReturn.getLastException());
                    }
                    if ( getScriptRunnerContext().getProperty("script.runner.jline") != null ){
                        // jline
                        if ( executePathCheckReturn.getLiveReader() == null && executePathCheckReturn.getUrl() == null ){
                            executePathCheckReturn = checkPath(false, false, true, null ,null, fullFileName, encodingString, executePathCheckReturn.getLastException());
                        }  
                    }
                    
                }
                // the lowest location get the error report
                if ( executePathCheckReturn == null ){
                    // Absolute names, URLs and @@ names resolved above are opened directly; a
                    // failed search keeps its own result instead.
                    executePathCheckReturn = checkPath(false, false, true, null ,null, fullFileName, encodingString, null);
                }
                
            }
        }

        if ( executePathCheckReturn != null){
            executePathCheckReturn.setArguments(arguments);
            executePathCheckReturn.setPreAppendInputFile(fileString);
        }
        return executePathCheckReturn;
    }

    /**
     * URLs with a non-file scheme pass through; a file URL is kept only when it names a directory.
     * Paired with joinUrl's isDirectory flag, the name is then appended below that directory.
     */
    URL useIfDirectoryOrNotFile(URL url) {
        if (url == null) {
            return null;
        } else {
            if (url.getProtocol() == null || !url.getProtocol().toLowerCase().endsWith("file")) {
                return url;
            } else {
                try {
                    File f = new File(url.getFile());
                    if (f.isDirectory() == false) {
                        return null;
                    } else {
                        return url;
                    }
                } catch (NullPointerException npe) {
                    return null;
                }
            }
        }
    }
    /**
     * The opposite filter: a file URL is kept only when it is not a directory, so joinUrl puts the
     * name next to that file.
     */
    URL useIfNotDirectoryOrNotFile(URL url) {
        if (url == null) {
            return null;
        } else {
            if (url.getProtocol() == null || !url.getProtocol().toLowerCase().endsWith("file")) {
                return url;
            } else {
                try {
                    File f = new File(url.getFile());
                    if (f.isDirectory() == false) {
                        return url;
                    } else {
                        return null;
                    }
                } catch (NullPointerException npe) {
                    return null;
                }
            }
        }
    }

    /**
     * Runs a found script file or URL in a nested executor: arguments become the substitution
     * variables "1", "2" and so on, the nesting depth and application info are pushed, and
     * afterwards the top-level flag, depth and source reference are restored and the nested
     * script's connection adopted.
     */
    private void runExecuteFile()
    {
        // Saved for the finally block to restore.
        boolean previousTopLevel = getScriptRunnerContext().getTopLevel();
        // Current script nesting depth
        Integer iDepth = (!getScriptRunnerContext().getTopLevel() && getScriptRunnerContext().getProperty("script.runner.script_depth") != null) 
        ? (Integer)getScriptRunnerContext().getProperty("script.runner.script_depth") 
        : 1;
        // Saved so a base URL changed by the nested script can be put back.
        URL baseUrl = (URL)getScriptRunnerContext().getProperty("script.runner.base.url");
        String sourceRef = getScriptRunnerContext().getSourceRef();
        
        ExecutePathCheckReturn epcr = null;
        // A result holding neither a reader nor a URL means the file was not found.
        if (
                (epcr = checkMultiplePaths()) != null 
                && (epcr.getLiveReader() != null || epcr.getUrl() != null)) {
 
            try {
                // A local file arrives as an open reader; a URL is opened by the executor, with
                // the context encoding when one is set.
                if(epcr.getLiveReader() != null) {
                    _runner = new ScriptExecutor(epcr.getLiveReader(), conn);   
                }
                else {
                    if (getScriptRunnerContext().getEncoding() != null) {
                        _runner = new ScriptExecutor(epcr.getUrl(), conn, getScriptRunnerContext().getEncoding() );
                    }
                    else {
                        _runner = new ScriptExecutor(epcr.getUrl(), conn);
                        
                    }
                }
                // Arguments are split by ScriptUtils.executeArgs; an ArgumentQuoteException from
                // this block is reported below as QUOTEMISMATCH.
                String[] scriptArgs = ScriptUtils.executeArgs(epcr.getArguments());
                if (scriptArgs != null) {
                    // Globals "&n" where n starts at 1.
                    for (int i=0; i<scriptArgs.length; i++) {
                        // Arguments a and b set the variables "1" and "2".
                        getScriptRunnerContext().getMap().put(Integer.toString(i+1), scriptArgs[i]);
                    }
                }
                _runner.setOut(out);
                // Depth limit: a call made at depth 20 still runs and stores 21; a call made at
                // depth 21 reports MAX_NEST instead.
                if (iDepth < 21) {                      
                    getScriptRunnerContext().putProperty("script.runner.script_depth", iDepth+1);
                    // Inside the nested script the context is not top level, so nested calls read
                    // the stored depth instead of starting at 1.
                    getScriptRunnerContext().setTopLevel(false);

                    // Ensure executor has ScriptRunnerContext so it can chain to parent. 
                    _runner.setScriptRunnerContext(getScriptRunnerContext());
                    // Set up some directories for relative file references
                    String ref = null;
                    boolean isFile = false;

                    if (epcr.getUrl() == null) {
                       ref = epcr.getOutputFile();
                    }
                    else {
                       ref = epcr.getUrl().toString();  
                    }
                    // Decides how the script's own directory is derived: local file, URL readable
                    // with forward slashes, URL readable with backslashes, or none.
                    isFile = new File(ref).exists();

                    if (isFile) {
                        ref = new File(ref).getCanonicalPath();
                        // Cuts at whichever separator kind comes last, e.g. "/home/u/x.sql" gives
                        // lastSlash=7, lastBackslash=-1, so the directory is "/home/u".
                        int lastSlash = ref.lastIndexOf("/");int lastBackslash = ref.lastIndexOf("\\");
                        int lastSeparator =  (lastBackslash>lastSlash ? lastBackslash: lastSlash);
                        // The canonical path becomes the nested context's source reference before
                        // it is cut down to the directory.
                        _runner.getScriptRunnerContext().setSourceRef(ref);
                        ref = ref.substring(0, lastSeparator);
                        _runner.setDirectory(ref);
                    }
                    else if(startsWithHttpOrFtp(ref) && haveIBytes(ref) ) {
                        ref = ref.replace("\\", "/");  
                        _runner.getScriptRunnerContext().setSourceRef(ref);

                        int lastSlash = ref.lastIndexOf("/");int lastBackslash = ref.lastIndexOf("\\");
                        int lastSeparator =  (lastBackslash>lastSlash ? lastBackslash: lastSlash);
                        ref = ref.substring(0, lastSeparator);
                        _runner.setDirectory(ref);
                    } 
                    else if(startsWithHttpOrFtp(ref) && haveIBytesRaw(ref)) {
                        ref = ref.replace("/", "\\");
                        _runner.getScriptRunnerContext().setSourceRef(ref);
                        int lastSlash = ref.lastIndexOf("/");int lastBackslash = ref.lastIndexOf("\\");
                        int lastSeparator =  (lastBackslash>lastSlash ? lastBackslash: lastSlash);
                        ref = ref.substring(0, lastSeparator);
                        _runner.setDirectory(ref);
                    }
                    else {
                        // Anything else leaves the nested script without a directory, so its @@
                        // names fall back to the general search.
                        _runner.getScriptRunnerContext().setSourceRef("");
                        _runner.setDirectory("");

                    }

                    // The property holds a stack of running script names and must already hold a
                    // list. The new name is pushed and sent as application info with the stack
                    // size as depth.
                    ArrayList<String> arrayList = (ArrayList<String>)getScriptRunnerContext().getProperty("script.runner.appinfo.arraylist");
                    arrayList.add(epcr.getPreAppendInputFile());
                    
                    getScriptRunnerContext().putProperty("script.runner.appinfo.arraylist",arrayList);
                    
                    if( arrayList.size() !=0 ) {
                        SetAppinfo.setAppinfo(getScriptRunnerContext(),
                                              getScriptRunnerContext().getCurrentConnection(),
                                              arrayList.get(arrayList.size() - 1), arrayList.size()
                                             );
                    }

                    _runner.run();
                    // If baseUrl was set by last call, we want to  restore
                    if (baseUrl != null) {
                        getScriptRunnerContext().putProperty("script.runner.base.url", baseUrl);
                    }

                    // After the run the name is popped and the parent script's name sent again, or
                    // PRODUCT_NAME with depth 0 when the stack is empty.
                    arrayList = (ArrayList<String>)getScriptRunnerContext().getProperty("script.runner.appinfo.arraylist");
                    if (arrayList.size() != 0) {
                        arrayList.remove(arrayList.size()- 1);
                    }

                    getScriptRunnerContext().putProperty("script.runner.appinfo.arraylist",arrayList);
                    if (arrayList.size() != 0) {
                        SetAppinfo.setAppinfo(getScriptRunnerContext(),
                                              getScriptRunnerContext().getCurrentConnection(),
                                              arrayList.get(arrayList.size()- 1), arrayList.size()
                        );
                    }
                    else {
                        SetAppinfo.setAppinfo(getScriptRunnerContext(),
                                getScriptRunnerContext().getCurrentConnection(),
                                PRODUCT_NAME, 0
                        );

                    }


                    // Re-sync ScriptRunnerContext. Refs may have been replaced
                    setScriptRunnerContext(_runner.getScriptRunnerContext());
                    // The nested script may have connected elsewhere, so its current connection is
                    // adopted.
                    setConn(_runner.getScriptRunnerContext().getCurrentConnection());
                }
                else {
                	 report( ScriptRunnerContext.lineErr( 
                			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
     						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
     						new Integer (cmd.getStartLine()+1),
     						cmd.getSQLOrig(),
     						ScriptRunnerDbArb.getString("MAX_NEST"),
     						getScriptRunnerContext()) );	 
                }
            }
            catch(FileNotFoundException fnfe) {
           		 report( ScriptRunnerContext.lineErr( 
            			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
 						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
 						new Integer (cmd.getStartLine()+1),
 						cmd.getSQLOrig(),
 						ScriptRunnerDbArb.format("UNABLE_TO_OPEN_FILE",new Object[] {epcr.getPreAppendInputFile()}),
 						getScriptRunnerContext()) );	 
                // File errors call doWhenever(false), as the other non-SQL failures of this class
                // do.
                doWhenever(false);

            }
            catch(IOException ioe) {
           		 report( ScriptRunnerContext.lineErr( 
            			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
 						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
 						new Integer (cmd.getStartLine()+1),
 						cmd.getSQLOrig(),
 						ScriptRunnerDbArb.format("UNABLE_TO_OPEN_FILE",new Object[] {epcr.getPreAppendInputFile()}),
 						getScriptRunnerContext()) );	 
                doWhenever(false);
            }
            catch (ArgumentQuoteException aqe) {
           		 report( ScriptRunnerContext.lineErr( 
            			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
 						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
 						new Integer (cmd.getStartLine()+1),
 						cmd.getSQLOrig(),
 						ScriptRunnerDbArb.format("QUOTEMISMATCH",new Object[] {aqe.getMessage()}),
 						getScriptRunnerContext()) );	 
                doWhenever(false);
            }
            finally {

               
                // Restore ScriptRunnerContext
                getScriptRunnerContext().setTopLevel(previousTopLevel);
                // Depth, top-level flag and source reference are restored even when the run
                // failed.
                getScriptRunnerContext().putProperty("script.runner.script_depth", iDepth);
                getScriptRunnerContext().setSourceRef(sourceRef);

                // The reader handed over by checkPath is closed here.
                if (epcr!= null && epcr.getLiveReader() != null) {
                    try {
                        epcr.getLiveReader().close();
                    }
                    catch (IOException e) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(),
                                   e);
                    }
                }
                
            }

            
        }
        else {
            // The input file could not be opened

            if (epcr != null) {
                // The search error is only logged at FINE level; the user sees UNABLE_TO_OPEN_FILE
                // with the completed name.
                if (epcr.getLastException() != null) {
                    epcr.getLastException() .getMessage();
                    LOGGER.log(Level.FINE, epcr.getLastException().getStackTrace()[0].toString(),
                               epcr.getLastException());
                }
                
           		 report( ScriptRunnerContext.lineErr( 
            			ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"),
 						ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
 						new Integer (cmd.getStartLine()+1),
 						cmd.getSQLOrig(),
 						ScriptRunnerDbArb.format("UNABLE_TO_OPEN_FILE",new Object[] {epcr.getPreAppendInputFile()}),
 						getScriptRunnerContext()) );	 
                doWhenever(false);
            }
            // if missing argument for @@
            else {
                String cmdStr = cmd.getModifiedSQL().toLowerCase();
                // Without any result only a bare "@@" gets a message; other cases print nothing.
                if (cmdStr.equals("@@")) {
                    report(ScriptRunnerDbArb.getString("INVALID_FILE_NAME"));
                }
            }
        }
      
    
    }
    /**
     * Joins using whichever of "/" or "\" occurs last in the base. With bFile true the name goes
     * below the base: "file:/a/dir" and "c.sql" give "file:/a/dir/c.sql"; otherwise it replaces
     * the last segment: "file:/a/b.sql" gives "file:/a/c.sql". A base with neither separator, or
     * any exception, gives null.
     */
    private URL joinUrl(boolean bFile, URL baseUrl, String appendFile) {
        URL combinedUrl = null;
        try {  
            if (baseUrl != null && appendFile != null) {
                String sBase = baseUrl.toString();
                String sResult = null;
                int lastSlash = sBase.lastIndexOf("/");int lastBackslash = sBase.lastIndexOf("\\");

                if (bFile) {
                    if (lastBackslash >lastSlash) {
                        //windows 
                        sResult = sBase + "\\" + appendFile.replace("/", "\\");
                    }
                    else if (lastSlash > lastBackslash) {
                        sResult = sBase + "/" + appendFile.replace("\\", "/");
                    }
                }
                else {
                    if (lastBackslash >lastSlash) {
                        //windows 
                        sResult = sBase.substring(0,lastBackslash+1) + appendFile.replace("/", "\\");
                    }
                    else if (lastSlash > lastBackslash) {
                        sResult = sBase.substring(0,lastSlash+1) + appendFile.replace("\\", "/");
                    }
                  }
                if (sResult != null) {
                    combinedUrl = new URL(sResult);
                }
            }
      
        }
        catch(Exception e) {
            combinedUrl = null;
            
        }   
        return combinedUrl;
    }
    
    /**
     * True only when the URL opens and yields at least one byte; every exception counts as false.
     */
    private boolean haveIBytes(URL url) {

        if (url !=null) {
            InputStream is = null;
            boolean bOk = false;
            try {
                URLConnection connection = url.openConnection();
                is = connection.getInputStream();
                int iChar = is.read();
                if (iChar == -1) {
                    bOk = false;
                }
                else {
                    bOk = true;
                }
            }
            catch (MalformedURLException mue) {
                bOk = false;
            }
            catch (IOException ioe) {
                bOk = false;
            }
            catch(Exception e) {
                bOk = false;
            }
            finally {
                if (is != null) {
                  try {
                    is.close();
                  }
                  catch(Exception e) {
                  }
                }
            }
          
           return bOk;
        }
        return false;
    }

    /**
     * True when the text before the first colon ends in "file" and contains no slash: "file:/a"
     * qualifies.
     */
    private boolean containsFile(String sURL){
        boolean bOk = false;

        // The index must exceed 1, so drive paths such as "C:\a", whose colon sits at index 1, are
        // not taken as URLs.
        if (sURL.indexOf(":") > 1) {
            String first = sURL.substring(0,sURL.indexOf(":"));
            if (first.endsWith("file") && first.indexOf("/") == -1 && first.indexOf("\\") == -1) {
                bOk = true;
            }
           
        }
     return bOk;
    }
    // Checks the URL with backslashes turned into forward slashes
    private boolean haveIBytes(String sURL) {
        // Only URL-like text is tried; a plain path gives false at once.
        if(!startsWithHttpOrFtp(sURL)) {
            return false;
        }
        InputStream is = null;
        boolean bOk = false;
        try {
            
            URL url = null;
            String sFile = sURL.toLowerCase();
            // Any text before "file:" is dropped: "xfile:/a" becomes "file:/a".
            if (containsFile(sFile)) {
                sURL = sURL.substring(sFile.indexOf("file:"));
            }
            // All backslashes become forward slashes before the URL is built.
            url = new URL((sURL.replaceAll("\\\\", "/")));

            URLConnection connection = url.openConnection();
            is = connection.getInputStream();
            int iChar = is.read();
            if (iChar == -1) {
                bOk = false;
            }
            else {
                bOk = true;
            }
        }
        catch (MalformedURLException mue) {
            bOk = false;
        }
        catch (IOException ioe) {
            bOk = false;
        }
        catch(Exception e) {
            bOk = false;
        }
        finally {
            if (is != null) {
              try {
                is.close();
              }
              catch(Exception e) {
              }
            }
        }
      
       return bOk;
    }

    // Checks the URL with every "/" turned into "\"; only URLs containing a backslash are tried
    private boolean haveIBytesRaw(String sURL) {
        if(!startsWithHttpOrFtp(sURL)) {
            return false;
        }
        InputStream is = null;
        boolean bOk = false;
        try {
            
            URL url = null;
            String sFile = sURL.toLowerCase();
            if (containsFile(sFile)) {
                sURL = sURL.substring(sFile.indexOf("file:"));
            }
            // Without a backslash this form adds nothing new, so false.
            if (sURL.indexOf("\\") == -1) {
                return false;
            }
            sURL = sURL.replace("/", "\\");           
            url = new URL(sURL);

            URLConnection connection = url.openConnection();
            is = connection.getInputStream();
            int iChar = is.read();
            if (iChar == -1) {
                bOk = false;
            }
            else {
                bOk = true;
            }
        }
        catch (MalformedURLException mue) {
            bOk = false;
        }
        catch (IOException ioe) {
            bOk = false;
        }
        catch(Exception e) {
            bOk = false;
        }
        finally {
            if (is != null) {
              try {
                is.close();
              }
              catch(Exception e) {
              }
            }
        }
      
       return bOk;
    }

    /**
     * Opens a URL-like path for reading, or returns null for a plain path or when it cannot be
     * opened. checkPath closes the stream itself when no reader is built from it.
     */
    private InputStream getInputStream(String sURL) {
        if(!startsWithHttpOrFtp(sURL)) {
            return null;
        }
        URLConnection connection = null;
        try {
            URL url = null;
            String sFile = sURL.toLowerCase();
            if (containsFile(sFile)) {
                sURL = sURL.substring(sFile.indexOf("file:"));
            }
            boolean tryAgain = false;
            try {
                // First with forward slashes; a failure to build or connect falls back to
                // replacing each "//" with one backslash.
                url = new URL((sURL.replace("\\", "/")));
                connection = url.openConnection();
            }
            catch (MalformedURLException mue) {
                tryAgain = true;
            }
            catch (IOException ioe) {
                tryAgain = true;
            }

            if (tryAgain) {
                url = new URL((sURL.replace("//", "\\")));
                connection = url.openConnection();                
            }

            // Opening the stream can still fail here, which also gives null.
            return connection.getInputStream();
        }
        catch (MalformedURLException mue) {
            return null;
        }
        catch (IOException ioe) {
            return null;
        }
    }
    
    /**
     * Case-insensitive: true for "http" and "ftp" followed by "://" or ":\\", and for text with a
     * file scheme as containsFile defines it.
     */
    private boolean startsWithHttpOrFtp(String url) {
        if (url == null) {
            return false;
        }
        String sINurl = url.toLowerCase();
        if (sINurl.startsWith("http://") || (sINurl.startsWith("http:\\\\")) || containsFile(sINurl) || sINurl.startsWith("ftp:\\\\") || sINurl.startsWith("ftp://")) {return true;}
        return false;
    }
    /**
     * Prints the text after the first whitespace, trimmed; "prompt" alone prints an empty line.
     * run() already dropped one trailing semicolon, so "prompt hi;" prints hi.
     */
    private void runPrompt()
    {
        boolean space=false;  
        int i = 0;
        String s = cmd.getSql().trim();
        
        for(i = 0;i<s.length();i++) {
           char k = s.charAt(i) ;
           if(Character.isWhitespace(k)){
              space = true;
              break;
              }
        }
        if (space==true) {
            // Text after the PROMPT keyword
            report(s.substring(i).trim());
        }
        else {
            report("");
        }
       
    }
   


    /**
     * With no names every bind variable is printed; with names each one in turn. Values longer
     * than 4000 characters are written in 4000-character slices with a flush after each.
     */
    private void runPrint() {
        // A blank line always comes first.
        report("");

        int maxVarLength = 4000;
        // Every colon is removed, so "print :a :b" and "print a b" are the same.
        cmd.setSql(cmd.getSql().replaceAll(":",""));
        String[] spl = nextWordAndRest(cmd.getSql());
        if (spl[1].trim().equals("")) {
            Map varMap = getScriptRunnerContext().getVarMap();
            // With no variables the SQLPLUS.26 text is printed.
            if (varMap.size() == 0) {
                report(Messages.getString("SQLPLUS.26"));
            } else {
                Set theset = varMap.keySet();
                synchronized (varMap) { //FIXME probably not good practice to see the map as a synchronized obj
                    for (Iterator it = theset.iterator(); it.hasNext(); ) {
                        String varname = (String)it.next();
						Bind b = (Bind)varMap.get(varname);
                        if (b != null) {
                            String v = b.getValue();
                            // LONG and CLOB values are cut to the LONG setting, an Integer
                            // property that must be set.
                            if ((b.getType() != null && (b.getType().equals("LONG") || b.getType().equals("CLOB"))) &&
                                v != null && v.length() > ((Integer)getScriptRunnerContext().getProperty("script.runner.setlong")).intValue()) {
                                v = v.substring(0, ((Integer)getScriptRunnerContext().getProperty("script.runner.setlong")).intValue());
                            }
                            // right-align short numeric names and values in a width of 10
                            if (b.getType() != null && (b.getType().toUpperCase().startsWith("NUMBER") || b.getType().toUpperCase().startsWith("BINARY_FLOAT") || b.getType().toUpperCase().startsWith("BINARY_DOUBLE")) && 
                                v != null && v.length() < 11 && varname != null && varname.length() < 11) {
                                // Name "N" and value "42" become "         N" and "        42",
                                // right-aligned in 10 columns.
                                varname =           "            "    .substring(0, 10 - varname.length()) + varname;
                                v       =           "             "   .substring(0, 10 - v.length()) + v;
                            }
                            if (v == null) {
                                // A null value prints the name and a fixed dash line.
                                report(varname);
                                report("------\n");
                            } else {
                                report(varname);
                                StringBuffer buffy = new StringBuffer();
                                for (int i=0; i<v.length(); i++) {
                                    buffy.append("-");
                                    // The underline has one dash per value character and is
                                    // flushed whenever i is a multiple of 4000, which includes the
                                    // first dash at index 0.
                                    if ((i % maxVarLength)==0) {
                                        getScriptRunnerContext().write(buffy.toString());
                                        buffy = new StringBuffer();
                                        try {
                                            getScriptRunnerContext().getOutputStream().flush();
                                        } catch (IOException e) {
                                            LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                                        }
                                    }
                                }
                                report(buffy.toString());
                                int len = v.length();
                                int x = 0;
                                int y = maxVarLength;
                                String ret = "";
                                // Slices of 4000: a 9000-character value writes 0-4000 and
                                // 4000-8000 here, and the last 1000 below with a line end.
                                while (y < len - 2) {
                                    ret = v.substring(x, y);
                                    getScriptRunnerContext().write(ret);
                                    x = y;
                                    try {
                                        getScriptRunnerContext().getOutputStream().flush();
                                    } catch (IOException e) {
                                        LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                                    }
                                    y += maxVarLength;
                                }
                                ret = v.substring(x) + "\n";
                                report(ret);
                            }
                        } else {
                            // A name mapped to null is reported as undeclared.
                            report(ScriptRunnerDbArb.format("UNDECLARED_VARIABLE", new Object[]{varname}));
                        }
                    }
                }
            }
        } else {
            Map map = getScriptRunnerContext().getVarMap();
            // Names are split on runs of whitespace and upper-cased to match the keys
            // VARIABLE stores.
            String     vars[] = spl[1].split("\\s+");
            // Each name is looked up uppercased; unknown names report UNDECLARED_VARIABLE and the
            // remaining names still print.
            for (int i=0; i<vars.length; i++) {
                String varname  = vars[i].trim().toUpperCase();
                String v        = null;
                Bind   b        = (Bind)map.get(varname.toUpperCase());
                if (b != null) {
                    v = b.getValue();
                    if ((b.getType() != null && (b.getType().equals("LONG") || b.getType().equals("CLOB"))) &&
                        v != null && v.length() > ((Integer)getScriptRunnerContext().getProperty("script.runner.setlong")).intValue()) {
                        v = v.substring(0, ((Integer)getScriptRunnerContext().getProperty("script.runner.setlong")).intValue());
                    }
                    // Only NUMBER is right-aligned here; the binary float types get their own
                    // format below.
                    if (b.getType() != null && b.getType().toUpperCase().startsWith("NUMBER") && 
                        v != null && v.length() < 11 && varname != null && varname.length() < 11) {
                        varname =           "            "    .substring(0, 10 - varname.length()) + varname;
                        v       =           "             "   .substring(0, 10 - v.length()) + v;
                    }
                    // binary floating point values are shown in exponent notation
                    if (b.getType() != null && (b.getType().toUpperCase().startsWith("BINARY_FLOAT") || b.getType().toUpperCase().startsWith("BINARY_DOUBLE")) && 
                        v != null && v.length() < 11 && varname != null && varname.length() < 11) {
                        // pad is the field width; expAt and stardAsHex shape the exponent pattern
                        // below.
                        int    pad = 10;
                        varname =           "            "    .substring(0, 10 - varname.length()) + varname;
                        int expAt = 8;
                        int stardAsHex = 35;
                        // Zero is padded like a number; any other value is reformatted in exponent
                        // notation.
                        if (v.trim().equals("0")) {
                            v       =           "             "   .substring(0, 10 - v.length()) + v;
                        } else {
                            DecimalFormat df = new DecimalFormat();
                            if (pad < expAt) {
                                char[] ca = new char[pad+1];
                                Arrays.fill(ca, (char)stardAsHex);
                                v = new String(ca);
                            } else {
                                String pattern = "0.{0}E000";
                                int sh = pad - expAt;
                                String hashes = "";
                                if (sh > 0) {
                                    char[] ca = new char[sh];
                                    Arrays.fill(ca, (char)stardAsHex);
                                    hashes = new String(ca);
                                } else {
                                    hashes = "#";
                                }
                                DecimalFormat exp = new DecimalFormat(MessageFormat.format(pattern, new String[]{hashes}));
                                v = exp.format(Double.valueOf(v));
                                String[] vparts = v.split("E");
                                v = vparts[0] + "E" + (vparts[1].startsWith("-")?"":"+") + vparts[1];
                                if (v.length() <= 10) {
                                    v = "             ".substring(0, 10 - v.length()) + v;
                                }
                            }
                        }
                    }
                    if (v == null) {
                        report(varname);
                        String nullVal = (String)getScriptRunnerContext().getProperty("script.runner.setnull");
                        if (nullVal != null && !nullVal.equals("")) {
                            StringBuffer buffy = new StringBuffer();
                            for (int j=0; j<nullVal.length(); j++) {
                                buffy.append("-");
                            }
                            report(buffy.toString());
                            report(nullVal + "\n");
                        } else {
                        	if(b.getType()!= null && b.getType().startsWith("BFILE")) {
                        		String bfil = "bfilename(NULL)";
                        		StringBuffer buffy = new StringBuffer();
                                for (int j=0; j<bfil.length(); j++) {
                                    buffy.append("-");
                                }
                                report(buffy.toString());
                                report(bfil + "\n");
                        	} else {
                        		report("------\n");
                        	}
                        }
                    } else {
                        report(varname);
                        StringBuffer buffy = new StringBuffer();
                        for (int j=0; j<varname.length(); j++) {
                            buffy.append("-");
                            if ((j % maxVarLength)==0) {
                                getScriptRunnerContext().write(buffy.toString());
                                buffy = new StringBuffer();
                                try {
                                    getScriptRunnerContext().getOutputStream().flush();
                                } catch (IOException e) {
                                    LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                                }
                            }
                        }
                        report(buffy.toString());
                        int len = v.length();
                        int x = 0;
                        int y = maxVarLength;
			String lines[] = null;
                        int count = 0;
			if (v != null) {
					lines = v.split("\r\n|\r|\n");
                        }
                        while (y < len - 2) {
                            getScriptRunnerContext().write(v.substring(x, y));
                            try {
                                getScriptRunnerContext().getOutputStream().flush();
                            } catch (IOException e) {
                                LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                            }
                            x = y;
                            y += maxVarLength;
                        }
                        report(v.substring(x));
			if (lines != null) count = lines.length;
                        if (count >= 8
				&&  getScriptRunnerContext().getFeedback() != -2) {
                            report(MessageFormat.format(Messages.getString("SQLPLUS.28"), new Object[]{Integer.valueOf(count - 2)}));
                        }
                    }
                } else {
                    report(ScriptRunnerDbArb.format("UNDECLARED_VARIABLE", new Object[]{varname}));
                }
            }
        }
    }
    
    
    private int indexOfFirstWhitespace(String text) {
        for(int i=0; i<text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
    
    private void runVariable() {
        String spl[] = nextWordAndRest(this.cmd.getSql());
        
        if (spl[1].trim().equals("")) {
            Map varMap = getScriptRunnerContext().getVarMap();
            
            Set theset = varMap.keySet();
            synchronized (varMap) {
                Iterator it = theset.iterator();
                if (it.hasNext()) {
                    while (it.hasNext()) {
                        String varname = (String) it.next();
                        Bind  b = (Bind) varMap.get(varname);
                        String type = b.getType();
                        String bracket = b.getBracket();
                        if (bracket != null) {
                            type = bracket;
                        }
                        report("VARIABLE " + varname + " " + " DATATYPE "
                               + type + "\n");
                    }
                } else {
                    report(Messages.getString("SQLPLUS.4"));
                }
            }
        } else if (indexOfFirstWhitespace(spl[1]) == -1 ) {
            Map        varMap = getScriptRunnerContext().getVarMap();
            Set        set = varMap.keySet();
            boolean    found = false;
            for (Iterator it = set.iterator(); it.hasNext();) {
                String varname = (String) it.next();
                if (spl[1].toLowerCase().equals(varname.toLowerCase())) {
                    Bind b = (Bind) varMap.get(varname);
                    String type = b.getType();
                    String bracket = b.getBracket();
                    if (bracket != null) {
                        type = bracket;
                    }
                    report("VARIABLE " + varname + " " + " DATATYPE "
                           + type + "\n");
                    found = true;
                }
            }
            if (!found) {
                report(ScriptRunnerDbArb.format("UNDECLARED_VARIABLE",new Object[]{spl[1]}));
            }
        } else {
            String varname = spl[1].substring(0, indexOfFirstWhitespace(spl[1])).trim();
            String vartype = "";
            String datatype = spl[1].substring(indexOfFirstWhitespace(spl[1])+1).trim();
            String datatypeWithLength = validVariableDatatype(datatype, true);
            String datatypeWithoutLength = validVariableDatatype(datatype, false);
            
            if (!Character.isLetter(varname.charAt(0))) {
                report(ScriptRunnerDbArb.format("ILLEGAL_VARIABLE", new Object[]{varname}));
            } else {
                if (datatypeWithLength == null || datatypeWithoutLength == null || datatypeWithLength.replace(datatypeWithoutLength, "").trim().equals("(0)")) {
                    report(ScriptRunnerDbArb.format("ILLEGAL_USAGE", new Object[]{varname}));
                } else {
                    Bind b = new Bind(varname.toUpperCase(), datatypeWithoutLength.toUpperCase(), datatypeWithLength.toUpperCase(), varname, null, varname);
                    getScriptRunnerContext().getVarMap().put(varname.toUpperCase(), b);
                }
            }
        }
    }
    // runs a matching alias, binding the given arguments to its undeclared bind variables
    private boolean runAliases() throws ArgumentQuoteException{
        String[] tokens = cmd.getSql().split("\\s+");
        String result = "";
        String args = "";
        if(tokens.length > 0){
            String aliasV ="";
            if(tokens.length>1 && Aliases.getInstance().contains(tokens[0]+tokens[1])){
                String alias = tokens[0]+tokens[1];
                if(tokens.length>2){
                    args = cmd.getSql().trim().replaceAll("^\\s*"+tokens[0]+"\\s+"+tokens[1]+"\\s+", "");
                }
                System.out.println("Command="+tokens[0]+" "+tokens[1]);
                aliasV = Aliases.getInstance().get(alias).getQuery();
            }else if(Aliases.getInstance().contains(tokens[0])){
                String alias = tokens[0];
                if(tokens.length>1){
                    args = cmd.getSql().trim().replaceAll("^\\s*"+tokens[0]+"\\s+", "");
                }
                System.out.println("Command="+tokens[0]);
                aliasV = Aliases.getInstance().get(alias).getQuery();
            }
            if(aliasV!=null && !aliasV.equals("")){
                List binds = new ArrayList();
                String message = "";
                Integer depth;
                String oldSourceRef = getScriptRunnerContext().getSourceRef();
                boolean oldTopLevel = getScriptRunnerContext().getTopLevel();
                if(!getScriptRunnerContext().getTopLevel() && getScriptRunnerContext().getProperty("script.runner.script_depth")!=null)
                    depth = (Integer)getScriptRunnerContext().getProperty("script.runner.script_depth");
                else
                    depth = 1;
                try{
                    ScriptParser parser = new ScriptParser(aliasV);
                    String argsArray[] = ScriptUtils.executeArgs(args);
                    if(argsArray==null){
                        argsArray = new String[0];
                    }
                    int i = 0;
                    ISQLCommand sqlcmd = null;
                    while((sqlcmd = parser.next())!=null){
                        try{
                            List aliasVBinds = Parser.getInstance().getBinds(sqlcmd.getSql(),false);
                            List names = new ArrayList();
                            for(Iterator it = aliasVBinds.iterator(); it.hasNext();){
                                Bind bd = (Bind) it.next();
                                if(!(getScriptRunnerContext().getVarMap().containsKey(bd.getName().toUpperCase()))){
                                    if(i<argsArray.length){
                                        Bind b = new Bind(bd.getName().toUpperCase(), "VARCHAR2", "VARCHAR2(1000)",bd.getName().toUpperCase(),argsArray[i],bd.getName().toUpperCase());
                                        i++;
                                        getScriptRunnerContext().getVarMap().put(bd.getName().toUpperCase(),b);
                                        binds.add(bd.getName().toUpperCase());
                                    }else{
                                        message = ScriptRunnerDbArb.getString("ALIASWITHBINDS_NOTENOUGH");
                                        break;
                                    }
                                }
                            }
                        }catch(Throwable th){
                            Logger.getLogger(this.getClass().getName()).log(Level.INFO, th.getMessage());
                        }
                    }
                    if(i!=argsArray.length)
                        report(ScriptRunnerDbArb.getString("ALIASWITHBINDS_TOOMANY"));
                    if(depth>20){
                        message = ScriptRunnerDbArb.getString("MAX_NEST");
                    }
                    if(message.equals("")){
                        getScriptRunnerContext().putProperty("script.runner.script_depth", depth+1);
                        getScriptRunnerContext().setTopLevel(false);
                        _runner = new ScriptExecutor(aliasV, this.conn);
                        _runner.setOut(out);
                        getScriptRunnerContext().setSourceRef("/ALIAS/"+tokens[0]);
                        _runner.setScriptRunnerContext(getScriptRunnerContext());
                        _runner.setDirectory(getDirectory());
                        _runner.run();
                        setScriptRunnerContext(_runner.getScriptRunnerContext());
                        setConn(_runner.getScriptRunnerContext().getCurrentConnection());
                    }else{
                        report(message);
                        message = "";
                    } 
                }catch(IOException ioe){
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, ioe.getLocalizedMessage());
                }finally{
                    Iterator it = binds.iterator();
                    while (it.hasNext()) {
                        String bd = (String) it.next();
                        getScriptRunnerContext().getVarMap().remove(bd);
                    }
                    getScriptRunnerContext().setTopLevel(oldTopLevel);
                    getScriptRunnerContext().putProperty("script.runner.script_depth", depth);
                    getScriptRunnerContext().setSourceRef(oldSourceRef);
                }
                if(message!=null && !message.equals("")){
                    report(message);
                }
                return true;
            }
        }
        return false;
    }
	//"exec" and "execute"
	private void runExecute(){
		String sql = cmd.getSql().trim();
		int i = 0;
		boolean hasBody = false;
		for(i = 0; i<sql.length();i++){
			if(Character.isWhitespace(sql.charAt(i))){
				hasBody = true;
				break;
			}
		}
		Object exec = null;
		if(hasBody){
			//we have an exec statement, wrap it in an anonymous block
			if (sql.endsWith(";")) {
				//exec plsql_block;
				cmd.setSql("BEGIN" + sql.substring(i) + " END;");
			} else {
				//exec plsql_block
				cmd.setSql("BEGIN" + sql.substring(i) + ";"+" END;");
			}
			PLSQL plsql = new PLSQL(cmd, out);
			plsql.setScriptRunnerContext(this.getScriptRunnerContext());
			plsql.setConn(this.conn);
			plsql.run();
			exec = null;
		} else {
			String cmdname = ScriptRunnerDbArb.getString("LINE_COMMAND_ERR");
			String singleline = ScriptRunnerDbArb.format("MALFORMED_EXECUTE_CONTENT", new Object[] { cmd.getSql() });
			report(ScriptRunnerContext.lineErr( cmdname,   cmdname,   new Integer(cmd.getStartLine()+1), cmd.getSQLOrig(),  singleline, getScriptRunnerContext()));
		}
	}
		
    protected String validVariableDatatype(String datatype, boolean includeLength) {
        Matcher m = null;
        StringBuilder s = new StringBuilder();
        s.append("NUMBER");
        s.append("|CHAR([\\s]*\\([\\s]*\\d+[\\s]*(CHAR|BYTE)?[\\s]*\\))*");
        s.append("|NCHAR([\\s]*\\([\\s]*\\d+[\\s]*\\))*");
        s.append("|VARCHAR2([\\s]*\\([\\s]*\\d+[\\s]*(CHAR|BYTE)?[\\s]*\\))*");
        s.append("|NVARCHAR2([\\s]*\\([\\s]*\\d+[\\s]*\\))*");
        s.append("|CLOB");
        s.append("|NCLOB");
        s.append("|BLOB");
        s.append("|BFILE");
        s.append("|REFCURSOR");		
        s.append("|BINARY_FLOAT");
        s.append("|BINARY_DOUBLE");
        Pattern p = Pattern.compile(s.toString());
        m = p.matcher(datatype.toUpperCase());

        if (m.matches()) {
            String matched = m.group();
            if (includeLength && matched.indexOf(")") > 0)
               return matched.substring(0, matched.indexOf(")")+1).trim().toUpperCase();
            else
               return matched.substring(0, ((matched.indexOf("(") > 0)?matched.indexOf("("):matched.length())).trim().toUpperCase();
        } else {
           return null;        
        }
    }	




	private Connection getConnection(ArrayList<String> errorList, String user, String password, String host, String asClause) {
		Connection returnConn = null;
		String   matchingNetname = null;
		
		Properties props = new java.util.Properties();

        {
    		// Identify this client in v$session
    		props.setProperty("v$session.program", "SQL Command Line");
        }

		if (user != null && user.length() > 0) {
            // Set the user property to include the role 
            String attUser = user;
            // Add role if present
			if (asClause != null && asClause.length() > 1){
		    	String asPieces[] = nextWordAndRest(asClause);
				if (  asPieces[0].trim().equalsIgnoreCase("as") && !asPieces[1].trim().equalsIgnoreCase("sysdba")){
					attUser = attUser + " as " + asPieces[1].trim().toLowerCase();
				}
			}
			props.setProperty("user", attUser);
		}
		if (password != null && password.length() > 0) { 
            // Set the password property
			props.setProperty("password", password);
		}
		
		// Build a host string that carries the credentials for ConnectionDetails
		String origHost = host;
		if (user != null){
			String passwordString;
			if (password != null){
				passwordString = "PASSWORD=" + password + "]"+ origHost;	
			} else {
				passwordString = "PASSWORD=]"+ origHost;
			}
			origHost = "[USERNAME=" + user +"," + passwordString;
		}
		oracle.dbtools.db.ConnectionDetails con = null;
		try {
			con = new oracle.dbtools.db.ConnectionDetails(origHost);
		} catch(Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,  e.getMessage());
		}
		if (con == null || con.getDriver() == null) { // Without usable connection details fall back to the internal connect logic.
			
			// Handle SYSDBA connection request //
			if (asClause != null && asClause.length() > 1){
		    	String asPieces[] = nextWordAndRest(asClause);
				if (  asPieces[0].trim().equalsIgnoreCase("as") && asPieces[1].trim().equalsIgnoreCase("sysdba")){
					props.setProperty("internal_logon", "SYSDBA");
				}
			}

			Boolean oci = (Boolean)getScriptRunnerContext().getProperty("DBConfig.USE_THICK_DRIVER");
			
			// HANDLE No host string
			if ((host == null || host.equals(""))&&(getScriptRunnerContext().getProperty("script.runner.jline") != null)){
				// Now check for default TWO_TASK
				String TWO_TASK = "TWO_TASK";
				if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
				 	TWO_TASK = "LOCAL";
				}
				String twoT = System.getenv(TWO_TASK);
				if (twoT != null && twoT.equals("")==false) {
					host = twoT;
				}
			}

			if (host != null && host.equals("") == false) {
				int alias = -1;
				returnConn = null;

				// first test for ldapcon property with # then if not check LDAPCON environment
				String ldapcon = null;
				if (getScriptRunnerContext().getProperty("script.runner.ldapcon") != null && ((String)getScriptRunnerContext().getProperty("script.runner.ldapcon")).contains("#ENTRY#")) {
					ldapcon = ((String)getScriptRunnerContext().getProperty("script.runner.ldapcon")).replace("#ENTRY#",host);
				}
				if (ldapcon == null && System.getenv("LDAPCON") != null && System.getenv("LDAPCON").contains("#ENTRY#")) {
					ldapcon = System.getenv("LDAPCON").replace("#ENTRY#",host);
				}
				if (ldapcon != null) {
					try {
						returnConn= logConnectionURL(errorList,  user, ldapcon, props, true);
					} catch (Throwable e1) {
					}
				}

				ArrayList<TCPTNSEntry> tnsAliases = null;
				if (returnConn==null) {
					tnsAliases = TNSHelper.getTNSEntries();
					if(tnsAliases!=null) {
						for(int i=0;i<tnsAliases.size();i++) {
							if(tnsAliases.get(i).getName().toUpperCase().equals(host.toUpperCase())) {
								alias = i;
								break;
							}
						}
					}
				}
				
				// now test for host string aspects.
				if (alias==-1 && host.indexOf("/")==-1 && host.indexOf("\\")==-1 && host.indexOf(":") == -1) {
					// Now we test and see if the names should match (even if top level domain differ)
					String pureHost = host;
					int index = pureHost.indexOf(".");
					if (index!=-1){pureHost = pureHost.substring(0,index);}
					if(tnsAliases!=null) {
						for(int i=0;i<tnsAliases.size();i++) {
							String tempName = tnsAliases.get(i).getName();
							index = tempName.indexOf(".");
							if (index!=-1){tempName = tempName.substring(0,index);}
							if(tempName.toUpperCase().equals(pureHost.toUpperCase())) {
								alias = i;
								break;
							}
						}
					}
					// Net entries are consulted only when LDAP gave no connection, only on the
					// command line, and only when setnet is unset or not OFF.
					if (alias == -1 && returnConn == null && getScriptRunnerContext().isCommandLine() && (getScriptRunnerContext().getProperty("script.runner.setnet") == null || (((String)getScriptRunnerContext().getProperty("script.runner.setnet"))) != null && !((String)getScriptRunnerContext().getProperty("script.runner.setnet")).equals("OFF"))) {
						// Check for alias
				    	String host_url =  NetEntries.getInstance().get(host);
						if (host_url != null) {
                            try {
								// OCI only when the thick driver is requested, otherwise thin
								if (oci == null || !oci) {
									throw new Exception();
								}
								returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@"+host_url, props, true);
							} catch (Throwable e1) {
								try {
									returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+host_url, props, true);
								} catch (Throwable e2) {
									returnConn = null;
									getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", e2.getMessage());
								}
							}
                        }
					}	
				}
				if (oci==null) {
					oci = false; // default to the thin driver
				}
				if (alias==-1 && returnConn==null)  {
					// Now test for defaults.
					try {
						if (!oci) {
							throw new Exception();
						}
						returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@"+host, props, true);
						matchingNetname =  host;
					} catch (Throwable e1) {
						try {
							returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+host, props, true);
							matchingNetname =  host;
						} catch (Throwable e2) {
							// keep the error, e.g. ORA-1017 on a wrong password
							returnConn = null;
							getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", e2.getMessage());
						}
					}
					// and try host:port/service forms built from the host string
					if (returnConn==null && host.indexOf("(")==-1) {
						if((!host.matches("^[^:]+\\:[0-9]+\\/.*")) && (host.indexOf("/")!=-1) && (host.substring(host.indexOf("/") + 1).indexOf("/") == -1)) {
							String newhost = host.replaceAll("/",":"+ "1521" + "/");
							try {
								if (!oci) {
									throw new Exception();
								}
								returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@"+newhost, props, true);
								matchingNetname =  newhost;
							} catch (Throwable e1) {
								try {
									returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+newhost, props, true);
									matchingNetname =  newhost;
								} catch (Throwable e2) {
									returnConn = null;
								}
							}
						}

						if (returnConn == null){ 

							if (host.indexOf(":") == -1 || ((host.endsWith(":") == false) && host.substring(host.indexOf(":") + 1).indexOf(":") != -1 && host.indexOf("/") == -1)){
						        String fullHostName = null;
						        try {
						            InetAddress thisIp =InetAddress.getByName(host); 
						            InetAddress address = InetAddress.getByAddress(thisIp.getAddress());
						            fullHostName = address.getCanonicalHostName();									
								} catch (UnknownHostException e1) {
									// no canonical name available
									fullHostName = null;
								}

						                 for (String aStringToTest : new String[]{host,fullHostName}) {
										    if (aStringToTest == null) {
										    	continue;
										    } else if (returnConn != null) {
										    	break;
										    }
										    // the part before the first dot is used as service name
										    String pureHost;
											if (aStringToTest.indexOf(".")==-1) {
												pureHost = aStringToTest;	
											} else {
												pureHost = aStringToTest.substring(0,aStringToTest.indexOf("."));
											}
											// only names that are not numbers are tried
											boolean isNumber = true;
				                            try {
				                            	Integer.parseInt(pureHost);
				                            }
				                            catch (NumberFormatException e1) {
				                            	isNumber = false;
				                            }
											try {
												if (isNumber == false) {
														returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+aStringToTest+":1521/" +pureHost, props, false);
														matchingNetname =  aStringToTest+":1521/" +pureHost;
												}
											} catch (Throwable e1) {
												returnConn = null;
											}
											// and try the full name as service name
											if (returnConn == null && aStringToTest.indexOf(".") != -1) {
												pureHost =  aStringToTest;
												try {
													if (isNumber == false) {
														returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+aStringToTest+":1521/" +pureHost, props, false);
														matchingNetname = aStringToTest + ":1521/" +pureHost;
													}
												} catch (Throwable e1) {
													returnConn = null;
												}
											}
						                 }
									}
								}
							}
				} else if (returnConn==null){
					// Now try the matching TNS entry
					try {
						if (!oci) {
							throw new Exception();
						}
						returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@"+tnsAliases.get(alias).getSpecUrl(), props, true);
					} catch (Throwable e1) {
						try {
							returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+tnsAliases.get(alias).getSpecUrl(), props, true);
						} catch (java.sql.SQLException e2) {
							if (oci){
								Logger.getLogger(getClass().getName()).log(Level.WARNING,  ScriptRunnerDbArb.getString("OCI_FAILED_TRYING_THIN"));
							} 
							getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", e2.getMessage());
							returnConn = null;
						} catch (Throwable e2) {
							returnConn = null;
						}
					}
				}
			}  else {
					// take the connection and just get it.
					try {
						java.sql.Connection conn = getScriptRunnerContext().getBaseConnection();

						// Prefer the current connection over the base connection
						if (getScriptRunnerContext().getCurrentConnection()!=null) {
							conn = getScriptRunnerContext().getCurrentConnection();
							if ((getScriptRunnerContext() != null && getScriptRunnerContext().getProperty("script.runner.sqlplus.nolog") != null && Boolean.valueOf(getScriptRunnerContext().getProperty("script.runner.sqlplus.nolog").equals(Boolean.TRUE)))) {
								conn = null;
							}							
						}
						
						if (conn != null) {						
							String url ="";
							if (DBUtil.getConnectionResolver().lock(conn)) {
				        		try {
			        	    		url = conn.getMetaData().getURL();
				        		} finally { 
				        			DBUtil.getConnectionResolver().unlock(conn);
				        		}
							}
		                    returnConn = logConnectionURL(errorList, user, url, props, true);
						} else {
							returnConn = null;
					        try {
					        	if (oci) {
					        		returnConn = logConnectionURL(errorList, user, "jdbc:oracle:oci8:@", props, oci.booleanValue(), true);
					        	}
					        } catch (Throwable e1) {
					        }
					        if ( returnConn == null) {
					        	try {
					        		String sid = System.getenv("ORACLE_SID");
					        		if (sid!=null && !sid.equals("")) {
					        			returnConn= logConnectionURL(errorList, user, "jdbc:oracle:thin:@"+ "127.0.0.1:1521:" + System.getenv("ORACLE_SID"), props, true);
					        		}
					        	} catch (Throwable e1) {
					        	}
					        }
					        if (returnConn == null) {
					        	try {
					        		returnConn = logConnectionURL(errorList, user, "jdbc:oracle:thin:@localhost:1521/orcl", props, false);
					        	} catch (Throwable e1) {
					        	}
					        }
						}
					} catch (java.sql.SQLException e) {
						getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", e.getMessage());
						try { 
				    		if (returnConn != null && !returnConn.isClosed()) {
				    			returnConn.close();
				    		}
				    	} catch (java.sql.SQLException e1){
				    		
				    	}						
	 					returnConn = null;
					} catch (Throwable e) {
						returnConn = null;
					}
			}
		}   else {
			returnConn =  con.getConn();
		}
		
		setupNLS(returnConn);
		
		// remember the working connect string as a net alias
		if (returnConn!=null) {
			if(matchingNetname != null && getScriptRunnerContext().isCommandLine() && (getScriptRunnerContext().getProperty("script.runner.setnet") == null || (((String)getScriptRunnerContext().getProperty("script.runner.setnet")) != null && !((String)getScriptRunnerContext().getProperty("script.runner.setnet")).equals("READONLY"))))  {
				NetCommand.add(getScriptRunnerContext(), (String)getScriptRunnerContext().getProperty("script.runner.setnetoverwrite"), matchingNetname, matchingNetname , false);
			}
			getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", null);
		}

		return returnConn;
	}

	private Connection connect(String url, Properties props) throws SQLException {
		ScriptRunnerContext src = getScriptRunnerContext();
		if (src != null) {
			src.putProperty("cli.conn.url", url); // for interrupt
			src.putProperty("cli.conn.props", props); // for interrupt
		}
		return DriverManager.getConnection(url, props);
	}
	
	private Connection logConnectionURL(ArrayList<String> errorList, String userName,  String url, Properties props, boolean statusOfSilent ) throws Throwable {
		return logConnectionURL(errorList, userName,  url,  props, statusOfSilent , true);
	}

	private Connection logConnectionURL(ArrayList<String> errorList, String userName,  String url, Properties props, boolean statusOfSilent , boolean logItInUI) throws Throwable {
        Connection conn           = null;
        String dbExceptionMessage  = "";
        boolean as_sysdba = false;
        
        if (logItInUI) {
        	Logger.getLogger(getClass().getName()).log(Level.INFO,  ScriptRunnerDbArb.format("CONNECTING", url));
        }
        ScriptRunnerDbArb.getString("NO_ERROR");
		try {
            conn = connect(url, props);
            getScriptRunnerContext().putProperty("script.runner.PRELIM_AUTH", false);
        } catch (Throwable e) {
        	    dbExceptionMessage = e.getLocalizedMessage();
        	    if (dbExceptionMessage == null){
        	    	dbExceptionMessage = e.getMessage();
        	    }
                if (dbExceptionMessage != null){
                	dbExceptionMessage=dbExceptionMessage.trim();
                } else {
                	dbExceptionMessage = "";
                }

        		String inUser = props.getProperty("user");
        		if (inUser == null) {
        			inUser = "";
        		}

        		try {

        			/* A SYSDBA connect (internal_logon) to an instance that is not started fails, e.g.

					  SQL> connect / as sysdba
					  ERROR:
					  ORA-01034: ORACLE not available
					  ORA-27101: shared memory realm does not exist
					  SVR4 Error: 2: No such file or directory

					  so retry with prelim_auth and keep that connection instead of throwing the error.
        			 */
        				
			        	String internalLogon = props.getProperty("internal_logon");
        			if (statusOfSilent && getScriptRunnerContext().isCommandLine()){
        				if (e instanceof java.sql.SQLException){
        					if(((java.sql.SQLException) e).getErrorCode() == 1034) {
					        	if (cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_CONNECT)){
						        	if (internalLogon!=null && internalLogon.equalsIgnoreCase("SYSDBA")) {
						        		// Try again with prelim_auth
						        		java.util.Properties prelimSystemProps = new java.util.Properties();        		
						        		String user = props.getProperty("user");
						        		if (user != null) {
						        			prelimSystemProps.setProperty("user", user);
						        		}
						        		String password = props.getProperty("password");
						        		if (password != null) {
						        			prelimSystemProps.setProperty("password", password);
						        		}
						        		prelimSystemProps.setProperty("prelim_auth", "true");
						        		prelimSystemProps.setProperty("internal_logon", "SYSDBA");
										ScriptRunnerContext src = getScriptRunnerContext();
				        		        try {
				        		        	conn = DriverManager.getConnection(url, prelimSystemProps);
				        		        	getScriptRunnerContext().putProperty("script.runner.PRELIM_AUTH", true);
				        	        		if (src != null) {
				        	        			src.putProperty("cli.conn.url", url); // for interrupt
				        	        			src.putProperty("cli.conn.props", props); // for interrupt
				        	        		}
				        		        } catch (Throwable e2) {
				        		        	if (logItInUI) {
				        		        		errorList.add(ScriptRunnerDbArb.format("URL_MESSAGE", inUser, url, dbExceptionMessage));
				        		        	}
				        		        	dbExceptionMessage = "";
				        		        	dbExceptionMessage = e2.getLocalizedMessage();
				        		    	    if (dbExceptionMessage == null){
				        		    	    	dbExceptionMessage = e.getMessage();
				        		    	    }
				        		            if (dbExceptionMessage != null){
				        		            	dbExceptionMessage=dbExceptionMessage.trim();
				        		            } else {
				        		            	dbExceptionMessage = "";
				        		            }
				        		            as_sysdba = true;
				        		    		throw e2;				            		
				        		        }
				        		        return conn;
						        	}
					        	}
        					}
        		        }
        			}
        		} finally {
        			if (dbExceptionMessage != null   && !dbExceptionMessage.equals("")) {
    					inUser = props.getProperty("user");
                		if (inUser == null) {
                			inUser = "";
                		}
                		if (as_sysdba == true) {
                			inUser=inUser + " prelim_auth";
                		}
    					if (logItInUI) {
    						errorList.add(ScriptRunnerDbArb.format("URL_MESSAGE", inUser, url, dbExceptionMessage));
    					}
        			}
        		}
        	    throw e;
        }   
        return conn;
    }

	private void setupNLS(Connection conn) {
		Map nls_data =  getScriptRunnerContext().getNLSMap();
		if (conn != null && nls_data != null && nls_data.isEmpty() == false) {
			DefaultNLSProvider nls_provider = new OracleNLSProvider(conn);
			nls_provider.initConnection();
			nls_provider.updateDefaults(nls_data);
		}
	}
	
	private String[] nextWordAndRest(String input) {
		return nextWordAndRestOrString(input, null);
	}
	
	private String[] nextWordAndRestOrString(String input, String token) {
		String rest = "";
		String word = "";
		boolean foundToken = false;
		input = input.trim();
		if (input.length() == 0) {
			return null;
		}
		int i = 0;
		boolean inQ = false;
		for (; i < input.length(); i++) {
			if (input.charAt(i) == '"') {
				if (inQ) {
					inQ = false;
				} else {
					inQ = true;
				}
			}
			if (Character.isWhitespace(input.charAt(i)) == true
					|| (token != null && token.indexOf(input.charAt(i)) != -1)) {
				if (inQ == false) {
					foundToken = true;
					break;
				}
			}
		}
		if (foundToken) {
			rest = input.substring(i).trim();
			word = input.substring(0, i);
		} else {
			word = input;
		}
		String result[] = { word, rest };
		return result;
	}
	
	public static String removeDashNewline(ISQLCommand command, String input) {
	        if (command.getProperty("STRIPPED_CONTINUATION")!=null) {
	            return input;
	        }
        return removeDashNewline(input);
	}
	
	public static String removeDashNewline(String input) {
		StringBuffer sb = new StringBuffer();
		boolean inQ = false;
		String fixedInput = input.trim();
		if (fixedInput.endsWith("-")) {
			fixedInput = fixedInput.substring(0, fixedInput.length() - 1);
		}
		if (fixedInput.startsWith("-")) {
			fixedInput = fixedInput.substring(1, fixedInput.length());
		}
		for (int i = 0; i < fixedInput.length(); i++) {
			char ch = fixedInput.charAt(i);
			if (ch == '\'' || ch == '"') {
				if (inQ) {
					sb.append(ch);
					inQ = false;
				} else {
					sb.append(ch);
					inQ = true;
				}
			} else if (inQ) {
                if (!(""+ch).equals(m_lineSeparator)) {
                    sb.append(ch);
                }
			} else if (ch != '-' && !(""+ch).equals(m_lineSeparator)) {
                sb.append(ch);
            }
		}
		return sb.toString();
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public static ProviderForSQLPATH getSqlpathProvider() {
		return SQLPLUS.sqlpathProvider;
	}

	public static void setSqlpathProvider(ProviderForSQLPATH sqlpathProvider) {
        SQLPLUS.sqlpathProvider = sqlpathProvider;
	}

}
