/*
 * Checks that the OraDATE and timestamp wrappers pack a Calendar into the driver's byte layouts,
 * read those bytes back unchanged and print them in the default formats. Each test builds a
 * Calendar with at() and wraps it through a getInstance factory. It then takes the bytes from
 * getDatum().shareBytes(), compares them with arrays made by bytes(), and compares toString() with
 * the expected text. Zones matter throughout: TIMESTAMPTZ keeps either a region or an offset, and
 * TIMESTAMPLTZ packs its instant in a database zone but prints it in a session zone. One test
 * changes the JVM default zone and restores it in a finally block.
 */
package oracle.dbtools.raptor.datatypes.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

import org.junit.Test;

public class TemporalDatumTest {

    /**
     * Zone used for calendars and sessions that should carry no offset, so the packed hours match
     * the wall-clock hours.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Builds a calendar in the given zone from a one-based month. clear() first zeroes every
     * field, so nothing from the current time leaks in, and month - 1 converts to Calendar's
     * zero-based months.
     */
    private static Calendar at(TimeZone zone, int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar calendar = new GregorianCalendar(zone);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar;
    }

    /** The values as bytes; IntervalDatumTest uses it too. */
    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low eight bits, so values from 128 to 255, such as 0xE6,
            // become negative bytes.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void valuesRoundTripThroughTheirDatumsAndPrintInTheDefaultFormats() {
        // The 250 milliseconds are dropped by DATE and kept as a fraction by the timestamp types.
        Calendar calendar = at(UTC, 2024, 3, 15, 13, 45, 30, 250);
        OraDATE date = OraDATE.getInstance(calendar);
        // Hour, minute and second are each stored one above their value, so 13:45:30 packs as 14,
        // 46, 31. The seven bytes have no room for the 250 ms.
        byte[] dateBytes = bytes(120, 124, 3, 15, 14, 46, 31);
        assertArrayEquals(dateBytes, date.getDatum().shareBytes());
        assertEquals("15-MAR-24", date.toString());
        assertArrayEquals(dateBytes, OraDATE.getInstance(new DATE(dateBytes)).getDatum().shareBytes());

        OraTIMESTAMP ts = OraTIMESTAMP.getInstance(calendar);
        byte[] tsBytes = ts.getDatum().shareBytes();
        // The same seven bytes are followed by four that carry the fraction.
        assertArrayEquals(bytes(120, 124, 3, 15, 14, 46, 31, 0x0E, 0xE6, 0xB2, 0x80), tsBytes);
        assertEquals("15-MAR-24 01.45.30.250000 PM", ts.toString());
        assertArrayEquals(tsBytes, OraTIMESTAMP.getInstance(new TIMESTAMP(tsBytes)).getDatum().shareBytes());

        OraTIMESTAMPTZ tz = OraTIMESTAMPTZ.getInstance(calendar);
        byte[] tzBytes = tz.getDatum().shareBytes();
        // Eleven timestamp bytes plus two for the zone.
        assertEquals(13, tzBytes.length);
        assertEquals("15-MAR-24 01.45.30.250000 PM UTC", tz.toString());
        assertArrayEquals(tzBytes, OraTIMESTAMPTZ.getInstance(new TIMESTAMPTZ(tzBytes)).getDatum().shareBytes());

        OraTIMESTAMPLTZ ltz = OraTIMESTAMPLTZ.getInstance(calendar, UTC);
        // With UTC as the session zone, the local-zone value packs into exactly the plain
        // timestamp bytes.
        assertArrayEquals(tsBytes, ltz.getDatum().shareBytes());
        assertEquals("15-MAR-24 01.45.30.250000 PM UTC", ltz.toString());

        // A date before Christ keeps 100 - century and 100 - year.
        byte[] bc = bytes(53, 88, 1, 1, 1, 1, 1);
        // Rebuilt straight from bytes, with no calendar in between, the before-Christ layout is
        // kept byte for byte.
        assertArrayEquals(bc, OraDATE.getInstance(new DATE(bc)).getDatum().shareBytes());

