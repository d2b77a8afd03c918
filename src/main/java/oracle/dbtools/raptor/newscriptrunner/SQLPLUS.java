package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import oracle.dbtools.plusplus.IBuffer;

public class SQLPLUS extends SQLCommandRunner {

	/**
	 * Shared by all instances and replaced through setProductName.
	 */
	public static String PRODUCT_NAME = "SQL Developer"; //default

	protected static final String m_lineSeparator = System.getProperty("line.separator");

	private String directory = null;

	public SQLPLUS(ISQLCommand s, BufferedOutputStream out) {
		super(s, out);
	}

	public static void setProductName(String prodName) {
		PRODUCT_NAME = prodName;
	}
	
    /**
     * Provider for the SQLPATH.
     */
    public static ProviderForSQLPATH sqlpathProvider = null;

	private ScriptExecutor _runner = null;
	
	@Override
	public void interrupt() {
		if ( _runner != null ) {
			_runner.interrupt();
		}
	}
	
	public void run() {
		String sql = cmd.getSql();
		sql = sql.trim();
		if (sql.endsWith(";")) {
			// A lone ";" is kept as it is, so the command text never becomes empty.
			if (sql.length() > 1) {
				// Strip a trailing terminator from the command text.
				sql = sql.substring(0, sql.length() - 1);
				cmd.setSql(sql);
			}
		}
     	// SET commands are handled first; the switch below still runs on the sub type.
     	if(cmd.isSqlPlusSetCmd()) 
     		runSetPlus();
		switch (cmd.getStmtSubType()) {
		case G_S_UNKNOWN:
			boolean ret = false;
			try {
				ret = runAliases();
				if (!ret) {
					String errorMessage = ScriptRunnerContext.lineErr(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), 
																	ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"),
																	Integer.valueOf(cmd.getStartLine()+1),
																	cmd.getSQLOrig(),
																	ScriptRunnerDbArb.getString("UNKNOWN_COMMAND"),
																	this.getScriptRunnerContext())+"\n";
					report(errorMessage);
					// An invisible zero-width space can make an otherwise valid command unknown,
					// so an extra note points it out.
					if (cmd.getSQLOrig().contains("\u200B"))
						report(ScriptRunnerDbArb.format("ORIGINAL_TEXT_CONTAINED", "Unicode u200B"));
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
				// Only a quote mismatch triggers the WHENEVER handling here; an unknown command
				// just sets EXECUTEFAILED.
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
		case G_S_PROMPT:
			runPrompt();
			break;
		case G_S_AT:
		case G_S_ATNESTED:
		case G_S_START:
			runExecuteFile();
			break;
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
		case G_S_SLASH:
			runBuffer();
			break;
		case G_S_RUN: {
			// In jline mode RUN lists the buffer before executing it; a slash runs it without
			// listing.
			if (getScriptRunnerContext().getProperty("script.runner.jline") != null) {
				getScriptRunnerContext().write(getScriptRunnerContext().getSQLPlusBuffer().getBufferSafe().list());
			}
			runBuffer();
			break;
		}
		case G_S_ROLLBACK_PLUS:
			try {
				conn.rollback();
				report("rollback complete.");
			} catch (SQLException ex) {
				ex.printStackTrace();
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
		// Without an open connection the buffer is silently not run.
		if (conn != null && !isConnectionClosed(conn)) {
			if (getScriptRunnerContext().getSQLPlusBuffer() != null) {
				IBuffer buffer = getScriptRunnerContext().getSQLPlusBuffer().getBufferSafe();
				// The executor is kept in a field so interrupt() can stop a running buffer.
				_runner = new ScriptExecutor( buffer.getBuffer(),conn);
				_runner.setScriptRunnerContext(getScriptRunnerContext());
				_runner.run();
			}
		}
	}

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
		if (conn != null && !isConnectionClosed(conn)) {
			// With preliminary authentication on, the disconnect message and commit are skipped,
			// but old connections are still configured.
			if (getScriptRunnerContext().getProperty("script.runner.PRELIM_AUTH") == null
					|| ((Boolean) getScriptRunnerContext()
							.getProperty("script.runner.PRELIM_AUTH"))
							.equals(Boolean.FALSE)) {
				disconnectMessage(conn, getScriptRunnerContext(), out);
				commitConnection(conn);
			}
			configureOldConnections(conn);
		}
		// Connection state and the _CONNECT_IDENTIFIER and _USER variables are cleared even if the
		// connection was already closed.
		conn = null;
		getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
		getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._USER.toString(), "");
		getScriptRunnerContext().setCurrentConnection(conn);
		getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog", true);
	}

}
