package oracle.dbtools.raptor.datatypes.objects;

/**
 * Maps the region ids of TIMESTAMP WITH TIME ZONE datums to time zone IDs and back. The ids are
 * this table's own (the position plus one): a zone that is not in it is packed as an offset.
 */
public class OraTimeZoneUtil
{
  private static final OraTimeZoneUtil INSTANCE = new OraTimeZoneUtil();

  private static final String[] REGIONS = { "UTC", "Africa/Cairo", "Africa/Johannesburg", "Africa/Lagos", "Africa/Nairobi", "America/Anchorage", "America/Argentina/Buenos_Aires", "America/Bogota", "America/Chicago", "America/Denver", "America/Halifax", "America/Los_Angeles", "America/Mexico_City", "America/New_York", "America/Phoenix", "America/Sao_Paulo", "America/St_Johns", "America/Toronto", "America/Vancouver", "Asia/Bangkok", "Asia/Dhaka", "Asia/Dubai", "Asia/Hong_Kong", "Asia/Jakarta", "Asia/Jerusalem", "Asia/Karachi", "Asia/Kathmandu", "Asia/Kolkata", "Asia/Manila", "Asia/Seoul", "Asia/Shanghai", "Asia/Singapore", "Asia/Taipei", "Asia/Tehran", "Asia/Tokyo", "Atlantic/Reykjavik", "Australia/Adelaide", "Australia/Brisbane", "Australia/Perth", "Australia/Sydney", "Europe/Amsterdam", "Europe/Athens", "Europe/Berlin", "Europe/Brussels", "Europe/Dublin", "Europe/Helsinki", "Europe/Istanbul", "Europe/Kiev", "Europe/Lisbon", "Europe/London", "Europe/Madrid", "Europe/Moscow", "Europe/Oslo", "Europe/Paris", "Europe/Prague", "Europe/Rome", "Europe/Stockholm", "Europe/Vienna", "Europe/Warsaw", "Europe/Zurich", "Pacific/Auckland", "Pacific/Honolulu" };

  private OraTimeZoneUtil()
  {
  }

  public static OraTimeZoneUtil getInstance()
  {
    return INSTANCE;
  }

  /**
   * The zone ID of a region id, or null for an unknown id.
   */
  public String getRegion(int id)
  {
    return id >= 1 && id <= REGIONS.length ? REGIONS[id - 1] : null;
  }

  /**
   * The region id of a zone ID, or 0 when the zone is no known region (an offset such as
   * GMT+05:30).
   */
  public int getID(String zoneId)
  {
    for (int i = 0; i < REGIONS.length; i++)
    {
      if (REGIONS[i].equalsIgnoreCase(zoneId))
        return i + 1;
    }
    return 0;
  }
}
