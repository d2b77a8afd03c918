package oracle.dbtools.raptor.datatypes.objects;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.dbtools.raptor.nls.OraConversions;
import oracle.sql.Datum;

/**
 * Base of the date and timestamp values. The value lives in an impl: an instant to the second in
 * a time zone, the nanos and the fractional precision.
 */
public abstract class OraTemporalDatum implements Cloneable
{
  protected static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  protected OraTemporalDatumImpl datumImpl;

  /**
   * True once a session time zone has been applied to the value.
   */
  protected boolean sessionTimeZoneAdjusted;

  protected OraTemporalDatum(OraTemporalDatumImpl datumImpl)
  {
    this(datumImpl, false);
  }

  protected OraTemporalDatum(OraTemporalDatumImpl datumImpl, boolean sessionTimeZoneAdjusted)
  {
    this.datumImpl = datumImpl;
    this.sessionTimeZoneAdjusted = sessionTimeZoneAdjusted;
  }

  /**
   * A value whose zone is overlayed (DATE, TIMESTAMP) keeps no instant, only a wall clock.
   */
  public boolean timeZoneOverlayed()
  {
    return false;
  }

  /**
   * Sets the value to the current time, zones kept. A value with an overlayed zone takes the wall
   * clock of this machine's zone, as the database's own clock reads there.
   */
  public void setNow()
  {
    datumImpl.setNow(timeZoneOverlayed() ? TimeZone.getDefault() : null);
  }

  /**
   * Shows the same instant in another zone.
   */
  public void setTimeZone(TimeZone timeZone)
  {
    datumImpl.setTimeZone(timeZone);
  }

  public TimeZone getTimeZone()
  {
    return datumImpl.getTimeZone();
  }

  public abstract void setSessionTimeZone(TimeZone sessionTZ);

  public TimeZone getSessionTimeZone()
  {
    return sessionTimeZoneAdjusted ? getTimeZone() : null;
  }

