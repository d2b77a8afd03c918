/*
 * Stand-in for the driver's oracle.i18n.util.OraLocaleInfo: the language settings of a Locale.
 * Only the members this project calls; names of months, days and AM/PM come from java.text for
 * getLocale().
 */
package oracle.i18n.util;

import java.util.Locale;

public class OraLocaleInfo
{
  private final Locale locale;

  private OraLocaleInfo(Locale locale)
  {
    this.locale = locale;
  }

  public static OraLocaleInfo getInstance(Locale locale)
  {
    return new OraLocaleInfo(locale);
  }

  public Locale getLocale()
  {
    return locale;
  }
}
