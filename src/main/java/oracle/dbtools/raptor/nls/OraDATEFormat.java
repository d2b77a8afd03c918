/*
 * Renders a DATE datum's bytes by the mask through OraConversions.
 */
package oracle.dbtools.raptor.nls;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.DATE;

/**
 * Renders a DATE datum by a database format model.
 */
public class OraDATEFormat
{
  private final String mask;
  private final OraLocaleInfo localeInfo;

  public OraDATEFormat(String mask, OraLocaleInfo localeInfo)
  {
    this.mask = mask;
    this.localeInfo = localeInfo;
  }

  public String format(DATE datum)
  {
    // The null zone makes any TZR, TZH or TZM element in the mask throw.
    return OraConversions.format(mask, localeInfo.getLocale(), OraConversions.toFields(datum.shareBytes()), null, 0L);
  }
}
