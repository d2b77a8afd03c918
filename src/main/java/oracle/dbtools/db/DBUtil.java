package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Parser;
import oracle.dbtools.util.Logger;

/**
 * JDBC helpers for one connection, and the bind lookup for SQL text.
 */
public class DBUtil
{
  /** Stands for a bind given the value NULL. */
  public static final Object NULL_VALUE = new Object();

  private static final ConnectionResolver RESOLVER = new ConnectionResolver();

  private final Connection conn;

  private DBUtil(Connection conn)
  {
    this.conn = conn;
  }

  public static DBUtil getInstance(Connection conn)
  {
    return new DBUtil(conn);
  }

  public static ConnectionResolver getConnectionResolver()
  {
    return RESOLVER;
  }

  /** The names of the binds in sql, in text order (a name used twice is listed twice). */
  public static List<String> getBinds(String sql, boolean quotedNames)
  {
    List<String> names = new ArrayList<String>();
    for (Bind b : Parser.getInstance().getBinds(sql, quotedNames)) {
      names.add(b.getName());
    }
    return names;
  }

  /** Closes a result set and the statement that made it. */
  public static void closeResultSet(ResultSet rs)
  {
    if (rs == null) {
      return;
    }
    try {
      Statement st = rs.getStatement();
      rs.close();
      if (st != null) {
        st.close();
      }
    } catch (SQLException e) {
      Logger.ignore(DBUtil.class, e);
    }
  }

  /**
   * Where the database finds an error in sql: the statement is parsed again and the offset is
   * read from the position the error text marks with [*] in its quote of the statement. 0 when the text parses or no position
   * is marked, -1 without a connection.
   */
  public int getErrorOffset(String sql)
  {
    if (conn == null || sql == null) {
      return -1;
    }
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      return 0;
    } catch (SQLException e) {
      String msg = e.getMessage() == null ? "" : e.getMessage();
      int mark = msg.indexOf("[*]");
      int quote = mark < 0 ? -1 : msg.indexOf('"');
      if (quote < 0 || quote > mark) {
        return 0;
      }
      String before = unescape(msg.substring(quote + 1, mark));
      int at = sql.indexOf(before);
      return at < 0 ? 0 : at + before.length();
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          Logger.ignore(DBUtil.class, e);
        }
      }
    }
  }

  /** The statement as an error text quotes it: a backslash and 4 hex digits stand for a character. */
  private static String unescape(String quoted)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < quoted.length(); i++) {
      char c = quoted.charAt(i);
      if (c == '\\' && i + 4 < quoted.length() && quoted.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
        sb.append((char) Integer.parseInt(quoted.substring(i + 1, i + 5), 16));
        i += 4;
      } else if (c == '\\' && i + 1 < quoted.length()) {
        sb.append(quoted.charAt(++i));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** PL/SQL text for a call through the database driver: named binds stay, line ends become \n. */
  public String prepareOracleSql(String sql)
  {
    return sql.replace("\r\n", "\n").replace('\r', '\n');
  }

  /** PL/SQL text for a driver without named binds: each :name becomes ?. */
  public String prepareNonOracleSql(String sql)
  {
    return toPositional(sql, Parser.getInstance().getBinds(sql, true));
  }

  private static String toPositional(String sql, List<Bind> binds)
  {
    StringBuilder sb = new StringBuilder(sql);
    for (int i = binds.size() - 1; i >= 0; i--) {
      sb.replace(binds.get(i).getBegin(), binds.get(i).getEnd(), "?");
    }
    return sb.toString();
  }

  /** The first column of the first row of a query, or null when it has none or fails. */
  public String executeReturnOneCol(String sql)
  {
    Statement st = null;
    try {
      st = conn.createStatement();
      ResultSet rs = st.executeQuery(sql);
      return rs.next() ? rs.getString(1) : null;
    } catch (SQLException e) {
      Logger.fine(DBUtil.class, sql, e);
      return null;
    } finally {
      if (st != null) {
        try {
          st.close();
        } catch (SQLException e) {
          Logger.ignore(DBUtil.class, e);
        }
      }
    }
  }

  /**
   * Runs a query whose :name binds take their values from binds (looked up by the name as
   * written, then upper-cased). Close the result with {@link #closeResultSet(ResultSet)}.
   */
  public ResultSet executeQuery(String sql, Map binds) throws SQLException
  {
    List<Bind> found = Parser.getInstance().getBinds(sql, true);
    PreparedStatement ps = conn.prepareStatement(toPositional(sql, found));
    try {
      for (int i = 0; i < found.size(); i++) {
        String name = found.get(i).getName();
        Object value = binds.containsKey(name) ? binds.get(name) : binds.get(name.toUpperCase());
        if (value == null || NULL_VALUE.equals(value)) {
          ps.setNull(i + 1, Types.VARCHAR);
        } else {
          ps.setObject(i + 1, value);
        }
      }
      return ps.executeQuery();
    } catch (SQLException e) {
      ps.close();
      throw e;
    }
  }
}
