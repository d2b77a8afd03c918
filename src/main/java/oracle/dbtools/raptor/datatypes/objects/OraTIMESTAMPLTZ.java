/*
 * Wraps an Oracle TIMESTAMP WITH LOCAL TIME ZONE value around an OraTIMESTAMPLTZImpl that is keyed
 * to a database time zone. The getInstance overloads build that impl from a Calendar, an
 * oracle.sql.TIMESTAMPLTZ or a java.util.Date, and then apply a session zone through
 * setSessionTimeZone. Where a zone is omitted, the JVM default stands in, and a missing session
 * zone copies the database zone. getDatum packs the value back into TIMESTAMPLTZ bytes in a chosen
 * database zone. toString formats it with both zones.
 */
package oracle.dbtools.raptor.datatypes.objects;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.dbtools.raptor.nls.FormatType;
import oracle.dbtools.raptor.nls.OraTIMESTAMPLTZFormat;
import oracle.dbtools.raptor.nls.OracleNLSProvider;
import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMPLTZ;

public class OraTIMESTAMPLTZ extends OraTemporalDatum {
  /**
   * Database zone, read from the impl at construction; getDatum() packs in it and toString hands
   * it to the formatter next to the session zone.
   */
  private TimeZone  dbTimeZone;
  
  public static OraTIMESTAMPLTZ getInstance()
  {
    return getInstance(TimeZone.getDefault());
  }
  
  public static OraTIMESTAMPLTZ getInstance(final TimeZone sessionTZ, final TimeZone dbTZ)
  {
    OraTIMESTAMPLTZ timestamp;
    
    // Calendar.getInstance(sessionTZ) only supplies a calendar; setNow then fills in the current
    // time.
    timestamp = getInstance(Calendar.getInstance(sessionTZ), null, sessionTZ, dbTZ);
    if (timestamp != null)
      timestamp.setNow();
    return timestamp;
  }
  
  public static OraTIMESTAMPLTZ getInstance(final TimeZone dbTZ)
  {
    // The one zone serves as both the session zone and the database zone.
    return getInstance(dbTZ, dbTZ);
  }
  
  public static OraTIMESTAMPLTZ getInstance(final Calendar calendar, final Integer precision, final TimeZone sessionTZ, final TimeZone dbTZ)
  {
    OraTIMESTAMPLTZ timestamp;
    
    // The precision argument reaches the impl as its third constructor argument, and a null
    // calendar yields null rather than an exception.
    timestamp = (calendar != null ? new OraTIMESTAMPLTZ(new OraTIMESTAMPLTZImpl(dbTZ, calendar, precision)) : null);
    if (timestamp != null)
      timestamp.setSessionTimeZone(sessionTZ);
    return timestamp;
  }
  
  public static OraTIMESTAMPLTZ getInstance(final Calendar calendar, final Integer precision, final TimeZone dbTZ)
  {
    return getInstance(calendar, precision, dbTZ, dbTZ);
  }
  
  public static OraTIMESTAMPLTZ getInstance(final Calendar calendar, final Integer precision)
  {
    return getInstance(calendar, precision, TimeZone.getDefault());
  }
  
  public static OraTIMESTAMPLTZ getInstance(final Calendar calendar, final TimeZone sessionTZ, final TimeZone dbTZ)
  {
    return getInstance(calendar, null, sessionTZ, dbTZ);
  }
  
  public static OraTIMESTAMPLTZ getInstance(final Calendar calendar, final TimeZone dbTZ)
  {
    return getInstance(calendar, dbTZ, dbTZ);
  }
  
  public static OraTIMESTAMPLTZ getInstance(final Calendar calendar)
  {
    return getInstance(calendar, TimeZone.getDefault());
  }
  
  public static OraTIMESTAMPLTZ getInstance(final TIMESTAMPLTZ datum, final TimeZone sessionTZ, final TimeZone dbTZ)
  {
    OraTIMESTAMPLTZ timestamp;
    
    timestamp = (datum != null ? new OraTIMESTAMPLTZ(new OraTIMESTAMPLTZImpl(dbTZ, datum)) : null);
    if (timestamp != null)
      timestamp.setSessionTimeZone(sessionTZ);
    return timestamp;
  }
  
  public static OraTIMESTAMPLTZ getInstance(final TIMESTAMPLTZ datum, final TimeZone dbTZ)
  {
    return getInstance(datum, dbTZ, dbTZ);
  }
  
  public static OraTIMESTAMPLTZ getInstance(final TIMESTAMPLTZ datum)
  {
    return getInstance(datum, TimeZone.getDefault());
  }
  
