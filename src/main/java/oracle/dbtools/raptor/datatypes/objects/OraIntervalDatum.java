package oracle.dbtools.raptor.datatypes.objects;

import java.math.BigInteger;
import java.util.List;

/**
 * Base of the interval values. The impl holds one int per field; slot 0 holds the sign (+1 or -1)
 * and the other slots the sizes of the fields.
 */
public abstract class OraIntervalDatum
{
  /**
   * The fields of an interval, each with how many of it make one of the field above it (0 for a
   * field with none above it).
   */
  public enum Field
  {
    SIGN(0), YEARS(0), MONTHS(12), DAYS(0), HOURS(24), MINUTES(60), SECONDS(60), NANOS(1000000000);

    private final int limit;

    Field(int limit)
    {
      this.limit = limit;
    }
  }

  protected OraIntervalDatumImpl datumImpl;

  protected OraIntervalDatum(OraIntervalDatumImpl datumImpl)
  {
    this.datumImpl = datumImpl;
  }

  /**
   * The order of an impl's slots.
   */
  protected static abstract class MetaData implements Cloneable
  {
    protected abstract List<Field> getFieldList();

    public Object clone()
    {
      try
      {
        return super.clone();
      }
      catch (CloneNotSupportedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  protected static abstract class OraIntervalDatumImpl
  {
    private final int[] fields;
    private final int fractionalPrecision;

    /**
     * The type is given as, for DAY(2) TO SECOND(9), the leading field's slot and digits, the slot
     * of the last whole field and the digits of the fraction. Fields may have mixed signs, such
     * as 1 day and -1 hour: the interval takes the sign of their sum, and a field against that
     * sign borrows from the one above it.
     */
    protected OraIntervalDatumImpl(MetaData metaData, int[] fields, int leadingField, int leadingPrecision, int trailingField, int fractionalPrecision)
    {
      this.fields = fields;
      this.fractionalPrecision = fractionalPrecision;

      List<Field> fieldList = metaData.getFieldList();
      BigInteger total = BigInteger.ZERO;
      for (int i = 1; i < fields.length; i++)
        total = total.multiply(BigInteger.valueOf(Math.max(fieldList.get(i).limit, 1))).add(BigInteger.valueOf(fields[i]));
      int sign = total.signum() < 0 ? -1 : 1;
      fields[0] = sign;
      for (int i = 1; i < fields.length; i++)
        fields[i] *= sign;
      for (int i = fields.length - 1; i > 1; i--)
      {
        if (fields[i] < 0)
        {
          int limit = fieldList.get(i).limit;
          int borrow = (int)((-(long)fields[i] + limit - 1) / limit);
          fields[i] += borrow * limit;
          fields[i - 1] -= borrow;
        }
      }
      normalize();
    }

    public int get(int slot)
    {
      return fields[slot];
    }

    public void set(int slot, int value)
    {
      fields[slot] = value;
    }

    public int getFractionalPrecision()
    {
      return fractionalPrecision;
    }

    /**
     * Carries each field over into the one above it.
     */
    public abstract void normalize();
  }
}
