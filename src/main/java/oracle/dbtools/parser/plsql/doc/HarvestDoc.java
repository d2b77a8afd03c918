package oracle.dbtools.parser.plsql.doc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * The manual pages that show the syntax diagrams of grammar symbols, as listed in railroads.txt:
 * one "symbol,manual,page" a line.
 */
public class HarvestDoc {
    /**
     * Maps SqlEarley symbol numbers to their pages.
     */
    public static Map<Integer, DocURL> getRailroads() {
        Map<Integer, DocURL> ret = new LinkedHashMap<Integer, DocURL>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(HarvestDoc.class.getResourceAsStream("railroads.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] f = line.split(",");
                ret.put(SqlEarley.getInstance().symbolIndexes.get(f[0]), new DocURL(DocURL.Manual.valueOf(f[1]), f[2]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ret;
    }
}