  public Object clone()
  {
    try
    {
      OraTemporalDatum datum = (OraTemporalDatum)super.clone();
      datum.datumImpl = (OraTemporalDatumImpl)datumImpl.clone();
      return datum;
    }
    catch (CloneNotSupportedException e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * Copies the other value into this one's impl.
   */
  public void replicate(OraTemporalDatum entity)
  {
    OraTemporalDatumImpl other = entity.datumImpl;
    datumImpl.calendar = (GregorianCalendar)other.calendar.clone();
    datumImpl.nanos = other.nanos;
    datumImpl.fractionalPrecision = other.fractionalPrecision;
    sessionTimeZoneAdjusted = entity.sessionTimeZoneAdjusted;
  }

  protected static boolean areEqual(TimeZone zone1, TimeZone zone2)
  {
    if (zone1 == null || zone2 == null)
      return zone1 == zone2;
    return zone1.getID().equals(zone2.getID()) && zone1.hasSameRules(zone2);
  }

  protected static abstract class OraTemporalDatumImpl implements Cloneable
  {
    /**
     * The value to the whole second; its zone is the zone the value is shown in.
     */
    private GregorianCalendar calendar;
    private int nanos;
    private int fractionalPrecision;

    /**
     * Keeps the instant of the calendar, shown in the zone; a null precision is the database's
     * default of 6.
     */
    protected OraTemporalDatumImpl(TimeZone timeZone, Calendar calendar, Integer nanoPrecision)
    {
      this.calendar = new GregorianCalendar(timeZone);
      setInstant(calendar.getTimeInMillis(), 0);
      setFractionalPrecision(nanoPrecision != null ? nanoPrecision.intValue() : 6);
    }

    /**
     * Reads the datum's bytes as a wall clock in the zone.
     */
    protected OraTemporalDatumImpl(TimeZone timeZone, Datum datum)
    {
      byte[] bytes = datum.shareBytes();
      if (!isDatumLengthValid(bytes.length))
        throw new IllegalArgumentException(String.valueOf(bytes.length));
      this.calendar = new GregorianCalendar(timeZone);
      this.fractionalPrecision = bytes.length > 7 ? 9 : 0;
      unpackDatumBytes(bytes);
    }

    protected OraTemporalDatumImpl(TimeZone timeZone, Timestamp timestamp)
    {
      this.calendar = new GregorianCalendar(timeZone);
      // getTime() already holds the milliseconds of getNanos().
      setInstant(timestamp.getTime() - timestamp.getNanos() / 1000000, timestamp.getNanos());
      this.fractionalPrecision = 9;
    }

    private void setInstant(long millis, int nanos)
    {
      long seconds = Math.floorDiv(millis, 1000L);
      this.calendar.setTimeInMillis(seconds * 1000L);
      this.nanos = (int)(millis - seconds * 1000L) * 1000000 + nanos;
    }

    void setNow(TimeZone wallClockZone)
    {
      if (wallClockZone == null)
      {
        setInstant(System.currentTimeMillis(), 0);
      }
      else
      {
        TimeZone timeZone = calendar.getTimeZone();
        calendar.setTimeZone(wallClockZone);
        setInstant(System.currentTimeMillis(), 0);
        overlayTimeZone(timeZone);
      }
      setFractionalPrecision(fractionalPrecision);
    }

    /**
     * Sets the precision and rounds the nanos to it; a round up to a whole second carries.
     */
    protected void setFractionalPrecision(int precision)
    {
      this.fractionalPrecision = precision;
      int step = (int)Math.pow(10.0D, 9 - precision);
      long rounded = Math.round(nanos * 1.0D / step) * step;
      if (rounded >= 1000000000L)
      {
        calendar.add(Calendar.SECOND, 1);
        rounded -= 1000000000L;
      }
      this.nanos = (int)rounded;
    }

    protected abstract boolean isDatumLengthValid(int length);

    /**
     * Bytes 0-6: century and year of century (each +100), month, day, hour, minute and second
     * (each +1), read as the wall clock in the current zone.
     */
    protected void unpackDatumBytes(byte[] bytes)
    {
      setFields(OraConversions.toFields(bytes));
      this.nanos = 0;
    }

    protected void packDatumBytes(byte[] bytes)
    {
      int[] fields = getFields();
      bytes[0] = (byte)(fields[0] / 100 + 100);
      bytes[1] = (byte)(fields[0] % 100 + 100);
      for (int i = 1; i < 6; i++)
        bytes[i + 1] = (byte)(fields[i] + (i < 3 ? 0 : 1));
    }

    /**
     * Year (negative before Christ), month 1-12, day, hour, minute, second and nanos of the wall
     * clock.
     */
    private int[] getFields()
    {
      return OraConversions.toFields(calendar.getTimeInMillis(), calendar.getTimeZone(), nanos);
    }

    private void setFields(int[] fields)
    {
      calendar.setTimeInMillis(OraConversions.toMillis(fields, calendar.getTimeZone()));
    }

    protected int getNanos()
    {
      return nanos;
    }

    protected void setNanos(int nanos)
    {
      this.nanos = nanos;
    }

    protected TimeZone getTimeZone()
    {
      return calendar.getTimeZone();
    }

    /**
     * Keeps the instant; a null zone changes nothing.
     */
    protected void setTimeZone(TimeZone timeZone)
    {
      if (timeZone != null)
        calendar.setTimeZone(timeZone);
    }

    /**
     * Keeps the wall clock and changes the zone.
     */
    protected void overlayTimeZone(TimeZone timeZone)
    {
      if (timeZone != null)
      {
        int[] fields = getFields();
        calendar.setTimeZone(timeZone);
        setFields(fields);
      }
    }

    protected long getTimeInMillis()
    {
      return calendar.getTimeInMillis();
    }

    public Object clone()
    {
      try
      {
        OraTemporalDatumImpl impl = (OraTemporalDatumImpl)super.clone();
        impl.calendar = (GregorianCalendar)calendar.clone();
        return impl;
      }
      catch (CloneNotSupportedException e)
      {
        throw new AssertionError(e);
      }
    }
  }
}
