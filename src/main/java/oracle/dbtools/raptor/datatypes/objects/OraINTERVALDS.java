/*
 * Represents a day-to-second interval as an int field array whose slots are sign, days, hours,
 * minutes, seconds and nanos, in the order DSMetadata lists. Values come from five integers or
 * from the 11-byte INTERVALDS form, and getDatum packs the fields back into 11 bytes. Days and
 * nanos are stored as 4-byte big-endian words offset by Integer.MIN_VALUE; hours, minutes and
 * seconds are single bytes offset by 60. normalize rounds nanos to the fractional precision and
 * carries overflow upward into seconds, minutes, hours and days.
 */
package oracle.dbtools.raptor.datatypes.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.nls.OraINTERVALDSFormat;
import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.INTERVALDS;

public class OraINTERVALDS extends OraIntervalDatum
{
  /**
   * Byte positions within the 11-byte encoding.
   */
  public static final int SIZE_INTERVALDS = 11;
  public static final int BYTE_DAY1 = 0;
  public static final int BYTE_DAY2 = 1;
  public static final int BYTE_DAY3 = 2;
  public static final int BYTE_DAY4 = 3;
  public static final int BYTE_HOUR = 4;
  public static final int BYTE_MINUTE = 5;
  public static final int BYTE_SECOND = 6;
  public static final int BYTE_NANOS1 = 7;
  public static final int BYTE_NANOS2 = 8;
  public static final int BYTE_NANOS3 = 9;
  public static final int BYTE_NANOS4 = 10;
  private static final int INTERVALBYTEOFFSET = 60;
  /**
   * Adding Integer.MIN_VALUE flips the top bit, so 0 days encodes as 0x80000000 (bytes 80 00 00
   * 00).
   */
  private static final int INTERVALWORDOFFSET = -2147483648;

  public static OraINTERVALDS getInstance()
  {
    // All fields are 0, including the sign slot.
    return getInstance(0, 0, 0, 0, 0);
  }

  public static OraINTERVALDS getInstance(int mdays, int mhours, int mminutes, int mseconds, int mnanos)
  {
    return new OraINTERVALDS(new OraINTERVALDSImpl(mdays, mhours, mminutes, mseconds, mnanos));
  }

  public static OraINTERVALDS getInstance(INTERVALDS mdatum)
  {
    return mdatum!=null ? new OraINTERVALDS(new OraINTERVALDSImpl(mdatum)) : null;
  }

  protected OraINTERVALDS(OraINTERVALDSImpl mintervalImpl)
  {
    super(mintervalImpl);
  }

  public boolean nanosSupported()
  {
    return true;
  }

  public INTERVALDS getDatum()
  {
    byte[] bytes = ((OraINTERVALDSImpl)this.datumImpl).getDatumBytes();
    return new INTERVALDS(bytes);
  }

  public String toString()
  {
    try
    {
      OraINTERVALDSFormat format = new OraINTERVALDSFormat(OraLocaleInfo.getInstance(Locale.US));

      return format.format(getDatum());
    }
    catch (Exception e)
    {
    }
    return super.toString();
  }

  protected static class OraINTERVALDSImpl extends OraIntervalDatum.OraIntervalDatumImpl
  {
    protected OraINTERVALDSImpl(int mdays, int mhours, int mminutes, int mseconds, int mnanos)
    {
      super(new DSMetadata(), getFieldArray(mdays, mhours, mminutes, mseconds, mnanos), 1, 2, 4, 9);
    }

    protected OraINTERVALDSImpl(INTERVALDS mdatum)
    {
      // getFieldArray reads indices 0 to 10 of the shared bytes, so an array shorter than 11
      // throws ArrayIndexOutOfBoundsException.
      super(new DSMetadata(), getFieldArray(mdatum.shareBytes()), 1, 2, 4, 9);
    }

    protected static int[] getFieldArray(int mdays, int mhours, int mminutes, int mseconds, int mnanos)
    {
      // The sign slot is always 0 here.
      return new int[] { 0, mdays, mhours, mminutes, mseconds, mnanos };
    }

    protected static int[] getFieldArray(byte[] mbytes)
    {
      // Example: bytes 80 00 00 05 give 0x80000005, and subtracting Integer.MIN_VALUE wraps this
      // back to 5 days.
      int mdays = (mbytes[0] & 0xFF) << 24 | (mbytes[1] & 0xFF) << 16 | (mbytes[2] & 0xFF) << 8 | mbytes[3] & 0xFF;

      mdays -= INTERVALWORDOFFSET;

      // The byte is used as a signed value before removing the offset: byte 70 gives 10 hours.
      int mhours = mbytes[4] - INTERVALBYTEOFFSET;

      int mminutes = mbytes[5] - INTERVALBYTEOFFSET;

      int mseconds = mbytes[6] - INTERVALBYTEOFFSET;

      int nanos = (mbytes[7] & 0xFF) << 24 | (mbytes[8] & 0xFF) << 16 | (mbytes[9] & 0xFF) << 8 | mbytes[10] & 0xFF;

      int mnanos = nanos - INTERVALWORDOFFSET;

      return getFieldArray(mdays, mhours, mminutes, mseconds, mnanos);
    }

