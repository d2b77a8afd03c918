/*
 * Stand-in for a connection of the driver's (oracle.jdbc.OracleConnection and its statements,
 * OraclePreparedStatement and OracleCallableStatement): a wrapper around an H2 connection in
 * its compatibility mode for this database. SQL goes to H2 as it is, with :name binds made ?, except what H2 can't run and the
 * script runner sends: PL/SQL blocks (PlsqlBlock), CREATE PROCEDURE|FUNCTION|PACKAGE [BODY]|
 * TRIGGER|TYPE [BODY] (source kept, an error row in ALL_ERRORS where the unit doesn't end in
 * END [name];), ALTER SESSION SET NLS_... (kept in H2 session variables read by the view
 * NLS_SESSION_PARAMETERS), ALTER USER ... IDENTIFIED BY ... [REPLACE ...] and
 * COMMIT|ROLLBACK [WORK] FORCE 'id'. SYS_CONTEXT('USERENV', ...) is an H2 function alias.
 * Result set metadata names column types as the server does (VARCHAR2, NUMBER, DATE...).
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;

public final class StandInSession implements InvocationHandler
{
  /** Session NLS parameters and their defaults. */
  private static final String[][] NLS = {
    { "NLS_LANGUAGE", "AMERICAN" }, { "NLS_TERRITORY", "AMERICA" }, { "NLS_CURRENCY", "$" },
    { "NLS_ISO_CURRENCY", "AMERICA" }, { "NLS_NUMERIC_CHARACTERS", ".," }, { "NLS_CALENDAR", "GREGORIAN" },
    { "NLS_DATE_FORMAT", "DD-MON-RR" }, { "NLS_DATE_LANGUAGE", "AMERICAN" }, { "NLS_SORT", "BINARY" },
    { "NLS_TIME_FORMAT", "HH.MI.SSXFF AM" }, { "NLS_TIMESTAMP_FORMAT", "DD-MON-RR HH.MI.SSXFF AM" },
    { "NLS_TIME_TZ_FORMAT", "HH.MI.SSXFF AM TZR" }, { "NLS_TIMESTAMP_TZ_FORMAT", "DD-MON-RR HH.MI.SSXFF AM TZR" },
    { "NLS_DUAL_CURRENCY", "$" }, { "NLS_COMP", "BINARY" }, { "NLS_LENGTH_SEMANTICS", "BYTE" },
    { "NLS_NCHAR_CONV_EXCP", "FALSE" } };

  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("oracle.jdbc.StandIn");

  final Connection h2;
  private final String url;
  private final String h2Url;
  private final OracleConnection proxy;

  private StandInSession(Connection h2, String url, String h2Url)
  {
    this.h2 = h2;
    this.url = url;
    this.h2Url = h2Url;
    this.proxy = (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                                                           new Class<?>[] { OracleConnection.class }, this);
  }

  static OracleConnection open(Connection h2, String url, String h2Url) throws SQLException
  {
    setUp(h2);
    return new StandInSession(h2, url, h2Url).proxy;
  }

  /** A SQLException with a message from StandIn.properties. */
  static SQLException error(String key, Object... args)
  {
    return new SQLException(MessageFormat.format(MESSAGES.getString(key), args));
  }

  /** Creates the stand-in's tables, views and function in a new database. */
  private static void setUp(Connection h2) throws SQLException
  {
    try (Statement st = h2.createStatement()) {
      try (ResultSet rs = st.executeQuery(
             "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'STANDIN_SOURCE'")) {
        rs.next();
        if (rs.getInt(1) > 0)
          return;
      }
      StringBuilder nls = new StringBuilder();
      for (String[] p : NLS)
        nls.append(nls.length() == 0 ? "" : ", ").append("('").append(p[0]).append("', COALESCE(@")
           .append(p[0]).append(", CAST('").append(p[1]).append("' AS VARCHAR2(64))))");
      st.execute("CREATE TABLE IF NOT EXISTS STANDIN_SOURCE(OWNER VARCHAR2(128), NAME VARCHAR2(128), "
                 + "TYPE VARCHAR2(12), TEXT CLOB, PRIMARY KEY(OWNER, NAME, TYPE))");
      st.execute("CREATE TABLE IF NOT EXISTS STANDIN_ERRORS(OWNER VARCHAR2(128), NAME VARCHAR2(128), "
                 + "TYPE VARCHAR2(12), SEQUENCE NUMBER, LINE NUMBER, POSITION NUMBER, TEXT VARCHAR2(4000), "
                 + "ATTRIBUTE VARCHAR2(9))");
      st.execute("CREATE VIEW IF NOT EXISTS ALL_ERRORS AS SELECT OWNER, NAME, TYPE, SEQUENCE, LINE, POSITION, "
                 + "TEXT, ATTRIBUTE FROM STANDIN_ERRORS");
      st.execute("CREATE VIEW IF NOT EXISTS NLS_SESSION_PARAMETERS(PARAMETER, VALUE) AS SELECT * FROM (VALUES "
                 + nls + ")");
      st.execute("CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR 'oracle.jdbc.StandInSession.sysContext'");
    }
  }

  /** SYS_CONTEXT('USERENV', CURRENT_SCHEMA | CURRENT_USER | SESSION_USER), called by H2. */
  public static String sysContext(Connection conn, String namespace, String parameter) throws SQLException
  {
    String p = parameter == null ? "" : parameter.toUpperCase(Locale.ROOT);
    if ("USERENV".equalsIgnoreCase(namespace)
        && (p.equals("CURRENT_SCHEMA") || p.equals("CURRENT_USER") || p.equals("SESSION_USER"))) {
      try (Statement st = conn.createStatement();
           ResultSet rs = st.executeQuery(p.equals("CURRENT_SCHEMA") ? "SELECT CURRENT_SCHEMA FROM DUAL"
                                                                     : "SELECT CURRENT_USER FROM DUAL")) {
        rs.next();
        return rs.getString(1);
      }
    }
    throw error("sysContext", namespace, parameter);
  }

  public Object invoke(Object self, Method m, Object[] args) throws Throwable
  {
    switch (m.getName()) {
      case "equals":
        return self == args[0];
      case "hashCode":
        return System.identityHashCode(self);
      case "toString":
        return url;
      case "unwrap":
        return ((Class<?>) args[0]).isInstance(self) ? self : h2.unwrap((Class<?>) args[0]);
      case "isWrapperFor":
        return ((Class<?>) args[0]).isInstance(self) || h2.isWrapperFor((Class<?>) args[0]);
      case "createStatement":
        return wrap(call(h2, m, args), Statement.class);
      case "prepareStatement":
      case "prepareCall":
        String sql = (String) args[0];
        Kind k = kind(PlsqlBlock.lex(sql));
        if (k != null)
          return StandInStatement.create(this, k, sql);
        args[0] = PlsqlBlock.positional(sql);
        return wrap(call(h2, m, args), m.getName().equals("prepareCall") ? OracleCallableStatement.class
                                                                         : OraclePreparedStatement.class);
      case "getMetaData":
        return wrap(call(h2, m, args), DatabaseMetaData.class);
      default:
        return call(h2, m, args);
    }
  }

  private static Object call(Object target, Method m, Object[] args) throws Throwable
  {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /** An H2 statement or metadata object behind the stand-in's interface. */
  private Object wrap(Object target, Class<?> iface)
  {
    return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (self, m, args) -> {
      String name = m.getName();
      switch (name) {
        case "equals":
          return self == args[0];
        case "hashCode":
          return System.identityHashCode(self);
        case "getConnection":
          return proxy;
        case "getURL":
          return url;
        case "unwrap":
          return ((Class<?>) args[0]).isInstance(self) ? self : call(target, m, args);
        case "isWrapperFor":
          return ((Class<?>) args[0]).isInstance(self) || (Boolean) call(target, m, args);
        case "setFormOfUse":
          // H2 keeps all text in Unicode: the national form needs nothing
          return null;
        case "setNUMBER":
          ((PreparedStatement) target).setBigDecimal((Integer) args[0], ((NUMBER) args[1]).bigDecimalValue());
          return null;
        default:
          if (args != null && args.length > 0 && args[0] instanceof String && target instanceof Statement
              && (name.equals("execute") || name.equals("executeUpdate") || name.equals("executeQuery"))) {
            Kind k = kind(PlsqlBlock.lex((String) args[0]));
            if (k != null) {
              if (name.equals("executeQuery"))
                throw error("notQuery", args[0]);
              run(k, (String) args[0], new Object[0]);
              return name.equals("execute") ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0);
            }
          }
          if (args != null && name.startsWith("set"))
            for (int i = 0; i < args.length; i++)
              args[i] = jdbcValue(args[i]);
          if (name.equals("getString") && target instanceof ResultSet) {
            ResultSet rs = (ResultSet) target;
            Object v = args[0] instanceof Integer ? rs.getObject((Integer) args[0]) : rs.getObject((String) args[0]);
            if (v instanceof BigDecimal)
              return ((BigDecimal) v).toPlainString();
          }
          Object result = call(target, m, args);
          if (result instanceof BigDecimal)
            return plain((BigDecimal) result);
          if (result instanceof java.sql.ResultSetMetaData)
            return oracleTypes((java.sql.ResultSetMetaData) result);
          return result instanceof ResultSet ? wrap(result, ResultSet.class) : result;
      }
    });
  }

  /** Types as H2 names them and as the server does, with the server's precision ("" keeps H2's). */
  private static final String[][] TYPES = {
    { "CHARACTER VARYING", "VARCHAR2", "" }, { "CHARACTER", "CHAR", "" }, { "BINARY VARYING", "RAW", "" },
    { "NUMERIC", "NUMBER", "" }, { "DECFLOAT", "NUMBER", "0" }, { "INTEGER", "NUMBER", "38" },
    { "TIMESTAMP", "TIMESTAMP", "0" }, { "CHARACTER LARGE OBJECT", "CLOB", "0" },
    { "BINARY LARGE OBJECT", "BLOB", "0" }, { "DOUBLE PRECISION", "BINARY_DOUBLE", "0" }, { "REAL", "BINARY_FLOAT", "0" } };

  /** Result set metadata with the server's type names and precisions; a TIMESTAMP(0) is a DATE. */
  private static java.sql.ResultSetMetaData oracleTypes(java.sql.ResultSetMetaData md)
  {
    return (java.sql.ResultSetMetaData) Proxy.newProxyInstance(java.sql.ResultSetMetaData.class.getClassLoader(),
      new Class<?>[] { java.sql.ResultSetMetaData.class }, (self, m, args) -> {
        boolean typeName = m.getName().equals("getColumnTypeName");
        if (typeName || m.getName().equals("getPrecision"))
          for (String[] t : TYPES)
            if (t[0].equals(md.getColumnTypeName((Integer) args[0]))) {
              if (typeName)
                return t[0].equals("TIMESTAMP") && md.getScale((Integer) args[0]) == 0 ? "DATE" : t[1];
              return t[2].isEmpty() ? md.getPrecision((Integer) args[0]) : Integer.parseInt(t[2]);
            }
        return call(md, m, args);
      });
  }

  /** The value H2 is given for a stand-in lob or NUMBER. */
  static Object jdbcValue(Object value)
  {
    if (value instanceof CLOB)
      return ((CLOB) value).jdbcLob();
    if (value instanceof BLOB)
      return ((BLOB) value).jdbcLob();
    if (value instanceof NUMBER)
      return ((NUMBER) value).bigDecimalValue();
    return value;
  }

  /** A number as the server gives it: H2's DECFLOAT keeps 5000 as 5E+3, the server as 5000. */
  static BigDecimal plain(BigDecimal n)
  {
    return n.scale() < 0 ? n.setScale(0) : n;
  }

  enum Kind { BLOCK, UNIT, SESSION, PASSWORD, FORCE }

  /** What the stand-in runs itself, by the statement's first words; null for what H2 runs. */
  private static Kind kind(List<PlsqlBlock.Tok> t)
  {
    String w0 = word(t, 0), w1 = word(t, 1);
    if (w0.equals("BEGIN") || w0.equals("DECLARE"))
      return Kind.BLOCK;
    if (w0.equals("CREATE") && unitType(t, unitStart(t)) != null)
      return Kind.UNIT;
    if (w0.equals("ALTER") && w1.equals("SESSION"))
      return Kind.SESSION;
    if (w0.equals("ALTER") && w1.equals("USER") && word(t, 3).equals("IDENTIFIED"))
      return Kind.PASSWORD;
    if ((w0.equals("COMMIT") || w0.equals("ROLLBACK"))
        && (w1.equals("FORCE") || w1.equals("WORK") && word(t, 2).equals("FORCE")))
      return Kind.FORCE;
    return null;
  }

  private static String word(List<PlsqlBlock.Tok> t, int i)
  {
    return i < t.size() && t.get(i).kind == PlsqlBlock.WORD ? t.get(i).text.toUpperCase(Locale.ROOT) : "";
  }

  /** Index of the unit type word after CREATE [OR REPLACE] [EDITIONABLE | NONEDITIONABLE]. */
  private static int unitStart(List<PlsqlBlock.Tok> t)
  {
    int i = word(t, 1).equals("OR") && word(t, 2).equals("REPLACE") ? 3 : 1;
    return word(t, i).equals("EDITIONABLE") || word(t, i).equals("NONEDITIONABLE") ? i + 1 : i;
  }

  /** PROCEDURE, FUNCTION, PACKAGE [BODY], TRIGGER or TYPE [BODY] at i, else null. */
  private static String unitType(List<PlsqlBlock.Tok> t, int i)
  {
    String w = word(t, i);
    if (w.equals("PACKAGE") || w.equals("TYPE"))
      return word(t, i + 1).equals("BODY") ? w + " BODY" : w;
    return w.equals("PROCEDURE") || w.equals("FUNCTION") || w.equals("TRIGGER") ? w : null;
  }

  /**
   * Runs what kind() picked out; a block's binds are in binds (1-based) and come back there.
   * Returns the implicit result sets of a block.
   */
  List<ResultSet> run(Kind k, String sql, Object[] binds) throws SQLException
  {
    List<PlsqlBlock.Tok> t = PlsqlBlock.lex(sql);
    switch (k) {
      case BLOCK:
        if (binds.length <= PlsqlBlock.bindCount(sql))
          throw error("missingBinds", PlsqlBlock.bindCount(sql));
        PlsqlBlock block = new PlsqlBlock(h2, sql, t, binds);
        block.run();
        return block.returned;
      case UNIT:
        createUnit(sql, t);
        break;
      case SESSION:
        alterSession(sql, t);
        break;
      case PASSWORD:
        alterUser(sql, t);
        break;
      default:
        force(sql, t);
    }
    return Collections.emptyList();
  }

  /** Keeps a stored unit's source and records an error row where it doesn't end in END [name];. */
  private void createUnit(String sql, List<PlsqlBlock.Tok> t) throws SQLException
  {
    int i = unitStart(t);
    String type = unitType(t, i);
    i += type.indexOf(' ') > 0 ? 2 : 1;
    String owner = null;
    String name = i < t.size() ? PlsqlBlock.ident(t.get(i)) : "";
    if (i + 2 < t.size() && t.get(i + 1).kind == PlsqlBlock.DOT) {
      owner = name;
      name = PlsqlBlock.ident(t.get(i + 2));
    }
    if (owner == null)
      try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("SELECT CURRENT_SCHEMA FROM DUAL")) {
        rs.next();
        owner = rs.getString(1);
      }
    String[] key = { owner, name, type };
    try (PreparedStatement ps = h2.prepareStatement(
           "SELECT COUNT(*) FROM STANDIN_SOURCE WHERE OWNER = ? AND NAME = ? AND TYPE = ?")) {
      setAll(ps, key);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        if (rs.getInt(1) > 0 && !word(t, 1).equals("OR"))
          throw error("unitExists", type, name);
      }
    }
    for (String table : new String[] { "STANDIN_SOURCE", "STANDIN_ERRORS" })
      try (PreparedStatement ps = h2.prepareStatement("DELETE FROM " + table + " WHERE OWNER = ? AND NAME = ? AND TYPE = ?")) {
        setAll(ps, key);
        ps.executeUpdate();
      }
    try (PreparedStatement ps = h2.prepareStatement("INSERT INTO STANDIN_SOURCE VALUES (?, ?, ?, ?)")) {
      setAll(ps, owner, name, type, sql);
      ps.executeUpdate();
    }
    // an object type's spec is a declaration and has no END
    int n = t.size();
    boolean ends = type.equals("TYPE")
                   || n >= 2 && t.get(n - 1).kind == PlsqlBlock.SEMI
                      && (word(t, n - 2).equals("END")
                          || n >= 3 && word(t, n - 3).equals("END") && PlsqlBlock.ident(t.get(n - 2)).equals(name));
    if (!ends) {
      int end = n == 0 ? 0 : t.get(n - 1).end;
      int lineStart = sql.lastIndexOf('\n', end - 1) + 1;
      int line = 1;
      for (int c = 0; c < lineStart; c++)
        if (sql.charAt(c) == '\n')
          line++;
      try (PreparedStatement ps = h2.prepareStatement("INSERT INTO STANDIN_ERRORS VALUES (?, ?, ?, 1, ?, ?, ?, 'ERROR')")) {
        setAll(ps, owner, name, type, line, end - lineStart + 1, MessageFormat.format(MESSAGES.getString("unitNoEnd"), name));
        ps.executeUpdate();
      }
    }
    // like any DDL, CREATE ends the transaction
    if (!h2.getAutoCommit())
      h2.commit();
  }

  private static void setAll(PreparedStatement ps, Object... values) throws SQLException
  {
    for (int i = 0; i < values.length; i++)
      ps.setObject(i + 1, values[i]);
  }

  /** ALTER SESSION SET NLS_x = 'v' [NLS_y = 'w' ...]: the values live in H2 session variables. */
  private void alterSession(String sql, List<PlsqlBlock.Tok> t) throws SQLException
  {
    if (!word(t, 2).equals("SET") || t.size() < 6)
      throw error("alterSession", sql);
    for (int i = 3; i < t.size() && t.get(i).kind != PlsqlBlock.SEMI; i += 3) {
      String parameter = word(t, i);
      if (!parameter.startsWith("NLS_") || i + 2 >= t.size() || !t.get(i + 1).text.equals("="))
        throw error("alterSession", sql);
      boolean known = false;
      for (String[] p : NLS)
        known |= p[0].equals(parameter);
      if (!known)
        throw error("nlsUnknown", parameter);
      PlsqlBlock.Tok v = t.get(i + 2);
      String value = v.kind == PlsqlBlock.STRING ? v.text.substring(1, v.text.length() - 1).replace("''", "'")
                                                 : PlsqlBlock.ident(v);
      try (PreparedStatement ps = h2.prepareStatement("SET @" + parameter + " = ?")) {
        ps.setString(1, value);
        ps.execute();
      }
    }
  }

  /** ALTER USER u IDENTIFIED BY new [REPLACE old]: checks the old password, then sets the new. */
  private void alterUser(String sql, List<PlsqlBlock.Tok> t) throws SQLException
  {
    if (!word(t, 4).equals("BY") || t.size() < 6)
      throw error("alterUser", sql);
    String user = PlsqlBlock.ident(t.get(2));
    if (word(t, 6).equals("REPLACE") && t.size() > 7) {
      Properties props = new Properties();
      props.setProperty("user", user);
      props.setProperty("password", password(t.get(7)));
      new org.h2.Driver().connect(h2Url, props).close();
    }
    try (PreparedStatement ps = h2.prepareStatement("ALTER USER \"" + user.replace("\"", "\"\"") + "\" SET PASSWORD ?")) {
      ps.setString(1, password(t.get(5)));
      ps.execute();
    }
  }

  private static String password(PlsqlBlock.Tok t)
  {
    return t.kind == PlsqlBlock.QUOTED ? t.text.substring(1, t.text.length() - 1) : t.text;
  }

  /** COMMIT|ROLLBACK [WORK] FORCE 'id' [, n]: H2's COMMIT|ROLLBACK TRANSACTION for an in-doubt id. */
  private void force(String sql, List<PlsqlBlock.Tok> t) throws SQLException
  {
    int i = word(t, 1).equals("WORK") ? 3 : 2;
    if (i >= t.size() || t.get(i).kind != PlsqlBlock.STRING)
      throw error("force", sql);
    String id = t.get(i).text.substring(1, t.get(i).text.length() - 1).replace("''", "'");
    try (Statement st = h2.createStatement()) {
      st.execute(word(t, 0) + " TRANSACTION \"" + id.replace("\"", "\"\"") + "\"");
    }
  }
}
