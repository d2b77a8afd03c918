/*
 * Stand-in for the driver's oracle.sql.INTERVALYM: a INTERVAL YEAR TO MONTH value, 5 bytes.
 * Only the members this project calls.
 */
package oracle.sql;

public class INTERVALYM extends Datum
{
  public INTERVALYM(byte[] bytes)
  {
    super(bytes);
  }
}
