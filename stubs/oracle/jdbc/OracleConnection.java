/*
 * Stand-in for the driver's oracle.jdbc.OracleConnection. The runner only tests connections with
 * instanceof; the connections OracleDriver hands out (StandInSession) implement it.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
}
