/*
 * Stand-in for the driver's oracle.sql.TIMESTAMPLTZ: a TIMESTAMP WITH LOCAL TIME ZONE value, 7 or 11 bytes in the database zone.
 * Only the members this project calls.
 */
package oracle.sql;

public class TIMESTAMPLTZ extends Datum
{
  public TIMESTAMPLTZ(byte[] bytes)
  {
    super(bytes);
  }
}
