package oracle.dbtools.raptor.nls;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.INTERVALYM;

/**
 * Renders an INTERVAL YEAR TO MONTH datum as the database shows it, such as +02-03.
 */
public class OraINTERVALYMFormat
{
  public OraINTERVALYMFormat(OraLocaleInfo localeInfo)
  {
    // Nothing in a year-month interval depends on the language.
  }

  public String format(INTERVALYM datum)
  {
    byte[] bytes = datum.shareBytes();
    // Years are a word plus 0x80000000, months a byte plus 60.
    int years = OraINTERVALDSFormat.word(bytes, 0);
    int months = (bytes[4] & 0xFF) - 60;
    return (years < 0 || months < 0 ? "-" : "+") + OraConversions.pad(Math.abs(years), 2) + "-" + OraConversions.pad(Math.abs(months), 2);
  }
}
