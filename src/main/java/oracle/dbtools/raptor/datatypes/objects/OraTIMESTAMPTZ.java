/*
 * Wraps an Oracle TIMESTAMP WITH TIME ZONE value around an OraTIMESTAMPTZImpl whose base zone is
 * UTC and whose own zone records the value's zone. The factories build the impl from a Calendar,
 * an oracle.sql.TIMESTAMPTZ or a Date. A separate session zone field is kept for callers. getDatum
 * packs a 13-byte datum: the inherited packing writes the instant in UTC, and bytes 11 and 12 then
 * carry either a region ID or an hour and minute offset. unpackDatumBytes reverses that encoding
 * when a datum is read, turning the two zone bytes back into a Java TimeZone.
 */
package oracle.dbtools.raptor.datatypes.objects;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.dbtools.raptor.nls.FormatType;
import oracle.dbtools.raptor.nls.OraTIMESTAMPTZFormat;
import oracle.dbtools.raptor.nls.OracleNLSProvider;
import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMPTZ;

public class OraTIMESTAMPTZ extends OraTemporalDatum {
  /**
   * Read and written only by the session-zone getter and setter, clone and replicate; getDatum()
   * takes its zone from getTimeZone() instead.
   */
  private TimeZone  sessionTimeZone;
  
  public static OraTIMESTAMPTZ getInstance()
  {
    return getInstance(TimeZone.getDefault());
  }
  
  public static OraTIMESTAMPTZ getInstance(final TimeZone sessionTZ)
  {
    OraTIMESTAMPTZ timestamp;
    
    // The calendar overload keys the impl to UTC with sessionTZ as its zone, and setNow then fills
    // in the current time.
    timestamp = getInstance(Calendar.getInstance(sessionTZ));
    if (timestamp != null)
      timestamp.setNow();
    return timestamp;
  }
  
  public static OraTIMESTAMPTZ getInstance(final Calendar calendar, final Integer precision)
  {
    // The base zone is always UTC; the impl constructor then adopts the calendar's own zone.
    return (calendar != null ? new OraTIMESTAMPTZ(new OraTIMESTAMPTZImpl(UTC, calendar, precision)) : null);
  }
  
  public static OraTIMESTAMPTZ getInstance(final Calendar calendar)
  {
    return getInstance(calendar, null);
  }
  
  public static OraTIMESTAMPTZ getInstance(final TIMESTAMPTZ datum)
  {
    return (datum != null ? new OraTIMESTAMPTZ(new OraTIMESTAMPTZImpl(UTC, datum)) : null);
  }
  
  public static OraTIMESTAMPTZ getInstance(final Date date, final TimeZone sessionTZ)
  {
    // Here sessionTZ becomes the impl's zone, and the sessionTimeZone field is left unset.
    return (date != null ? new OraTIMESTAMPTZ(new OraTIMESTAMPTZImpl(sessionTZ, UTC, (date instanceof Timestamp ? (Timestamp)date : new Timestamp(date.getTime())))) : null);
  }
  
  public static OraTIMESTAMPTZ getInstance(final Date date)
  {
    return getInstance(date, TimeZone.getDefault());
  }
  
  protected OraTIMESTAMPTZ(final OraTIMESTAMPTZImpl datumImpl)
  {
    super(datumImpl);
  }
  
  public boolean userTimeZoneSupported()
  {
    return true;
  }
  
  @Override
  public Object clone()
  {
    OraTIMESTAMPTZ timestamp;
    
    timestamp = (OraTIMESTAMPTZ)super.clone();
    timestamp.sessionTimeZone = sessionTimeZone;
    return timestamp;
  }
  
  @Override
  public void replicate(OraTemporalDatum entity)
  {
    super.replicate(entity);
    // Copies the session zone from any entity type, not only from another OraTIMESTAMPTZ.
    setSessionTimeZone(entity.getSessionTimeZone());
  }
  
  @Override
  public void setSessionTimeZone(final TimeZone sessionTZ)
  {
    sessionTimeZone = sessionTZ;
  }
  
  @Override
  public TimeZone getSessionTimeZone()
  {
    return sessionTimeZone;
  }
  
  public TIMESTAMPTZ getDatum(final TimeZone sessionTZ)
  {
    OraTIMESTAMPTZImpl datumImpl;
    byte[] bytes;
   
    // The length is fixed at 13 bytes, because bytes 11 and 12 always receive zone data.
    bytes = new byte[13];
    // A clone set to UTC is packed, so this object's zone is untouched while the instant is
    // written in UTC.
    datumImpl = (OraTIMESTAMPTZImpl)this.datumImpl.clone();
    datumImpl.setTimeZone(UTC);
    datumImpl.packDatumBytes(bytes, sessionTZ);
    return new TIMESTAMPTZ(bytes);
  }
  
  public TIMESTAMPTZ getDatum()
  {
    // Passes getTimeZone() rather than the sessionTimeZone field.
    return getDatum(getTimeZone());
  }
  
