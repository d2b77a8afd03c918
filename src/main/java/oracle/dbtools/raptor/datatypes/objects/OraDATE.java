/*
 * Wraps an Oracle DATE value in a temporal datum whose state is held by the nested OraDATEImpl,
 * built by static factories from a Calendar, an oracle.sql.DATE or a java.util.Date, each
 * returning null for null input. Every implementation constructor sets fractional precision to 0,
 * and getDatum packs the state into a fixed 7-byte array. toString formats that datum with the
 * generic NLS date format in the US locale and falls back to the superclass text if formatting
 * throws.
 */
package oracle.dbtools.raptor.datatypes.objects;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.dbtools.raptor.nls.FormatType;
import oracle.dbtools.raptor.nls.OraDATEFormat;
import oracle.dbtools.raptor.nls.OracleNLSProvider;
import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.DATE;
import oracle.sql.Datum;

public class OraDATE extends OraTemporalDatum
{
  public static OraDATE getInstance()
  {
    // Starts from the current Calendar and then calls setNow on the result.
    OraDATE d = getInstance(Calendar.getInstance());
    if (d != null)
     d.setNow();
    return d;
  }

  public static OraDATE getInstance(Calendar mnow)
  {
    return mnow!=null ? new OraDATE(new OraDATEImpl(UTC, mnow, null)) : null;
  }

  public static OraDATE getInstance(DATE mdatum)
  {
    return mdatum!=null ? new OraDATE(new OraDATEImpl(UTC, mdatum)) : null;
  }

  public static OraDATE getInstance(Date mnow)
  {
    // A Timestamp is passed on as it is; any other Date is turned into a new Timestamp from its
    // millisecond value.
    return mnow!=null ? new OraDATE(new OraDATEImpl(UTC, mnow instanceof Timestamp ? (Timestamp)mnow : new Timestamp(mnow.getTime()))) : null;
  }

  protected OraDATE(OraDATEImpl mdatumImpl)
  {
    super(mdatumImpl);
  }

  public boolean nanosSupported()
  {
    return false;
  }

  public boolean timeZoneOverlayed()
  {
    return true;
  }

  public void setTimeZone(TimeZone mTimeZone)
  {
    this.datumImpl.overlayTimeZone(mTimeZone);
  }

  /**
   * A null zone resets the overlay to UTC and clears sessionTimeZoneAdjusted; any other zone is
   * overlaid and sets the flag.
   */
  public void setSessionTimeZone(TimeZone tz)
  {
    if (tz == null)
    {
      setTimeZone(UTC);
      this.sessionTimeZoneAdjusted = false;
    }
    else
    {
      setTimeZone(tz);
      this.sessionTimeZoneAdjusted = true;
    }
  }

  public DATE getDatum()
  {
    // The fixed 7-byte form that isDatumLengthValid accepts.
    byte[] bytes = new byte[7];
    this.datumImpl.packDatumBytes(bytes);

    return new DATE(bytes);
  }

  public String toString()
  {
    try
    {
      OraDATEFormat format = new OraDATEFormat(new OracleNLSProvider(null).getDateFormat(FormatType.GENERIC), OraLocaleInfo.getInstance(Locale.US));

      return format.format(getDatum());
    }
    catch (Exception e)
    {
    }
    // Reached only when building the format or formatting throws.
    return super.toString();
  }

  protected static class OraDATEImpl extends OraTemporalDatum.OraTemporalDatumImpl
  {
    protected OraDATEImpl(TimeZone mTimeZone, Calendar mnow, Integer nanoPrecision)
    {
      super(mTimeZone, mnow, nanoPrecision);

      setFractionalPrecision(0);
    }

    protected OraDATEImpl(TimeZone mTimeZone, Datum mdatum)
    {
      super(mTimeZone, mdatum);

      setFractionalPrecision(0);
    }

    protected OraDATEImpl(TimeZone mTimeZone, Timestamp mnow)
    {
      super(mTimeZone, mnow);

      setFractionalPrecision(0);
    }

    protected int getDatumLength(int nanoPrecision)
    {
      // The length is 7 whatever precision is asked for.
      return 7;
    }

    protected boolean isDatumLengthValid(int mdatumLength)
    {
      return mdatumLength == 7;
    }
  }
}
