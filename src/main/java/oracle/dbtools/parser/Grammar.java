package oracle.dbtools.parser;

import java.util.List;

/**
 * Reads grammar files.
 */
public class Grammar {
    /**
     * Parses the tokens of an EBNF text with parser, from its goal symbol "grammar". A syntax
     * error throws a ParseException whose offset points into text.
     */
    public static ParseNode parseGrammarFile(List<LexerToken> tokens, String text, Earley parser) throws java.text.ParseException {
        return parser.parse(tokens, "grammar");
    }
}
