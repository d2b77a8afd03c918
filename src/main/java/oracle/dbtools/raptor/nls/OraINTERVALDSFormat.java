package oracle.dbtools.raptor.nls;

import java.text.DecimalFormatSymbols;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.INTERVALDS;

/**
 * Renders an INTERVAL DAY TO SECOND datum as the database shows it, such as
 * +03 04:05:06.000000.
 */
public class OraINTERVALDSFormat
{
  private final OraLocaleInfo localeInfo;

  public OraINTERVALDSFormat(OraLocaleInfo localeInfo)
  {
    this.localeInfo = localeInfo;
  }

  public String format(INTERVALDS datum)
  {
    byte[] bytes = datum.shareBytes();
    // Days and nanos are words plus 0x80000000; hours, minutes and seconds are bytes plus 60.
    int[] fields = { word(bytes, 0), (bytes[4] & 0xFF) - 60, (bytes[5] & 0xFF) - 60, (bytes[6] & 0xFF) - 60, word(bytes, 7) };
    boolean negative = false;
    for (int i = 0; i < fields.length; i++)
    {
      negative |= fields[i] < 0;
      fields[i] = Math.abs(fields[i]);
    }
    String nanos = OraConversions.pad(fields[4], 9);
    return (negative ? "-" : "+") + OraConversions.pad(fields[0], 2) + " " + OraConversions.pad(fields[1], 2) + ":" + OraConversions.pad(fields[2], 2) + ":" + OraConversions.pad(fields[3], 2) + DecimalFormatSymbols.getInstance(localeInfo.getLocale()).getDecimalSeparator() + nanos.substring(0, fields[4] % 1000 == 0 ? 6 : 9);
  }

  static int word(byte[] bytes, int at)
  {
    return ((bytes[at] & 0xFF) << 24 | (bytes[at + 1] & 0xFF) << 16 | (bytes[at + 2] & 0xFF) << 8 | bytes[at + 3] & 0xFF) - Integer.MIN_VALUE;
  }
}
