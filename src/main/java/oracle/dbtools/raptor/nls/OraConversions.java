/*
 * Reads a datetime datum's bytes into an array of year, month, day, hour, minute, second and
 * nanos, shifts such fields between zones through a millisecond instant, and renders them by a
 * format model. The format classes call toFields on the bytes, then optionally toMillis and
 * toFields(millis, zone, nanos), then format. format scans the mask left to right and, at each
 * position, takes the first listed element that matches.
 */
package oracle.dbtools.raptor.nls;

import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import oracle.dbtools.raptor.datatypes.objects.OraTimeZoneUtil;

/**
 * Reads datum bytes and renders date-time values by a database format model.
 */
public final class OraConversions
{
  /**
   * The format elements known, longest first where one starts another.
   */
  private static final String[] ELEMENTS = { "YYYY", "RRRR", "YY", "RR", "MON", "MM", "DD", "HH24", "HH12", "HH", "MI", "SS", "FF", "X", "AM", "PM", "TZR", "TZH", "TZM" };

  private OraConversions()
  {
  }

  /**
   * The nanos in bytes 7-10 (big-endian), 0 when the bytes stop before them.
   */
  public static int convertNanos(byte[] bytes)
  {
    // A 7-byte datum, such as a DATE, has no fractional part.
    if (bytes.length < 11)
      return 0;
    return (bytes[7] & 0xFF) << 24 | (bytes[8] & 0xFF) << 16 | (bytes[9] & 0xFF) << 8 | bytes[10] & 0xFF;
  }

  /**
   * Year (negative before Christ), month, day, hour, minute, second and nanos of datum bytes.
   */
  public static int[] toFields(byte[] bytes)
  {
    // Century and year of century each carry 100, so bytes 120 and 105 give 20*100+5, and bytes
    // below 100 make the year negative.
    int year = ((bytes[0] & 0xFF) - 100) * 100 + ((bytes[1] & 0xFF) - 100);
    // Hour, minute and second each carry 1, so an hour byte of 11 is hour 10; month and day are
    // stored as they are.
    return new int[] { year, bytes[2] & 0xFF, bytes[3] & 0xFF, (bytes[4] & 0xFF) - 1, (bytes[5] & 0xFF) - 1, (bytes[6] & 0xFF) - 1, convertNanos(bytes) };
  }

  /**
   * The instant of a wall clock in the zone.
   */
  public static long toMillis(int[] fields, TimeZone zone)
  {
    GregorianCalendar calendar = new GregorianCalendar(zone);
    calendar.clear();
    calendar.set(Calendar.ERA, fields[0] < 0 ? GregorianCalendar.BC : GregorianCalendar.AD);
    // Calendar months start at 0, and the year is passed without its sign because the era carries
    // it.
    calendar.set(Math.abs(fields[0]), fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
    return calendar.getTimeInMillis();
  }

  /**
   * The wall clock of an instant in the zone, with the nanos kept.
   */
  public static int[] toFields(long millis, TimeZone zone, int nanos)
  {
    GregorianCalendar calendar = new GregorianCalendar(zone);
    calendar.setTimeInMillis(millis);
    int year = calendar.get(Calendar.YEAR);
    // A BC era turns the year negative again, matching toFields(byte[]). The nanos come back
    // unchanged because the calendar holds only millis.
    return new int[] { calendar.get(Calendar.ERA) == GregorianCalendar.BC ? -year : year, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), nanos };
  }

