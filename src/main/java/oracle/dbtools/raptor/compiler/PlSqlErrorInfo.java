/*
 * Immutable record of one compiler message, collected in order by OraSubmitResults. Line and
 * column are kept exactly as given, and the warning flag separates warnings from errors.
 */
package oracle.dbtools.raptor.compiler;

/**
 * One error or warning the compiler reported for a stored unit.
 */
public class PlSqlErrorInfo
{
  private final int line;
  private final int column;
  private final String message;
  private final boolean warning;

  public PlSqlErrorInfo(int line, int column, String message, boolean isWarning)
  {
    this.line = line;
    this.column = column;
    this.message = message;
    this.warning = isWarning;
  }

  public boolean isWarning()
  {
    return warning;
  }

  public int getLineNumber()
  {
    return line;
  }

  public int getColumn()
  {
    return column;
  }

  public String getErrorMessage()
  {
    return message;
  }
}
