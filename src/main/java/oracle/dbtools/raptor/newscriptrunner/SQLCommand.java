package oracle.dbtools.raptor.newscriptrunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A statement of a script as classified by the parser: which runner takes it (StmtType), what
 * kind of statement it is (StmtSubType) and what it gives back (StmtResultType).
 */
public class SQLCommand implements ISQLCommand
{
  /** The runner a statement goes to. */
  public enum StmtType
  {
    G_C_SQL, G_C_PLSQL, G_C_SQLPLUS
  }

  /** The kind of statement. */
  public enum StmtSubType
  {
    G_S_UNKNOWN,
    // SQL
    G_S_SELECT, G_S_WITH, G_S_INSERT, G_S_UPDATE, G_S_DELETE, G_S_MERGE,
    G_S_COMMIT, G_S_ROLLBACK_SQL, G_S_SAVEPOINT,
    G_S_ALTER, G_S_SQL_OTHER,
    // PL/SQL
    G_S_PLSQL_BLOCK,
    G_S_CREATE_FUNCTION, G_S_CREATE_PROCEDURE, G_S_CREATE_PACKAGE_BODY, G_S_CREATE_PACKAGE_HEADER,
    G_S_CREATE_JAVA, G_S_CREATE_TRIGGER, G_S_CREATE_TYPE,
    // SQLPLUS
    G_S_EXECUTE, G_S_VARIABLE, G_S_PRINT, G_S_DOC_PLUS, G_S_PROMPT, G_S_AT, G_S_ATNESTED, G_S_START,
    G_S_EXIT, G_S_QUIT, G_S_CONNECT, G_S_WHENEVER, G_S_DEFINE, G_S_UNDEFINE, G_S_COLUMN,
    G_S_PASSWORD, G_S_COPY, G_S_DISCONNECT, G_S_SLASH, G_S_RUN, G_S_ROLLBACK_PLUS,
    G_S_SET, G_S_SET_UNKNOWN, G_S_SET_OBSOLETE
  }

  /** What running the statement gives back. */
  public enum StmtResultType
  {
    /** A row count. */
    G_R_DML,
    /** Rows. */
    G_R_QUERY,
    /** A message built from the statement's first words. */
    G_R_THREE_WORD,
    /** Nothing but its own message. */
    G_R_NONE
  }

  private String sql;
  private final String sqlOrig;
  private final String modifiedSql;
  private final int startLine;
  private final StmtType stmtClass;
  private StmtSubType stmtId;
  private final StmtResultType resultsType;
  private final boolean runnable;
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public SQLCommand(StmtType stmtClass, StmtSubType stmtId, StmtResultType resultsType, boolean runnable,
                    String sql, String sqlOrig, int startLine)
  {
    this.stmtClass = stmtClass;
    this.stmtId = stmtId;
    this.resultsType = resultsType;
    this.runnable = runnable;
    this.sql = sql;
    this.modifiedSql = sql;
    this.sqlOrig = sqlOrig;
    this.startLine = startLine;
  }

  public String getSql() { return sql; }

  public void setSql(String sql) { this.sql = sql; }

  public String getSQLOrig() { return sqlOrig; }

  public String getModifiedSQL() { return modifiedSql; }

  public int getStartLine() { return startLine; }

  public StmtType getStmtClass() { return stmtClass; }

  public StmtSubType getStmtSubType() { return stmtId; }

  public StmtSubType getStmtId() { return stmtId; }

  public void setStmtId(StmtSubType id) { this.stmtId = id; }

  public StmtResultType getResultsType() { return resultsType; }

  public boolean getRunnable() { return runnable; }

  public boolean isSqlPlusSetCmd()
  {
    return stmtId == StmtSubType.G_S_SET || stmtId == StmtSubType.G_S_SET_UNKNOWN || stmtId == StmtSubType.G_S_SET_OBSOLETE;
  }

  public boolean isCreatePLSQLCmd()
  {
    switch (stmtId) {
      case G_S_CREATE_FUNCTION: case G_S_CREATE_PROCEDURE: case G_S_CREATE_PACKAGE_BODY:
      case G_S_CREATE_PACKAGE_HEADER: case G_S_CREATE_JAVA: case G_S_CREATE_TRIGGER: case G_S_CREATE_TYPE:
        return true;
      default:
        return false;
    }
  }

  /** The run time is reported by the runner; the command keeps none. */
  public void setTiming(long duration) { }

  /** No binds are set on a parsed command: null. */
  public List getBinds() { return null; }

  public Object getProperty(String name) { return properties.get(name); }

  public void setProperty(String name, Object value) { properties.put(name, value); }

  public String toString()
  {
    return stmtClass + "/" + stmtId + " line " + (startLine + 1) + ": " + sql;
  }
}