  public static OraTIMESTAMPLTZ getInstance(final Date date, final TimeZone sessionTZ, final TimeZone dbTZ)
  {
    OraTIMESTAMPLTZ timestamp;
    
    // A java.sql.Timestamp is passed as it is, so its nanoseconds are kept; any other Date is
    // rebuilt from its millisecond time.
    timestamp = (date != null ? new OraTIMESTAMPLTZ(new OraTIMESTAMPLTZImpl(dbTZ, (date instanceof Timestamp ? (Timestamp)date : new Timestamp(date.getTime())))) : null);
    if (timestamp != null)
      timestamp.setSessionTimeZone(sessionTZ);
    return timestamp;
  }
  
  public static OraTIMESTAMPLTZ getInstance(final Date date, final TimeZone dbTZ) {
    return getInstance(date, dbTZ, dbTZ);
  }
  
  public static OraTIMESTAMPLTZ getInstance(final Date date)
  {
    return getInstance(date, TimeZone.getDefault());
  }
  
  protected OraTIMESTAMPLTZ(final OraTIMESTAMPLTZImpl datumImpl)
  {
    super(datumImpl, true);
    dbTimeZone = datumImpl.getTimeZone();
  }
  
  @Override
  public Object clone()
  {
    OraTIMESTAMPLTZ timestamp;
    
    timestamp = (OraTIMESTAMPLTZ)super.clone();
    timestamp.dbTimeZone = dbTimeZone;
    return timestamp;
  }
  
  @Override
  public void replicate(OraTemporalDatum entity)
  {
    super.replicate(entity);
    // Only another OraTIMESTAMPLTZ carries a database zone; for any other entity type the current
    // one is left in place.
    if (entity instanceof OraTIMESTAMPLTZ)
      setDBTimeZone(((OraTIMESTAMPLTZ)entity).getDBTimeZone());
  }
  
  @Override
  public void setSessionTimeZone(final TimeZone sessionTZ)
  {
    // The session zone is not kept in a field here but goes through the inherited setTimeZone,
    // unlike dbTimeZone.
    setTimeZone(sessionTZ);
  }
  
  public final TimeZone getDBTimeZone()
  {
    return dbTimeZone;
  }
  
  public final void setDBTimeZone(final TimeZone dbTZ)
  {
    dbTimeZone = dbTZ;
  }
  
  public TIMESTAMPLTZ getDatum(final TimeZone dbTZ)
  {
    OraTIMESTAMPLTZImpl datumImpl;
    byte[] bytes;
    
    // Eleven bytes when there are fractional seconds, seven otherwise, so a value with zero nanos
    // packs to the short form.
    bytes = new byte[this.datumImpl.getNanos() > 0 ? 11 : 7];
    datumImpl = (OraTIMESTAMPLTZImpl)this.datumImpl;
    // When the requested zone differs, a clone is retargeted instead, so this object's impl keeps
    // its own zone.
    if (!areEqual(dbTZ, datumImpl.getTimeZone()))
    {
      datumImpl = (OraTIMESTAMPLTZImpl)datumImpl.clone();
      datumImpl.setTimeZone(dbTZ);
    }
    datumImpl.packDatumBytes(bytes);
    return new TIMESTAMPLTZ(bytes);
  }
  
  public TIMESTAMPLTZ getDatum()
  {
    return getDatum(getDBTimeZone());
  }
  
  public String toString()
  {
    try
    {
      // Formats the packed datum with the generic timestamp-with-zone format in US locale; any
      // exception falls back to the inherited toString.
      return new OraTIMESTAMPLTZFormat(new OracleNLSProvider(null).getTimeStampWithTimeZoneFormat(FormatType.GENERIC), OraLocaleInfo.getInstance(Locale.US), getDBTimeZone(), getSessionTimeZone()).format(getDatum());
    }
    catch (Exception e)
    {
      return super.toString();
    }
  }
  
  /**
   * Adds only constructors that forward to OraTIMESTAMPImpl, with the database zone as the base
   * zone.
   */
  protected static class OraTIMESTAMPLTZImpl extends OraTIMESTAMP.OraTIMESTAMPImpl
  {
    protected OraTIMESTAMPLTZImpl(TimeZone dbTimeZone, final Calendar calendar, final Integer nanos)
    {
      super(dbTimeZone, calendar, nanos);
    }
    
    protected OraTIMESTAMPLTZImpl(final TimeZone dbTimeZone, final Datum datum)
    {
      super(dbTimeZone, datum);
    }
    
    protected OraTIMESTAMPLTZImpl(final TimeZone dbTimeZone, final Timestamp timestamp)
    {
      super(dbTimeZone, timestamp);
    }
  }
}