    protected byte[] getDatumBytes()
    {
      byte[] bytes = new byte[SIZE_INTERVALDS];

      // Each field is multiplied by the sign in slot 0 before its offset is added.
      int sign = get(0);

      // Example with sign 1 and 2 days: 2 + Integer.MIN_VALUE is 0x80000002, written as 80 00 00
      // 02.
      int x = get(1) * sign + INTERVALWORDOFFSET;

      bytes[0] = (byte)(x >> 24 & 0xFF);
      bytes[1] = (byte)(x >> 16 & 0xFF);
      bytes[2] = (byte)(x >> 8 & 0xFF);
      bytes[3] = (byte)(x & 0xFF);

      // With sign -1 and 3 hours the byte is -3 + 60 = 57.
      x = get(2) * sign + INTERVALBYTEOFFSET;

      bytes[4] = (byte)x;

      x = get(3) * sign + INTERVALBYTEOFFSET;

      bytes[5] = (byte)x;

      x = get(4) * sign + INTERVALBYTEOFFSET;

      bytes[6] = (byte)(x & 0xFF);

      // Nanos use the same offset word encoding as days, in bytes 7 to 10.
      x = get(5) * sign + INTERVALWORDOFFSET;

      bytes[7] = (byte)(x >> 24 & 0xFF);
      bytes[8] = (byte)(x >> 16 & 0xFF);
      bytes[9] = (byte)(x >> 8 & 0xFF);
      bytes[10] = (byte)(x & 0xFF);

      return bytes;
    }

    public void normalize()
    {
      int mdays = get(1);
      int mhours = get(2);
      int mminutes = get(3);
      int mseconds = get(4);
      int mnanos = get(5);

      // With fractional precision 2 this is 10^7, the smallest nanos step kept.
      int nanoEpsilon = (int)Math.pow(10.0D, 9 - getFractionalPrecision());

      // Nanos are rounded to that step, and dividing by 10^9 gives the whole seconds they contain;
      // e.g. at precision 9, nanos 1,500,000,000 give 1, so seconds grow by 1 and nanos drop to
      // 500,000,000.
      int nanosRound = (int)(Math.round(mnanos * 1.0D / nanoEpsilon) * nanoEpsilon) / 1000000000;
      if (nanosRound != 0)
      {
        mseconds += nanosRound;
        mnanos -= nanosRound * 1000000000;
      }

      // Integer division truncates toward zero, so 130 seconds become 2 minutes and 10 seconds,
      // and -75 seconds become -1 minute and -15 seconds.
      int secondCarry = mseconds / 60;
      if (secondCarry != 0)
      {
        mminutes += secondCarry;
        mseconds -= secondCarry * 60;
      }

      int minuteCarry = mminutes / 60;
      if (minuteCarry != 0)
      {
        mhours += minuteCarry;
        mminutes -= minuteCarry * 60;
      }

      // Example: 50 hours carry 2 days and leave 2 hours.
      int hourCarry = mhours / 24;
      if (hourCarry != 0)
      {
        mdays += hourCarry;
        mhours -= hourCarry * 24;
      }

      set(5, mnanos);
      set(4, mseconds);
      set(3, mminutes);
      set(2, mhours);
      set(1, mdays);
    }

    /**
     * Lists the field kinds in slot order, so index 0 is SIGN through index 5 NANOS, matching the
     * get and set indices above.
     */
    protected static class DSMetadata extends OraIntervalDatum.MetaData
    {
      private ArrayList<OraIntervalDatum.Field> fieldMetaData = new ArrayList(6);

      private DSMetadata()
      {
        this.fieldMetaData.add(OraIntervalDatum.Field.SIGN);
        this.fieldMetaData.add(OraIntervalDatum.Field.DAYS);
        this.fieldMetaData.add(OraIntervalDatum.Field.HOURS);
        this.fieldMetaData.add(OraIntervalDatum.Field.MINUTES);
        this.fieldMetaData.add(OraIntervalDatum.Field.SECONDS);
        this.fieldMetaData.add(OraIntervalDatum.Field.NANOS);
      }

      protected List<OraIntervalDatum.Field> getFieldList()
      {
        return this.fieldMetaData;
      }

      /**
       * Gives the clone its own list, so changing one list leaves the other alone, while the Field
       * elements are shared.
       */
      public Object clone()
      {
        OraINTERVALDS.OraINTERVALDSImpl.DSMetadata mclone = (OraINTERVALDS.OraINTERVALDSImpl.DSMetadata)super.clone();

        mclone.fieldMetaData = ((ArrayList)this.fieldMetaData.clone());

        return mclone;
      }
    }
  }
}
