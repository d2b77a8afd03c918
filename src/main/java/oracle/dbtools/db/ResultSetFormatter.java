package oracle.dbtools.db;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints a result set as a column report: a heading line, a line of dashes under each heading,
 * then one line per row; numbers are right-aligned. Each column is as wide as its widest heading
 * or value. With a script context, SET NULL gives the text of a null and SET LONG cuts long
 * character values.
 */
public class ResultSetFormatter
{
  protected final ScriptRunnerContext ctx;
  private ScriptRunnerContext.ProgressUpdater progressUpdater;

  public ResultSetFormatter()
  {
    this(null);
  }

  public ResultSetFormatter(ScriptRunnerContext ctx)
  {
    this.ctx = ctx;
  }

  public void setProgressUpdater(ScriptRunnerContext.ProgressUpdater updater)
  {
    this.progressUpdater = updater;
  }

  /** Prints the rows of rs to out; returns how many rows were printed. */
  public int formatResults(BufferedOutputStream out, ResultSet rs, ISQLCommand cmd) throws SQLException, IOException
  {
    ResultSetMetaData md = rs.getMetaData();
    int cols = md.getColumnCount();
    List<String[]> rows = new ArrayList<String[]>();
    while (rs.next()) {
      String[] row = new String[cols];
      for (int i = 1; i <= cols; i++) {
        row[i - 1] = valueText(rs, md, i);
      }
      rows.add(row);
      if (progressUpdater != null) {
        progressUpdater.rowsFetched(rows.size());
      }
    }
    String[] headings = new String[cols];
    int[] widths = new int[cols];
    boolean[] right = new boolean[cols];
    for (int i = 1; i <= cols; i++) {
      int widest = 0;
      for (String[] row : rows) {
        widest = Math.max(widest, row[i - 1].length());
      }
      widths[i - 1] = width(md, i, md.getColumnLabel(i), widest);
      headings[i - 1] = md.getColumnLabel(i);
      if (headings[i - 1].length() > widths[i - 1]) {
        headings[i - 1] = headings[i - 1].substring(0, widths[i - 1]);
      }
      right[i - 1] = isNumeric(md.getColumnType(i));
    }
    StringBuilder sb = new StringBuilder();
    line(sb, headings, widths, right);
    String[] dashes = new String[cols];
    for (int i = 0; i < cols; i++) {
      dashes[i] = repeat('-', widths[i]);
    }
    line(sb, dashes, widths, right);
    for (String[] row : rows) {
      line(sb, row, widths, right);
    }
    Charset cs = ctx == null ? Charset.defaultCharset() : Charset.forName(ctx.getEncoding());
    out.write(sb.toString().getBytes(cs));
    out.flush();
    return rows.size();
  }

  /** The width of column i: its heading's or its widest value's. */
  protected int width(ResultSetMetaData md, int i, String heading, int widestValue) throws SQLException
  {
    return Math.max(heading.length(), widestValue);
  }

  protected static boolean isNumeric(int type)
  {
    switch (type) {
    case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
    case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
      return true;
    default:
      return false;
    }
  }

  private String valueText(ResultSet rs, ResultSetMetaData md, int i) throws SQLException
  {
    String text = rs.getString(i);
    if (text == null) {
      Object nullText = ctx == null ? null : ctx.getProperty("script.runner.setnull");
      return nullText == null ? "" : nullText.toString();
    }
    int type = md.getColumnType(i);
    if (type == Types.CLOB || type == Types.NCLOB || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR) {
      Object max = ctx == null ? null : ctx.getProperty("script.runner.setlong");
      if (max instanceof Integer && text.length() > (Integer) max) {
        text = text.substring(0, (Integer) max);
      }
    }
    // a value on several lines would break the columns
    return text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
  }

  private static void line(StringBuilder sb, String[] cells, int[] widths, boolean[] right)
  {
    StringBuilder l = new StringBuilder();
    for (int i = 0; i < cells.length; i++) {
      if (i > 0) {
        l.append(' ');
      }
      String pad = repeat(' ', widths[i] - cells[i].length());
      l.append(right[i] ? pad + cells[i] : cells[i] + pad);
    }
    // no trailing blanks
    int end = l.length();
    while (end > 0 && l.charAt(end - 1) == ' ') {
      end--;
    }
    sb.append(l, 0, end).append('\n');
  }

  private static String repeat(char c, int n)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) {
      sb.append(c);
    }
    return sb.toString();
  }
}
