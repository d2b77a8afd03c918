/*
 * Tests EBNF, which turns a grammar text into rule tuples. The rules helper lexes the text, parses
 * it and collects the tuples into a TreeSet, so they come out sorted with duplicates dropped, one
 * per line. A group such as a repetition becomes a new symbol named after its rule plus a token
 * range.
 */
package oracle.dbtools.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class EBNFTest {

    private static String rules(String ebnf) throws Exception {
        List<LexerToken> toks = LexerToken.parse(ebnf);
        Set<RuleTuple> rs = new TreeSet<RuleTuple>();
        EBNF.grammar(EBNF.parseGrammarFile(toks, ebnf), toks, rs);
        StringBuilder sb = new StringBuilder();
        for (RuleTuple r : rs)
            sb.append(r).append('\n');
        return sb.toString();
    }

    @Test
    public void mainPrintsTreeThenRules() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            EBNF.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString("UTF-8").replace("\r", "");
        // The first printed line is the root of main's parse tree; everything from "qon:" on is
        // the rule list.
        assertEquals("[0,6) grammar rule\n", printed.substring(0, printed.indexOf('\n') + 1));
        assertEquals("qon: qon[2,5) name ;\n"
            + "qon[2,5): ;\n"
            + "qon[2,5): qon[2,5)[3,4) ;\n"
            + "qon[2,5)[3,4): namequal ;\n", printed.substring(printed.indexOf("qon:")));
    }

    @Test
    public void alternativesAndSequencesKeepEveryItem() throws Exception {
        // Each alternative becomes its own tuple, and a sequence stays in one tuple.
        assertEquals("x: a ;\nx: b ;\nx: c ;\ny: d e f ;\n", rules("x: a | b | c  y: d e f"));
        // '|' binds loosest
        assertEquals("x: a b ;\nx: c ;\n", rules("x: a b | c"));
    }

    @Test
    public void quotedLiteralIsInlined() throws Exception {
        assertEquals("z: a ',' b ;\n", rules("z: a ',' b"));
    }

    @Test
    public void starGivesLeftRecursion() throws Exception {
        // In "w: { a }*" the token a is at index 3, so the group becomes w[3,4). The star turns
        // into left recursion: w is one w[3,4) or w followed by another.
        assertEquals("w: w w[3,4) ;\nw: w[3,4) ;\nw[3,4): a ;\n", rules("w: { a }*"));
    }

    @Test
    public void nonGrammarFailsWithOffset() throws Exception {
        try {
            rules("a b c");
            fail();
        } catch (ParseException e) {
            // The offset counts characters: "b" starts at 2 in "a b c".
            assertEquals(2, e.getErrorOffset());
        }
        try {
            rules("x: a |");
            fail();
        } catch (ParseException e) {
            // Here the offset 6 is the end of the text, where an alternative is still expected.
            assertEquals(6, e.getErrorOffset());
        }
    }
}
