package oracle.dbtools.raptor.nls;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives the NLS settings that values are shown with and puts them on a session. It starts with
 * the database's defaults for an American session.
 */
public abstract class DefaultNLSProvider
{
  protected static final String NLS_DATE_FORMAT = "NLS_DATE_FORMAT";
  protected static final String NLS_TIMESTAMP_FORMAT = "NLS_TIMESTAMP_FORMAT";
  protected static final String NLS_TIMESTAMP_TZ_FORMAT = "NLS_TIMESTAMP_TZ_FORMAT";

  /**
   * NLS parameter name to value.
   */
  protected final Map<String, String> defaults = new LinkedHashMap<String, String>();

  protected DefaultNLSProvider()
  {
    defaults.put(NLS_DATE_FORMAT, "DD-MON-RR");
    defaults.put(NLS_TIMESTAMP_FORMAT, "DD-MON-RR HH.MI.SSXFF AM");
    defaults.put(NLS_TIMESTAMP_TZ_FORMAT, "DD-MON-RR HH.MI.SSXFF AM TZR");
  }

  public String getDateFormat(FormatType type)
  {
    return getValue(NLS_DATE_FORMAT);
  }

  public String getTimeStampFormat(FormatType type)
  {
    return getValue(NLS_TIMESTAMP_FORMAT);
  }

  public String getTimeStampWithTimeZoneFormat(FormatType type)
  {
    return getValue(NLS_TIMESTAMP_TZ_FORMAT);
  }

  protected String getValue(String parameter)
  {
    return defaults.get(parameter);
  }

  /**
   * Puts every setting on the session.
   */
  public abstract void initConnection();

  /**
   * Takes the NLS_ entries of the map (name to value) as settings and puts them on the session.
   */
  public void updateDefaults(Map settings)
  {
    for (Iterator it = settings.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry)it.next();
      String name = String.valueOf(entry.getKey()).trim().toUpperCase(Locale.ENGLISH);
      if (name.matches("NLS_\\w+") && entry.getValue() != null)
      {
        defaults.put(name, String.valueOf(entry.getValue()));
        apply(name, String.valueOf(entry.getValue()));
      }
    }
  }

  /**
   * Puts one setting on the session.
   */
  protected abstract void apply(String name, String value);
}
