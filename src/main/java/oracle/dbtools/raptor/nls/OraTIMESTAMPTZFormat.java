package oracle.dbtools.raptor.nls;

import java.util.TimeZone;

import oracle.dbtools.raptor.datatypes.objects.OraTIMESTAMPTZ;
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
    int[] fields = OraConversions.toFields(datum.shareBytes());
    long millis = OraConversions.toMillis(fields, UTC);
    // The value reads the zone bytes (a region, else an offset; UTC for an unknown region).
    TimeZone zone = OraTIMESTAMPTZ.getInstance(datum).getTimeZone();
    return OraConversions.format(mask, localeInfo.getLocale(), OraConversions.toFields(millis, zone, fields[6]), zone, millis);
  }
}
