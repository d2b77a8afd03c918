package oracle.dbtools.raptor.nls;

import java.util.TimeZone;

import oracle.dbtools.raptor.datatypes.objects.OraTimeZoneUtil;
import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.TIMESTAMPTZ;

/**
 * Renders a TIMESTAMP WITH TIME ZONE datum by a database format model: the UTC date-time in its
 * bytes is shown in the zone its last two bytes name.
 */
public class OraTIMESTAMPTZFormat
{
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private final String mask;
  private final OraLocaleInfo localeInfo;

  public OraTIMESTAMPTZFormat(String mask, OraLocaleInfo localeInfo)
  {
    this.mask = mask;
    this.localeInfo = localeInfo;
  }

  public String format(TIMESTAMPTZ datum)
  {
    byte[] bytes = datum.shareBytes();
    int[] fields = OraConversions.toFields(bytes);
    long millis = OraConversions.toMillis(fields, UTC);
    TimeZone zone = UTC;
    if ((bytes[11] & 0x80) != 0)
    {
      // A region id: 7 bits of byte 11 and the top 6 bits of byte 12.
      String region = OraTimeZoneUtil.getInstance().getRegion((bytes[11] & 0x7F) << 6 | (bytes[12] & 0xFC) >> 2);
      if (region != null)
        zone = TimeZone.getTimeZone(region);
    }
    else
    {
      // An offset: hour + 20 and minute + 60, both with the same sign.
      int minutes = (bytes[11] - 20) * 60 + (bytes[12] - 60);
      zone = TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
    }
    return OraConversions.format(mask, localeInfo.getLocale(), OraConversions.toFields(millis, zone, fields[6]), zone, millis);
  }
}
