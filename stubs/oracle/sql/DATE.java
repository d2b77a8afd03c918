/*
 * Stand-in for the driver's oracle.sql.DATE: a DATE value, 7 bytes.
 * Only the members this project calls.
 */
package oracle.sql;

public class DATE extends Datum
{
  public DATE(byte[] bytes)
  {
    super(bytes);
  }
}
