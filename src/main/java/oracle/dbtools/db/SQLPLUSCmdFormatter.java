package oracle.dbtools.db;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The column report of a command-line SQL client: a number column is at least 10 wide, a
 * character column as wide as its declared length (its heading cut to that width).
 */
public class SQLPLUSCmdFormatter extends ResultSetFormatter
{
  /** Width of a number column whose heading and values are shorter. */
  private static final int NUMWIDTH = 10;

  /** Widest character column taken from its declared length. */
  private static final int MAX_DECLARED = 80;

  public SQLPLUSCmdFormatter()
  {
    super();
  }

  public SQLPLUSCmdFormatter(ScriptRunnerContext ctx)
  {
    super(ctx);
  }

  /** The query whose results are printed: the report is made from the result set alone. */
  public void setSQL(String sql)
  {
  }

  @Override
  protected int width(ResultSetMetaData md, int i, String heading, int widestValue) throws SQLException
  {
    if (isNumeric(md.getColumnType(i))) {
      return Math.max(NUMWIDTH, Math.max(heading.length(), widestValue));
    }
    int declared = md.getColumnDisplaySize(i);
    if (declared > 0 && declared <= MAX_DECLARED && declared >= widestValue) {
      return declared;
    }
    return super.width(md, i, heading, widestValue);
  }
}
