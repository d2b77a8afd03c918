package oracle.dbtools.parser;

/**
 * The kind of a lexer token.
 */
public enum Token {
    IDENTIFIER,     // a bare word
    DQUOTED_STRING, // "..."
    QUOTED_STRING,  // '...'
    DIGITS,         // a number
    OPERATION       // any other character, or a two-character operator such as :=
}
