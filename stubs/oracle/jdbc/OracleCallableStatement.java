/*
 * Stand-in for the driver's oracle.jdbc.OracleCallableStatement. Implemented by the stand-in's
 * statements (StandInSession, and StandInStatement for PL/SQL blocks).
 */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
}
