/*
 * Tests OraINTERVALDS and OraINTERVALYM. The tests build intervals from fields, compare their
 * datum bytes with fixed tables, wrap those bytes back in INTERVALDS and INTERVALYM, and check the
 * printed form. A second test checks that fields carry over into larger units and that mixed signs
 * take the sign of the whole.
 */
package oracle.dbtools.raptor.datatypes.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static oracle.dbtools.raptor.datatypes.objects.TemporalDatumTest.bytes;

import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;

import org.junit.Test;

public class IntervalDatumTest {

    @Test
    public void intervalsRoundTripThroughTheirDatumsAndPrint() {
        // From the printed form, the fields are days, hours, minutes, seconds and nanoseconds;
        // 500000000 ns prints as .500000.
        OraINTERVALDS ds = OraINTERVALDS.getInstance(3, 4, 5, 6, 500000000);
        byte[] dsBytes = bytes(0x80, 0, 0, 3, 64, 65, 66, 0x9D, 0xCD, 0x65, 0);
        assertArrayEquals(dsBytes, ds.getDatum().shareBytes());
        assertEquals("+03 04:05:06.500000", ds.toString());
        // Wrapping the bytes and reading them back must give the same bytes.
        assertArrayEquals(dsBytes, OraINTERVALDS.getInstance(new INTERVALDS(dsBytes)).getDatum().shareBytes());

        OraINTERVALYM ym = OraINTERVALYM.getInstance(2, 3);
        byte[] ymBytes = bytes(0x80, 0, 0, 2, 63);
        assertArrayEquals(ymBytes, ym.getDatum().shareBytes());
        assertEquals("+02-03", ym.toString());
        assertArrayEquals(ymBytes, OraINTERVALYM.getInstance(new INTERVALYM(ymBytes)).getDatum().shareBytes());

        // Negative: every field is negative in the datum.
        byte[] negative = OraINTERVALYM.getInstance(-1, -2).getDatum().shareBytes();
        assertArrayEquals(bytes(0x7F, 0xFF, 0xFF, 0xFF, 58), negative);
        assertEquals("-01-02", OraINTERVALYM.getInstance(new INTERVALYM(negative)).toString());
    }

    @Test
    public void normalizeCarriesFieldsOver() {
        // 90 s carries to 1 min 30 s. 24 h 59 min 60 s becomes 24 h 60 min, then 25 h, then 1 day
        // 1 h. 14 months becomes 1 year 2 months.
        assertEquals("+00 00:01:30.000000", OraINTERVALDS.getInstance(0, 0, 0, 90, 0).toString());
        assertEquals("+01 01:00:00.000000", OraINTERVALDS.getInstance(0, 24, 59, 60, 0).toString());
        assertEquals("+01-02", OraINTERVALYM.getInstance(0, 14).toString());

        OraINTERVALDS minus = OraINTERVALDS.getInstance(0, 0, 0, -90, -5);
        assertArrayEquals(bytes(0x80, 0, 0, 0, 60, 59, 30, 0x7F, 0xFF, 0xFF, 0xFB), minus.getDatum().shareBytes());
        // The fraction prints six digits above, but nine here, because 5 ns cannot be shown in
        // fewer.
        assertEquals("-00 00:01:30.000000005", minus.toString());

        // Mixed signs take the sign of the whole: 1 day less 1 hour, 1 year less 14 months.
        assertEquals("+00 23:00:00.000000", OraINTERVALDS.getInstance(1, -1, 0, 0, 0).toString());
        // 1 year less 14 months is −2 months, printed as −00 years 02 months.
        assertEquals("-00-02", OraINTERVALYM.getInstance(1, -14).toString());
    }
}
