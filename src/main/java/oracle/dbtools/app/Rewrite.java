package oracle.dbtools.app;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.plsql.LazyNode;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * Rewrites SQL and PL/SQL source: each text is lexed, parsed with SqlEarley and handed to
 * transform, and the result is written back. found() and changed() sum up the run.
 */
public abstract class Rewrite {
    protected Rewrite(Set<String> options) {
    }

    public abstract String transform(String s, List<LexerToken> toks, LazyNode tree);

    protected abstract String found();

    protected abstract String changed();

    public String rewrite(String s) throws java.text.ParseException {
        List<LexerToken> toks = LexerToken.parse(s);
        return transform(s, toks, new LazyNode(SqlEarley.getInstance().parse(toks, "sql"), toks));
    }

    /**
     * Rewrites each file in place and returns the summary of the run.
     */
    public String run(String... files) throws Exception {
        for (String file : files) {
            Path p = Paths.get(file);
            Files.write(p, rewrite(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        return found() + changed();
    }
}
