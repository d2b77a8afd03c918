/*
 * Stand-in for the driver's oracle.sql.TIMESTAMPTZ: a TIMESTAMP WITH TIME ZONE value, 13 bytes (UTC date-time, nanos, zone).
 * Only the members this project calls.
 */
package oracle.sql;

public class TIMESTAMPTZ extends Datum
{
  public TIMESTAMPTZ(byte[] bytes)
  {
    super(bytes);
  }
}
