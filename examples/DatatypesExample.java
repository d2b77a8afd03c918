import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.dbtools.raptor.datatypes.objects.OraDATE;
import oracle.dbtools.raptor.datatypes.objects.OraINTERVALDS;
import oracle.dbtools.raptor.datatypes.objects.OraINTERVALYM;
import oracle.dbtools.raptor.datatypes.objects.OraTIMESTAMP;
import oracle.dbtools.raptor.datatypes.objects.OraTIMESTAMPLTZ;
import oracle.dbtools.raptor.datatypes.objects.OraTIMESTAMPTZ;
import oracle.sql.Datum;

/**
 * Prints a date-time (first argument, such as "2024-03-15 13:45:30.25", in the zone of the
 * optional third argument) as DATE, TIMESTAMP, TIMESTAMP WITH TIME ZONE and TIMESTAMP WITH LOCAL
 * TIME ZONE (database zone UTC), and an interval (second argument: "days hh:mm:ss[.fraction]" or
 * "years-months", either with a leading minus) as its interval type, each with its datum bytes in
 * hex.
 */
public class DatatypesExample {
    public static void main(String[] args) {
        TimeZone zone = args.length > 2 ? TimeZone.getTimeZone(args[2]) : TimeZone.getDefault();
        LocalDateTime time = LocalDateTime.parse(args[0].trim().replace(' ', 'T'));
        Calendar wallClock = calendar(time, TimeZone.getTimeZone("UTC"));
        Calendar inZone = calendar(time, zone);
        OraDATE date = OraDATE.getInstance(wallClock);
        print("DATE", date, date.getDatum());
        OraTIMESTAMP ts = OraTIMESTAMP.getInstance(wallClock, 9);
        print("TIMESTAMP", ts, ts.getDatum());
        OraTIMESTAMPTZ tz = OraTIMESTAMPTZ.getInstance(inZone, 9);
        print("TIMESTAMP WITH TIME ZONE", tz, tz.getDatum());
        OraTIMESTAMPLTZ ltz = OraTIMESTAMPLTZ.getInstance(inZone, 9, zone, TimeZone.getTimeZone("UTC"));
        print("TIMESTAMP WITH LOCAL TIME ZONE", ltz, ltz.getDatum());

        String interval = args[1].trim();
        int sign = interval.startsWith("-") ? -1 : 1;
        String[] parts = interval.replaceFirst("^[-+]", "").split("[ :.-]");
        if (interval.contains(":")) {
            String fraction = parts.length > 4 ? (parts[4] + "000000000").substring(0, 9) : "0";
            OraINTERVALDS ds = OraINTERVALDS.getInstance(sign * Integer.parseInt(parts[0]), sign * Integer.parseInt(parts[1]),
                    sign * Integer.parseInt(parts[2]), sign * Integer.parseInt(parts[3]), sign * Integer.parseInt(fraction));
            print("INTERVAL DAY TO SECOND", ds, ds.getDatum());
        } else {
            OraINTERVALYM ym = OraINTERVALYM.getInstance(sign * Integer.parseInt(parts[0]), sign * Integer.parseInt(parts[1]));
            print("INTERVAL YEAR TO MONTH", ym, ym.getDatum());
        }
    }

    private static Calendar calendar(LocalDateTime time, TimeZone zone) {
        Calendar calendar = new GregorianCalendar(zone);
        calendar.clear();
        calendar.set(time.getYear(), time.getMonthValue() - 1, time.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond());
        calendar.set(Calendar.MILLISECOND, time.getNano() / 1000000);
        return calendar;
    }

    private static void print(String type, Object value, Datum datum) {
        StringBuilder hex = new StringBuilder();
        for (byte b : datum.shareBytes()) {
            hex.append(String.format("%02X ", b));
        }
        System.out.println(type + ": " + value + "  [" + hex.toString().trim() + "]");
    }
}
