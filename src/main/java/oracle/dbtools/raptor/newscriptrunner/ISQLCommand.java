package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;

/**
 * One statement of a script as the parser hands it to a runner: its text, the text as written,
 * the line it starts on, its type and a bag of properties.
 */
public interface ISQLCommand
{
  String getSql();

  void setSql(String sql);

  /** The statement as it was written in the script, for error reports. */
  String getSQLOrig();

  /** The text after substitution, before any runner changed it. */
  String getModifiedSQL();

  /** 0-based line of the script the statement starts on. */
  int getStartLine();

  SQLCommand.StmtType getStmtClass();

  /** Same value as {@link #getStmtId()}. */
  SQLCommand.StmtSubType getStmtSubType();

  SQLCommand.StmtSubType getStmtId();

  void setStmtId(SQLCommand.StmtSubType id);

  SQLCommand.StmtResultType getResultsType();

  boolean getRunnable();

  boolean isSqlPlusSetCmd();

  boolean isCreatePLSQLCmd();

  void setTiming(long duration);

  /** Binds set on the command itself, or null. */
  List getBinds();

  Object getProperty(String name);

  void setProperty(String name, Object value);
}
