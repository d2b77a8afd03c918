/*
 * Wraps an Oracle TIMESTAMP in a temporal datum held by the nested OraTIMESTAMPImpl, built by
 * static factories from a Calendar with optional nanos precision, an oracle.sql.TIMESTAMP or a
 * java.util.Date, each returning null for null input. Unlike the DATE wrapper it keeps nanos:
 * getDatum packs 7 bytes when nanos are zero and 11 when they are positive, the last four holding
 * nanos big-endian. Time zones are overlaid on the implementation, and setSessionTimeZone records
 * whether a real session zone was given.
 */
package oracle.dbtools.raptor.datatypes.objects;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.dbtools.raptor.nls.FormatType;
import oracle.dbtools.raptor.nls.OraConversions;
import oracle.dbtools.raptor.nls.OraTIMESTAMPFormat;
import oracle.dbtools.raptor.nls.OracleNLSProvider;
import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;

public class OraTIMESTAMP extends OraTemporalDatum
{
  public static OraTIMESTAMP getInstance()
  {
    OraTIMESTAMP ts = getInstance(Calendar.getInstance());
    if (ts != null)
      ts.setNow();
    return ts;
  }

  public static OraTIMESTAMP getInstance(Calendar mnow, Integer nanoPrecision)
  {
    return mnow!=null ? new OraTIMESTAMP(new OraTIMESTAMPImpl(UTC, mnow, nanoPrecision)) : null;
  }

  public static OraTIMESTAMP getInstance(Calendar mnow)
  {
    // Passes a null precision on to the implementation constructor.
    return getInstance(mnow, null);
  }

  public static OraTIMESTAMP getInstance(TIMESTAMP mdatum)
  {
    return mdatum!=null ? new OraTIMESTAMP(new OraTIMESTAMPImpl(UTC, mdatum)) : null;
  }

  public static OraTIMESTAMP getInstance(Date mnow)
  {
    // A Timestamp is used as it is, keeping its nanos; any other Date becomes a Timestamp from its
    // milliseconds.
    return mnow!=null ? new OraTIMESTAMP(new OraTIMESTAMPImpl(UTC, mnow instanceof Timestamp ? (Timestamp)mnow : new Timestamp(mnow.getTime()))) : null;
  }

  protected OraTIMESTAMP(OraTIMESTAMPImpl mdatumImpl)
  {
    super(mdatumImpl);
  }

  public boolean timeZoneOverlayed()
  {
    return true;
  }

  public void setTimeZone(TimeZone mTimeZone)
  {
    this.datumImpl.overlayTimeZone(mTimeZone);
  }

  public void setSessionTimeZone(TimeZone tz)
  {
    // A null zone falls back to UTC and clears sessionTimeZoneAdjusted.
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

  public TIMESTAMP getDatum()
  {
    // Example: nanos 0 give a 7-byte array, nanos 500,000,000 an 11-byte one.
    byte[] bytes = new byte[this.datumImpl.getNanos() > 0 ? 11 : 7];

    this.datumImpl.packDatumBytes(bytes);

    return new TIMESTAMP(bytes);
  }

  public String toString()
  {
    try
    {
      OraTIMESTAMPFormat format = new OraTIMESTAMPFormat(new OracleNLSProvider(null).getTimeStampFormat(FormatType.GENERIC), OraLocaleInfo.getInstance(Locale.US));

      return format.format(getDatum());
    }
    catch (Exception e)
    {
    }
    return super.toString();
  }

  protected static class OraTIMESTAMPImpl extends OraTemporalDatum.OraTemporalDatumImpl
  {
    protected OraTIMESTAMPImpl(TimeZone mTimeZone, Calendar mnow, Integer nanoPrecision)
    {
      super(mTimeZone, mnow, nanoPrecision);
    }

    protected OraTIMESTAMPImpl(TimeZone mTimeZone, Datum mdatum)
    {
      super(mTimeZone, mdatum);
    }

    protected OraTIMESTAMPImpl(TimeZone mTimeZone, Timestamp mnow)
    {
      super(mTimeZone, mnow);
    }

    protected int getDatumLength(int nanoPrecision)
    {
      // Precision 0 gives 7 bytes; any positive precision gives 11.
      return nanoPrecision > 0 ? 11 : 7;
    }

    protected boolean isDatumLengthValid(int mdatumLength)
    {
      return (mdatumLength == 11) || (mdatumLength == 7);
    }

    protected void unpackDatumBytes(byte[] mbytes)
    {
      super.unpackDatumBytes(mbytes);
      // A 7-byte datum leaves nanos as the superclass unpacked them; longer ones decode bytes 7 to
      // 10.
      if (mbytes.length > 7)
        setNanos(unpackNanos(mbytes));
    }

    protected void packDatumBytes(byte[] mbytes)
    {
      super.packDatumBytes(mbytes);

      int nanos = getNanos();
      // Nanos are written when positive or when the buffer reaches past byte 6, so an 11-byte
      // buffer with zero nanos gets explicit zero bytes.
      if ((nanos > 0) || (mbytes.length > 7))
        packNanos(mbytes, nanos);
    }

    private static int unpackNanos(byte[] mbytes)
    {
      return OraConversions.convertNanos(mbytes);
    }

    /**
     * Writes nanos big-endian: 500,000,000 is 0x1DCD6500, stored as 1D CD 65 00.
     */
    private static void packNanos(byte[] mbytes, int nanos)
    {
      mbytes[7] = (byte)(nanos >> 24 & 0xFF);
      mbytes[8] = (byte)(nanos >> 16 & 0xFF);
      mbytes[9] = (byte)(nanos >> 8 & 0xFF);
      mbytes[10] = (byte)(nanos & 0xFF);
    }
  }
}
