package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One token of a text: its content, its offsets [begin, end) in the text and its type.
 * White space and comments make no tokens.
 */
public class LexerToken {
    /**
     * These two-character operators are read as one token; any other operator character is a token
     * by itself, so "<=" is one token and "<+" is two.
     */
    private static final List<String> OPS2 = Arrays.asList(":=", "||", "<=", ">=", "<>", "!=", "=>", "..");

    public final String content;
    public final int begin;
    public final int end;
    public final Token type;

    public LexerToken(String content, int begin, int end, Token type) {
        this.content = content;
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    public static List<LexerToken> parse(String text) {
        List<LexerToken> ret = new ArrayList<LexerToken>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            int b = i;
            Token type;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (text.startsWith("--", i)) {
                // The newline is left for the white-space branch; with no newline, the comment
                // runs to the end of the text.
                i = text.indexOf('\n', i);
                i = i < 0 ? n : i;
                continue;
            } else if (text.startsWith("/*", i)) {
                i = text.indexOf("*/", i + 2);
                i = i < 0 ? n : i + 2;
                continue;
            } else if (Character.isLetter(c) || c == '_') {
                // After the first letter, digits and _, $ and # may follow, so "a_b$1#" is one
                // identifier.
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$#".indexOf(text.charAt(i)) >= 0))
                    i++;
                type = Token.IDENTIFIER;
            } else if (Character.isDigit(c)) {
                while (i < n && Character.isDigit(text.charAt(i)))
                    i++;
                // A fraction is taken only when a digit follows the dot, so "1.5" is one token but
                // "1..2" gives 1, .. and 2.
                if (i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1)))
                    for (i++; i < n && Character.isDigit(text.charAt(i)); i++);
                type = Token.DIGITS;
            } else if (c == '\'' || c == '"') {
                for (i++; i < n; i++) {
                    if (text.charAt(i) != c)
                        continue;
                    if (i + 1 < n && text.charAt(i + 1) == c)
                        i++; // a doubled quote stays inside the string
                    else
                        break;
                }
                // Steps past the closing quote; for an unclosed string the loop leaves i at n, and
                // the min keeps it there.
                i = Math.min(i + 1, n);
                type = c == '\'' ? Token.QUOTED_STRING : Token.DQUOTED_STRING;
            } else {
                i += i + 1 < n && OPS2.contains(text.substring(i, i + 2)) ? 2 : 1;
                type = Token.OPERATION;
            }
            ret.add(new LexerToken(text.substring(b, i), b, i, type));
        }
        return ret;
    }

    @Override
    public String toString() {
        return content;
    }
}
