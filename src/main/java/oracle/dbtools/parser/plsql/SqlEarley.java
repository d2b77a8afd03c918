/*
 * Builds one shared Earley parser from the plsql.ebnf resource on first use. The text is tokenized
 * by LexerToken.parse, read as EBNF into a sorted rule set and handed to the Earley constructor.
 * The constructor then gathers the keywords, and isIdentifier narrows the base identifier test
 * with them.
 */
package oracle.dbtools.parser.plsql;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.EBNF;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;

/**
 * The Earley parser over the SQL and PL/SQL grammar plsql.ebnf, whose goal symbol is sql.
 * The grammar's quoted words are keywords: no identifier, unless written in double quotes.
 */
public class SqlEarley extends Earley {
    /**
     * Set only after a successful build; if a build throws, the field stays null and the next call
     * tries again.
     */
    private static SqlEarley instance;

    private final Set<String> keywords = new HashSet<String>();

    private SqlEarley(Set<RuleTuple> rules) {
        super(rules);
        // Runs after super(rules) has filled allSymbols. Only quoted runs of letters count, so
        // 'select' yields SELECT while quoted punctuation such as ';' does not.
        for (String s : allSymbols)
            if (s.matches("'[A-Za-z]+'"))
                keywords.add(s.substring(1, s.length() - 1).toUpperCase());
    }

    public static synchronized SqlEarley getInstance() {
        if (instance == null) {
            try (InputStream in = SqlEarley.class.getResourceAsStream("plsql.ebnf")) {
                // The \A delimiter makes next() return the whole stream as one string.
                String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                List<LexerToken> toks = LexerToken.parse(text);
                Set<RuleTuple> rules = new TreeSet<RuleTuple>();
                EBNF.grammar(EBNF.parseGrammarFile(toks, text), toks, rules);
                instance = new SqlEarley(rules);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    @Override
    protected boolean isIdentifier(int i, List<LexerToken> toks, int tok, Integer mask) {
        LexerToken t = toks.get(i);
        // && binds tighter than ||. The keyword test ignores case, so Select is refused wherever
        // the base accepts it. A double-quoted token such as "Select" is still an identifier, but
        // only where the symbol sought is identifier.
        return super.isIdentifier(i, toks, tok, mask) && !keywords.contains(t.content.toUpperCase())
            || tok == symbolIndexes.get("identifier") && t.type == Token.DQUOTED_STRING;
    }
}
