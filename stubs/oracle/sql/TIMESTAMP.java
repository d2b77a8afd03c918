/*
 * Stand-in for the driver's oracle.sql.TIMESTAMP: a TIMESTAMP value, 7 or 11 bytes.
 * Only the members this project calls.
 */
package oracle.sql;

public class TIMESTAMP extends Datum
{
  public TIMESTAMP(byte[] bytes)
  {
    super(bytes);
  }
}
