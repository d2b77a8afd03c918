/*
 * Checks HarvestDoc's railroad map against the SQL parser's symbol tables, then checks that
 * DocURL.main prints one "symbol -> url" line per map entry.
 */
package oracle.dbtools.parser.plsql.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

import oracle.dbtools.parser.plsql.SqlEarley;

public class DocURLTest {

    @Test
    public void railroadsNameGrammarSymbolsWithTheirUrls() throws Exception {
        Map<Integer, DocURL> rrs = HarvestDoc.getRailroads();
        SqlEarley sql = SqlEarley.getInstance();
        for (Integer k : rrs.keySet())
            assertEquals(k, sql.symbolIndexes.get(sql.allSymbols[k]));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            DocURL.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString("UTF-8");
        // One printed line per map entry, so nothing is skipped or printed twice.
        assertEquals(rrs.size(), printed.split("\n").length);
        assertTrue(printed, printed.contains("for_loop -> http://docs.oracle.com/database/121/LNPLS/for_loop_statement.htm\n"));
        assertTrue(printed, printed.contains("query -> http://docs.oracle.com/database/121/SQLRF/SELECT.htm\n"));
    }
}
