package oracle.dbtools.raptor.nls;

import java.util.TimeZone;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.TIMESTAMPLTZ;

/**
 * Renders a TIMESTAMP WITH LOCAL TIME ZONE datum by a database format model: the wall clock in
 * its bytes is in the database zone and is shown in the session zone (the database zone when
 * there is none).
 */
public class OraTIMESTAMPLTZFormat
{
  private final String mask;
  private final OraLocaleInfo localeInfo;
  private final TimeZone dbTimeZone;
  private final TimeZone sessionTimeZone;

  public OraTIMESTAMPLTZFormat(String mask, OraLocaleInfo localeInfo, TimeZone dbTimeZone, TimeZone sessionTimeZone)
  {
    this.mask = mask;
    this.localeInfo = localeInfo;
    this.dbTimeZone = dbTimeZone;
    this.sessionTimeZone = sessionTimeZone != null ? sessionTimeZone : dbTimeZone;
  }

  public String format(TIMESTAMPLTZ datum)
  {
    int[] fields = OraConversions.toFields(datum.shareBytes());
    long millis = OraConversions.toMillis(fields, dbTimeZone);
    return OraConversions.format(mask, localeInfo.getLocale(), OraConversions.toFields(millis, sessionTimeZone, fields[6]), sessionTimeZone, millis);
  }
}
