package oracle.dbtools.raptor.nls;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.TIMESTAMP;

/**
 * Renders a TIMESTAMP datum (7 or 11 bytes) by a database format model.
 */
public class OraTIMESTAMPFormat
{
  private final String mask;
  private final OraLocaleInfo localeInfo;

  public OraTIMESTAMPFormat(String mask, OraLocaleInfo localeInfo)
  {
    this.mask = mask;
    this.localeInfo = localeInfo;
  }

  public String format(TIMESTAMP datum)
  {
    return OraConversions.format(mask, localeInfo.getLocale(), OraConversions.toFields(datum.shareBytes()), null, 0L);
  }
}
