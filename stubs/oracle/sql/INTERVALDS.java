/*
 * Stand-in for the driver's oracle.sql.INTERVALDS: a INTERVAL DAY TO SECOND value, 11 bytes.
 * Only the members this project calls.
 */
package oracle.sql;

public class INTERVALDS extends Datum
{
  public INTERVALDS(byte[] bytes)
  {
    super(bytes);
  }
}
