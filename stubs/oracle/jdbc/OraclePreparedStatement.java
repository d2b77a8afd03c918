/*
 * Stand-in for the driver's oracle.jdbc.OraclePreparedStatement: the national character form and
 * NUMBER binds the script runner uses. Implemented by the stand-in's statements (StandInSession).
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

public interface OraclePreparedStatement extends PreparedStatement
{
  /** Form of use for NCHAR, NVARCHAR2 and NCLOB binds. */
  short FORM_NCHAR = 2;

  void setFormOfUse(int parameterIndex, short form) throws SQLException;

  void setNUMBER(int parameterIndex, NUMBER value) throws SQLException;
}
