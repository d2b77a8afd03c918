/*
 * Represents a year-to-month interval as an int field array whose slots are sign, years and
 * months, in the order YMMetadata lists. Values come from two integers or from the 5-byte
 * INTERVALYM form, and getDatum packs the fields back into 5 bytes: years as a 4-byte big-endian
 * word offset by Integer.MIN_VALUE, then months as one byte offset by 60. normalize carries whole
 * multiples of 12 months into years. toString formats the packed datum in the US locale and uses
 * the superclass text if that throws.
 */
package oracle.dbtools.raptor.datatypes.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.nls.OraINTERVALYMFormat;
import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.INTERVALYM;

public class OraINTERVALYM extends OraIntervalDatum
{
  public static final int SIZE_INTERVALYM = 5;
  public static final int BYTE_YEAR1 = 0;
  public static final int BYTE_YEAR2 = 1;
  public static final int BYTE_YEAR3 = 2;
  public static final int BYTE_YEAR4 = 3;
  public static final int BYTE_MONTH = 4;
  private static final int INTERVALBYTEOFFSET = 60;
  private static final int INTERVALWORDOFFSET = -2147483648;

  public static OraINTERVALYM getInstance()
  {
    // Zero years and months, with the sign slot also 0.
    return getInstance(0, 0);
  }

  public static OraINTERVALYM getInstance(int myears, int mmonths)
  {
    return new OraINTERVALYM(new OraINTERVALYMImpl(myears, mmonths));
  }

  public static OraINTERVALYM getInstance(INTERVALYM mdatum)
  {
    return mdatum!=null ? new OraINTERVALYM(new OraINTERVALYMImpl(mdatum)) : null;
  }

  protected OraINTERVALYM(OraINTERVALYMImpl mintervalImpl)
  {
    super(mintervalImpl);
  }

  public boolean nanosSupported()
  {
    return false;
  }

  public INTERVALYM getDatum()
  {
    byte[] bytes = ((OraINTERVALYMImpl)this.datumImpl).getDatumBytes();
    return new INTERVALYM(bytes);
  }

  public String toString()
  {
    try
    {
      OraINTERVALYMFormat format = new OraINTERVALYMFormat(OraLocaleInfo.getInstance(Locale.US));

      return format.format(getDatum());
    }
    catch (Exception e)
    {
    }
    return super.toString();
  }

  protected static class OraINTERVALYMImpl extends OraIntervalDatum.OraIntervalDatumImpl
  {
    protected OraINTERVALYMImpl(int myears, int mmonths)
    {
      super(new YMMetadata(), getFieldArray(myears, mmonths), 1, 2, 2, 9);
    }

    protected OraINTERVALYMImpl(INTERVALYM mdatum)
    {
      // getFieldArray reads indices 0 to 4, so a shorter shared array throws
      // ArrayIndexOutOfBoundsException.
      super(new YMMetadata(), getFieldArray(mdatum.shareBytes()), 1, 2, 2, 9);
    }

    protected static int[] getFieldArray(int myears, int mmonths)
    {
      // The sign slot is always 0 here.
      return new int[] { 0, myears, mmonths };
    }

    protected static int[] getFieldArray(byte[] mbytes)
    {

      // Example: bytes 80 00 00 03 give 0x80000003, which less Integer.MIN_VALUE is 3 years.
      int myears = (mbytes[0] & 0xFF) << 24 | (mbytes[1] & 0xFF) << 16 | (mbytes[2] & 0xFF) << 8 | mbytes[3] & 0xFF;

      myears -= INTERVALWORDOFFSET;

      // The byte is used signed before removing the offset: byte 65 gives 5 months.
      int mmonths = mbytes[4] - INTERVALBYTEOFFSET;

      return getFieldArray(myears, mmonths);
    }

    protected byte[] getDatumBytes()
    {
      byte[] bytes = new byte[SIZE_INTERVALYM];

      // Fields are multiplied by this sign before encoding: with sign -1, 1 year and 2 months,
      // years give -1 + Integer.MIN_VALUE = 0x7FFFFFFF (7F FF FF FF) and months give 58.
      int sign = get(0);

      int x = get(1) * sign + INTERVALWORDOFFSET;

      bytes[0] = (byte)(x >> 24 & 0xFF);
      bytes[1] = (byte)(x >> 16 & 0xFF);
      bytes[2] = (byte)(x >> 8 & 0xFF);
      bytes[3] = (byte)(x & 0xFF);

      x = get(2) * sign + INTERVALBYTEOFFSET;

      bytes[4] = (byte)(x & 0xFF);

      return bytes;
    }

    public void normalize()
    {
      int myears = get(1);
      int mmonths = get(2);

      // Division truncates toward zero: 14 months become 1 year and 2 months, and -14 become -1
      // year and -2 months.
      int monthCarry = mmonths / 12;
      if (monthCarry != 0)
      {
        myears += monthCarry;
        mmonths -= monthCarry * 12;
      }

      set(2, mmonths);
      set(1, myears);
    }

    /**
     * Lists SIGN, YEARS and MONTHS in slot order, matching indices 0 to 2 used by get and set.
     */
    protected static class YMMetadata extends OraIntervalDatum.MetaData
    {
      private ArrayList<OraIntervalDatum.Field> fieldMetaData = new ArrayList(3);

      private YMMetadata()
      {
        this.fieldMetaData.add(OraIntervalDatum.Field.SIGN);
        this.fieldMetaData.add(OraIntervalDatum.Field.YEARS);
        this.fieldMetaData.add(OraIntervalDatum.Field.MONTHS);
      }

      protected List<OraIntervalDatum.Field> getFieldList()
      {
        return this.fieldMetaData;
      }

      /**
       * Copies the list so the clone can change its own list without touching this one.
       */
      public Object clone()
      {
        OraINTERVALYM.OraINTERVALYMImpl.YMMetadata mclone = (OraINTERVALYM.OraINTERVALYMImpl.YMMetadata)super.clone();

        mclone.fieldMetaData = ((ArrayList)this.fieldMetaData.clone());

        return mclone;
      }
    }
  }
}
