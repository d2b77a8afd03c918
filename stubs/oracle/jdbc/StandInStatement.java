/*
 * Stand-in for the driver's OracleCallableStatement over a PL/SQL block or other text the
 * stand-in runs itself (StandInSession.kind): IN values set by position, OUT binds registered
 * and read back by position after the block ran (PlsqlBlock), converted to the registered type;
 * the block's implicit result sets through getMoreResults and getResultSet.
 */
package oracle.jdbc;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class StandInStatement
{
  private final StandInSession session;
  private final StandInSession.Kind kind;
  private final String sql;
  private final Object[] values;
  private final Map<Integer, Integer> outTypes = new HashMap<Integer, Integer>();
  /** The implicit result sets of the last run, and the one getResultSet gives. */
  private Iterator<ResultSet> results;
  private ResultSet result;

  private StandInStatement(StandInSession session, StandInSession.Kind kind, String sql)
  {
    this.session = session;
    this.kind = kind;
    this.sql = sql;
    this.values = new Object[PlsqlBlock.bindCount(sql) + 1];
  }

  static OracleCallableStatement create(StandInSession session, StandInSession.Kind kind, String sql)
  {
    StandInStatement s = new StandInStatement(session, kind, sql);
    return (OracleCallableStatement) Proxy.newProxyInstance(OracleCallableStatement.class.getClassLoader(),
      new Class<?>[] { OracleCallableStatement.class }, (self, m, args) -> s.invoke(self, m, args));
  }

  private Object invoke(Object self, Method m, Object[] args) throws SQLException
  {
    String name = m.getName();
    switch (name) {
      case "equals":
        return self == args[0];
      case "hashCode":
        return System.identityHashCode(self);
      case "toString":
        return sql;
      case "close":
        return null;
      case "setFormOfUse":
        // H2 keeps all text in Unicode: the national form needs nothing
        return null;
      case "setEscapeProcessing":
        // the stand-in never applies JDBC escapes to the text it runs itself
        return null;
      case "registerOutParameter":
        outTypes.put((Integer) args[0], (Integer) args[1]);
        return null;
      case "getParameterMetaData":
        return Proxy.newProxyInstance(ParameterMetaData.class.getClassLoader(), new Class<?>[] { ParameterMetaData.class },
          (p, pm, pargs) -> {
            if (pm.getName().equals("getParameterCount"))
              return values.length - 1;
            throw StandInSession.error("noMethod", pm.getName());
          });
      case "execute":
      case "executeUpdate":
        if (args != null)
          throw StandInSession.error("noMethod", name + "(String)");
        numbersIn();
        results = session.run(kind, sql, values).iterator();
        return name.equals("execute") ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0);
      case "getMoreResults":
        result = results != null && results.hasNext() ? results.next() : null;
        return result != null;
      case "getResultSet":
        return result;
      case "getWarnings":
        return null;
      case "getString":
        Object v = out((Integer) args[0]);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
      case "getObject":
        if (args.length == 1 && args[0] instanceof Integer)
          return out((Integer) args[0]);
        break;
      default:
        if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
          int position = (Integer) args[0];
          if (position < 1 || position >= values.length)
            throw StandInSession.error("noPosition", position, values.length - 1);
          values[position] = name.equals("setNull") ? null : StandInSession.jdbcValue(args[1]);
          return null;
        }
    }
    throw StandInSession.error("noMethod", name);
  }

  /** Text given for a NUMBER bind is a number, as the server would take it. */
  private void numbersIn()
  {
    for (Map.Entry<Integer, Integer> e : outTypes.entrySet())
      if (e.getValue() == Types.NUMERIC && values[e.getKey()] instanceof String) {
        try {
          values[e.getKey()] = new BigDecimal(((String) values[e.getKey()]).trim());
        } catch (NumberFormatException notANumber) {
          // left as text for H2 to convert or reject
        }
      }
  }

  /** The value at a bind position after the run, as its registered type. */
  private Object out(int position) throws SQLException
  {
    Object v = values[position];
    Integer type = outTypes.get(position);
    if (v == null || type == null)
      return v;
    switch (type) {
      case Types.NUMERIC:
        return v instanceof Number || v instanceof String ? StandInSession.plain(new BigDecimal(v.toString().trim())) : v;
      case Types.VARCHAR:
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
      case OracleTypes.BINARY_DOUBLE:
        return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
      case OracleTypes.BINARY_FLOAT:
        return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(v.toString().trim());
      case Types.CLOB:
        if (v instanceof Clob)
          return v;
        Clob clob = session.h2.createClob();
        clob.setString(1, v.toString());
        return clob;
      case Types.BLOB:
        if (!(v instanceof byte[]))
          return v;
        Blob blob = session.h2.createBlob();
        blob.setBytes(1, (byte[]) v);
        return blob;
      default:
        return v;
    }
  }
}