  public String toString()
  {
    try
    {
      return new OraTIMESTAMPTZFormat(new OracleNLSProvider(null).getTimeStampWithTimeZoneFormat(FormatType.GENERIC), OraLocaleInfo.getInstance(Locale.US)).format(getDatum());
    }
    catch (Exception e)
    {
      return super.toString();
    }
  }
  
  protected static class OraTIMESTAMPTZImpl extends OraTIMESTAMP.OraTIMESTAMPImpl {
    /**
     * The high bit of byte 11 marks a region ID; when it is clear, bytes 11 and 12 hold an offset
     * stored with the two biases below.
     */
    private static final int REGIONIDBIT = 128;
    private static final byte OFFSET_HOUR = 20;
    private static final byte OFFSET_MINUTE = 60;
    private static final String[] digit = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" }; 
    
    protected OraTIMESTAMPTZImpl(TimeZone baseTimeZone, final Calendar calendar, final Integer nanos)
    {
      super(baseTimeZone, calendar, nanos);
      setTimeZone(calendar.getTimeZone());
    }

    protected OraTIMESTAMPTZImpl(TimeZone baseTimeZone, final Datum datum)
    {
      super(baseTimeZone, datum);
    }
    
    protected OraTIMESTAMPTZImpl(final TimeZone timeZone, final TimeZone baseTimeZone, final Timestamp timestamp)
    {
      super(baseTimeZone, timestamp);
      setTimeZone(timeZone);
    }
    
    @Override
    protected int getDatumLength(final int nanos)
    {
      return 13;
    }
    
    @Override
    protected boolean isDatumLengthValid(int length)
    {
      return (length == 13);
    }
    
    @Override
    protected void unpackDatumBytes(final byte[] bytes)
    {
      String timeZoneID;
      
      super.unpackDatumBytes(bytes);
      timeZoneID = unpackTimeZoneID(bytes);
      if (timeZoneID != null)
        setTimeZone(TimeZone.getTimeZone(timeZoneID));
    }

    protected static String unpackTimeZoneID(byte[] bytes)
    {
      // Arrays shorter than 13 bytes have no zone bytes, so unpackDatumBytes keeps whatever zone
      // it had.
      if (bytes.length < 13)
        return null;

      // determine if it's a tz_region or tz_offset
      if ((bytes[11] & REGIONIDBIT) != 0) {
        // tz_region id stored in the low 7 bits of byte 11 and the top 6 bits of byte 12
        int regionID = ((bytes[11] & 0x7F) << 6) + ((bytes[12] & 0xFC) >> 2);                
        return OraTimeZoneUtil.getInstance().getRegion(regionID);
      }      
      // With bytes 15 and 15, this gives tzHour = 15 - 20 = -5 and tzMin = 15 - 60 = -45.
      int tzHour = (int)bytes[11]-OFFSET_HOUR;
      int tzMin  = (int)bytes[12]-OFFSET_MINUTE;

      // if offset is -5:45 then tzHour = -5, tzMin = -45
      // thus if tzHour is negative, tzMin is negative too
      boolean neg = tzHour < 0 || tzMin < 0;      

      if (neg) { tzHour=-tzHour; tzMin=-tzMin;}

      // Continuing that example, the sign is taken out and each part is padded to two digits,
      // giving "GMT-05:45".
      return "GMT"+(neg ? "-" : "+") + digit[tzHour/10] + digit[tzHour%10] + ":" + digit[tzMin/10] + digit[tzMin%10];
    }
      
    protected void packDatumBytes(final byte[] bytes, final TimeZone sessionTZ)
    {
      super.packDatumBytes(bytes);
      // The offset is computed at this value's own instant, so daylight saving in effect at that
      // moment is applied.
      packTimeZoneID(bytes, getTimeInMillis(), sessionTZ);
    }
    
    protected static void packTimeZoneID(byte[] bytes, long timeInMillis, TimeZone timeZone)
    {
      int regionID = OraTimeZoneUtil.getInstance().getID(timeZone.getID());
      // A zone that the lookup maps to a positive region ID is stored as a region; all others fall
      // back to a fixed offset.
      if (regionID > 0)
        packTZRegion(bytes, regionID);
      else
        packTZOffset(bytes, timeZone, timeInMillis);
    }

    private static void packTZRegion(byte[] bytes, int regionID)
    {
      // tz_region id stored in the low 7 bits of byte 11 and the top 6 bits of byte 12
      bytes[11] = (byte)(((regionID & 0x1FC0) >> 6) | (byte)REGIONIDBIT);
      bytes[12] = (byte)((regionID & 0x3F)  << 2);      
     }
    
    private static void packTZOffset(byte[] bytes, TimeZone timeZone, long millis)
    { 
      // For +5:30, tzMin = 330, so byte 11 = 330/60 + 20 = 25 and byte 12 = 330%60 + 60 = 90. For
      // -5:45 both parts are negative, giving 15 and 15.
      int tzMin = (timeZone.getOffset(millis)/1000/60);
      bytes[11] = (byte)(tzMin/60 + OFFSET_HOUR);     // TZ_HOUR,
      bytes[12] = (byte)(tzMin%60 + OFFSET_MINUTE);   // TZ_MINUTE 
    }
  }
}
