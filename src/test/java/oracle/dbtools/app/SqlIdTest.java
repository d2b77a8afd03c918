/*
 * Tests SqlId, which stamps SQL statements in files with a comment holding a prefix and six hex
 * digits. Statements that already carry such a comment are left as they are. The tests drive it
 * three ways: main on a file, rewrite on a string, and run over several files. Files are written
 * to a TemporaryFolder, and run and main change them in place.
 */
package oracle.dbtools.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.plsql.LazyNode;
import oracle.dbtools.parser.plsql.SqlEarley;

public class SqlIdTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String PKG = "create or replace package body pkg is\n"
        + "  cursor c is select id from emp;\n"
        + "  procedure p is\n"
        + "  begin\n"
        + "    for r in (select id from dept) loop\n"
        + "      insert into log (id) values (r.id);\n"
        + "    end loop;\n"
        + "    update /* Q123456 */ emp set sal = sal + 1;\n"
        + "  end;\n"
        + "end pkg;\n"
        + "/\n";

    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void mainStampsFileInPlace() throws Exception {
        File f = file("pkg.sql", PKG);
        // System.out is swapped for a buffer so main's summary can be compared, and the finally
        // restores it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            SqlId.main(new String[] {"Q", f.getPath()});
        } finally {
            System.setOut(out);
        }
        // The body holds four statements: the cursor query, the loop query, the insert and the
        // update. The update already has an id, so three are stamped.
        assertEquals("found 4 statements, stamped 3 of them", buf.toString("UTF-8").trim());
        String s = read(f);
        // Matches one stamp as it sits in the text: a space, the comment with Q and six lowercase
        // hex digits, then a space.
        String id = " /\\* Q[0-9a-f]{6} \\*/ ";
        assertTrue(s, s.matches("(?s).*cursor c is select" + id + " id from emp;.*"));
        assertTrue(s, s.matches("(?s).*for r in \\(select" + id + " id from dept\\) loop.*"));
        assertTrue(s, s.matches("(?s).*insert" + id + " into log.*"));
        assertTrue(s, s.contains("    update /* Q123456 */ emp set"));
        // A stamp is followed by two spaces, so replacing each stamp and one extra space with a
        // single space must give back the original text exactly.
        assertEquals(PKG, s.replaceAll(id + " ", " "));
    }

    @Test
    public void forLoopsFirstChildIsItsSource() throws Exception {
        String s = "begin for r in (select 1 from dual) loop insert into t values (1); end loop; end;";
        List<LexerToken> toks = LexerToken.parse(s);
        LazyNode n = new LazyNode(SqlEarley.getInstance().parse(toks, "sql"), toks);
        // Follows first children down until a node starts at "for"; if no such node is on that
        // path, next() throws and the test fails.
        while (!"for".equals(n.startToken))
            n = n.shallowChildren().iterator().next();
        LazyNode source = n.shallowChildren().iterator().next();
        assertEquals("(", toks.get(source.from).content);
        assertEquals("loop", toks.get(source.to).content);
        // With an empty prefix the comment holds only the hex digits; the loop query and the
        // insert are stamped, and the digits are masked to x for comparison.
        assertEquals("begin for r in (select /* x */  1 from dual) loop insert /* x */  into t values (1); end loop; end;",
            new SqlId("", new HashSet<String>()).rewrite(s).replaceAll("/\\* [0-9a-f]{6} \\*/", "/* x */"));
    }

    @Test
    public void countsGrowAcrossFilesOfOneRun() throws Exception {
        File a = file("a.sql", "delete from t;\nselect 1 from dual;\n");
        File b = file("b.sql", "update t set a = 1;\n");
        // One run counts the statements of both files (2 + 1 = 3). A second run with a new SqlId
        // finds all three already stamped, which shows the first run rewrote the files.
        assertEquals("found 3 statements, stamped 3 of them", new SqlId("Z", new HashSet<String>()).run(a.getPath(), b.getPath()));
        assertEquals("found 3 statements, stamped 0 of them", new SqlId("Z", new HashSet<String>()).run(a.getPath(), b.getPath()));
    }
}