        // A copy is separate from its original.
        OraTIMESTAMPTZ copy = (OraTIMESTAMPTZ) tz.clone();
        // Tokyo is UTC+9, so 13:45 reads as 10.45 PM in the copy.
        copy.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals("15-MAR-24 10.45.30.250000 PM ASIA/TOKYO", copy.toString());
        assertEquals("15-MAR-24 01.45.30.250000 PM UTC", tz.toString());
        // replicate() takes over the copy's state, so both values now print the Tokyo text.
        tz.replicate(copy);
        assertEquals(copy.toString(), tz.toString());
    }

    @Test
    public void nowIsTheWallClockOfThisMachine() {
        // The JVM default zone is global, so it is saved here and put back in finally for the
        // tests that follow.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // DATE holds whole seconds only, so the lower bound is cut to the second. The upper
            // bound allows one second of slack.
            long before = System.currentTimeMillis() / 1000 * 1000;
            OraDATE now = OraDATE.getInstance();
            long after = System.currentTimeMillis() + 1000;
            // The DATE's wall clock, read back as a Kolkata time, is the current instant.
            Calendar read = at(TimeZone.getDefault(), 2000, 1, 1, 0, 0, 0, 0);
            byte[] b = now.getDatum().shareBytes();
            // Decodes the layout: century and year are each offset by 100 (120 and 124 give 2024),
            // Calendar months are zero-based, and hour, minute and second are stored one higher.
            // The & 0xFF turns bytes above 127 back into positive values.
            read.set(((b[0] & 0xFF) - 100) * 100 + (b[1] & 0xFF) - 100, b[2] - 1, b[3], b[4] - 1, b[5] - 1, b[6] - 1);
            assertTrue(read.getTimeInMillis() >= before && read.getTimeInMillis() <= after);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void timeZoneValueKeepsARegionOrAnOffset() {
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        // This calendar carries a named region rather than a fixed offset.
        OraTIMESTAMPTZ region = OraTIMESTAMPTZ.getInstance(at(newYork, 2024, 3, 15, 13, 45, 30, 0));
        byte[] b = region.getDatum().shareBytes();
        // UTC date-time (17:45, summer time) and the region flag.
        assertEquals(18, b[4]);
        assertTrue((b[11] & 0x80) != 0);
        assertEquals("15-MAR-24 01.45.30.000000 PM AMERICA/NEW_YORK", region.toString());
        // Rebuilding from the bytes alone restores the region ID, not just its offset.
        assertEquals("America/New_York", OraTIMESTAMPTZ.getInstance(new TIMESTAMPTZ(b)).getTimeZone().getID());

        // A custom GMT offset has no region, so the value is stored as an offset.
        OraTIMESTAMPTZ offset = OraTIMESTAMPTZ.getInstance(at(TimeZone.getTimeZone("GMT-05:30"), 2024, 1, 2, 3, 4, 5, 0));
        b = offset.getDatum().shareBytes();
        // 03:04:05 at -05:30 is 08:34:05 UTC, stored one higher as 9, 35, 6. The zone sits in the
        // last two bytes with the region bit of byte 11 clear.
        assertArrayEquals(bytes(120, 124, 1, 2, 9, 35, 6, 0, 0, 0, 0, 15, 30), b);
        assertEquals("02-JAN-24 03.04.05.000000 AM -05:30", offset.toString());
        // Read back from the bytes, the offset prints the same as before.
        assertEquals("02-JAN-24 03.04.05.000000 AM -05:30", OraTIMESTAMPTZ.getInstance(new TIMESTAMPTZ(b)).toString());
    }

    @Test
    public void localTimeZoneValueIsStoredInTheDatabaseZone() {
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        // The instant is 20:00 UTC, the session zone is UTC and the database zone is Tokyo.
        OraTIMESTAMPLTZ ltz = OraTIMESTAMPLTZ.getInstance(at(UTC, 2024, 3, 15, 20, 0, 0, 0), UTC, tokyo);
        byte[] b = ltz.getDatum().shareBytes();
        // Packed in Tokyo time, 20:00 UTC is 05:00 the next day, stored as day 16 and hour 6.
        assertArrayEquals(bytes(120, 124, 3, 16, 6, 1, 1), b);
        // toString uses the session zone, not the database zone.
        assertEquals("15-MAR-24 08.00.00.000000 PM UTC", ltz.toString());

        // Read back in a New York session.
        OraTIMESTAMPLTZ read = OraTIMESTAMPLTZ.getInstance(new TIMESTAMPLTZ(b), TimeZone.getTimeZone("America/New_York"), tokyo);
        // The same bytes read in a New York session print 16:00, four hours behind UTC under
        // summer time.
        assertEquals("15-MAR-24 04.00.00.000000 PM AMERICA/NEW_YORK", read.toString());

        // Another database zone packs the same instant in that zone.
        ltz.setDBTimeZone(TimeZone.getTimeZone("Europe/London"));
        // London is on UTC in this month, so 20:00 packs with hour byte 21.
        assertArrayEquals(bytes(120, 124, 3, 15, 21, 1, 1), ltz.getDatum().shareBytes());
    }

    @Test
    public void timestampTakesSevenOrElevenBytes() {
        OraTIMESTAMP seven = OraTIMESTAMP.getInstance(new TIMESTAMP(bytes(120, 124, 3, 15, 14, 46, 31)));
        // A TIMESTAMP built from seven bytes keeps seven and prints a zero fraction.
        assertEquals(7, seven.getDatum().shareBytes().length);
        assertEquals("15-MAR-24 01.45.30.000000 PM", seven.toString());

        byte[] eleven = bytes(120, 124, 3, 15, 14, 46, 31, 0x07, 0x5B, 0xCD, 0x15);
        OraTIMESTAMP withNanos = OraTIMESTAMP.getInstance(new TIMESTAMP(eleven));
        // The four extra bytes round-trip and print as nine fraction digits.
        assertArrayEquals(eleven, withNanos.getDatum().shareBytes());
        assertEquals("15-MAR-24 01.45.30.123456789 PM", withNanos.toString());

        // A DATE takes no nanos, a TIMESTAMP no other length.
        try {
            // Each call must throw IllegalArgumentException; reaching fail() means the wrong
            // length was accepted.
            OraDATE.getInstance(new DATE(eleven));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            OraTIMESTAMP.getInstance(new TIMESTAMP(bytes(120, 124, 3)));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
