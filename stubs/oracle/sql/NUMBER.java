/*
 * Stand-in for the driver's oracle.sql.NUMBER: a database number, held as a BigDecimal.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NUMBER
{
  private final BigDecimal value;

  public NUMBER(BigInteger value)
  {
    this.value = new BigDecimal(value);
  }

  /** The value the stand-in's statements bind (OraclePreparedStatement.setNUMBER). */
  public BigDecimal bigDecimalValue()
  {
    return value;
  }
}
