/*
 * Stand-in for the driver's oracle.jdbc.OracleTypes: the type codes the script runner registers
 * OUT binds with that java.sql.Types lacks. The values are the stand-in's own.
 */
package oracle.jdbc;

public class OracleTypes
{
  public static final int CURSOR = -1001;
  public static final int BINARY_FLOAT = 1001;
  public static final int BINARY_DOUBLE = 1002;
}
