/*
 * Stand-in for the driver's oracle.sql.Datum: a database value held as the bytes of its
 * database layout. Only the members this project calls.
 */
package oracle.sql;

public abstract class Datum
{
  private final byte[] data;

  public Datum(byte[] bytes)
  {
    this.data = bytes;
  }

  /**
   * The bytes themselves, not a copy.
   */
  public byte[] shareBytes()
  {
    return data;
  }
}