  /**
   * Renders the fields by the mask. The zone (null for a value without one) and the instant give
   * TZR, TZH and TZM.
   */
  static String format(String mask, Locale locale, int[] fields, TimeZone zone, long millis)
  {
    StringBuilder out = new StringBuilder();
    String upper = mask.toUpperCase(Locale.ENGLISH);
    // The offset is in minutes at that instant, so daylight saving counts; for example, -330 later
    // prints as -05:30.
    int offset = zone != null ? zone.getOffset(millis) / 60000 : 0;
    int i = 0;
    while (i < mask.length())
    {
      char c = mask.charAt(i);
      // Text in double quotes is copied as written, and an unclosed quote runs to the end of the
      // mask.
      if (c == '"')
      {
        int end = mask.indexOf('"', i + 1);
        end = end < 0 ? mask.length() : end;
        out.append(mask, i + 1, end);
        i = end + 1;
        continue;
      }
      String element = null;
      // Matching uses the upper-case copy, so masks ignore case, while the spelling kept in
      // written decides the case of the output.
      for (String e : ELEMENTS)
      {
        if (upper.startsWith(e, i))
        {
          element = e;
          break;
        }
      }
      if (element == null)
      {
        // An unknown letter or digit makes the mask invalid; punctuation and spaces are copied.
        if (Character.isLetterOrDigit(c))
          throw new IllegalArgumentException(mask.substring(i));
        out.append(c);
        i++;
        continue;
      }
      String written = mask.substring(i, i + element.length());
      i += element.length();
      if (element.startsWith("TZ") && zone == null)
        throw new IllegalArgumentException(written);
      switch (element)
      {
        case "YYYY":
        case "RRRR":
          // The year prints without its sign and is padded to four digits, so year 5 prints as
          // 0005.
          out.append(pad(Math.abs(fields[0]), 4));
          break;
        case "YY":
        case "RR":
          out.append(pad(Math.abs(fields[0]) % 100, 2));
          break;
        case "MON":
          out.append(withCase(DateFormatSymbols.getInstance(locale).getShortMonths()[fields[1] - 1], written, locale));
          break;
        case "MM":
          out.append(pad(fields[1], 2));
          break;
        case "DD":
          out.append(pad(fields[2], 2));
          break;
        case "HH24":
          out.append(pad(fields[3], 2));
          break;
        case "HH12":
        case "HH":
          // Hour 0 prints as 12 and hour 13 as 01.
          out.append(pad(fields[3] % 12 == 0 ? 12 : fields[3] % 12, 2));
          break;
        case "MI":
          out.append(pad(fields[4], 2));
          break;
        case "SS":
          out.append(pad(fields[5], 2));
          break;
        case "FF":
          // Without a precision digit, nanos of 123456000 print as 123456 and 123456789 print all
          // nine digits; FF3 gives 123, cutting rather than rounding.
          int digits = fields[6] % 1000 == 0 ? 6 : 9;
          if (i < mask.length() && mask.charAt(i) >= '1' && mask.charAt(i) <= '9')
            digits = mask.charAt(i++) - '0';
          out.append(pad(fields[6], 9), 0, digits);
          break;
        case "X":
          out.append(DecimalFormatSymbols.getInstance(locale).getDecimalSeparator());
          break;
        case "AM":
        case "PM":
          out.append(withCase(DateFormatSymbols.getInstance(locale).getAmPmStrings()[fields[3] < 12 ? 0 : 1], written, locale));
          break;
        case "TZR":
          // A zone whose ID OraTimeZoneUtil numbers above 0 shows as that ID; any other zone shows
          // as its offset.
          if (OraTimeZoneUtil.getInstance().getID(zone.getID()) > 0)
            out.append(withCase(zone.getID(), written, locale));
          else
            out.append(offset < 0 ? '-' : '+').append(pad(Math.abs(offset) / 60, 2)).append(':').append(pad(Math.abs(offset) % 60, 2));
          break;
        case "TZH":
          out.append(offset < 0 ? '-' : '+').append(pad(Math.abs(offset) / 60, 2));
          break;
        default:
          out.append(pad(Math.abs(offset) % 60, 2));
      }
    }
    return out.toString();
  }

  /**
   * Left-pads with zeros; a value already wider than width is returned whole.
   */
  static String pad(int value, int width)
  {
    StringBuilder text = new StringBuilder(Integer.toString(value));
    while (text.length() < width)
      text.insert(0, '0');
    return text.toString();
  }

  /**
   * Upper case for an element written in capitals (MON), capitalized for Mon, else lower case.
   */
  private static String withCase(String value, String written, Locale locale)
  {
    // The second letter decides upper case, so MON and MOn both print in capitals.
    if (Character.isUpperCase(written.charAt(1)))
      return value.toUpperCase(locale);
    if (Character.isUpperCase(written.charAt(0)))
      return value.substring(0, 1).toUpperCase(locale) + value.substring(1).toLowerCase(locale);
    return value.toLowerCase(locale);
  }
}
