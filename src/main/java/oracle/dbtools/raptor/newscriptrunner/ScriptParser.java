package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtResultType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;

/**
 * Splits script text into commands and classifies each. A SQL statement ends with ; or a line
 * holding only /; a PL/SQL block and CREATE PROCEDURE, FUNCTION, PACKAGE, TRIGGER, TYPE or JAVA
 * end with a / line; a client command is one line, longer where a line ends with -, which the
 * command's text leaves out.
 */
public class ScriptParser
{
  /**
   * Matches the whole text, case-insensitive with . spanning lines; group 4 is the unit kind, and
   * package\s+body is tried before package so a body is not read as a header; "create and compile
   * java source" gives group 4 "and compile java".
   */
  private static final Pattern CREATE_UNIT = Pattern.compile(
      "(?is)^create\\s+(or\\s+replace\\s+)?((non)?editionable\\s+)?"
      + "(procedure|function|package\\s+body|package|trigger|type|(and\\s+\\S+\\s+)?java)\\b.*");
  /**
   * Space-padded on both sides so contains(" " + w + " ") matches whole words only: GRANT does,
   * RANT does not.
   */
  private static final String THREE_WORD = " GRANT REVOKE AUDIT NOAUDIT LOCK CALL FLASHBACK ";
  private static final String OTHER_SQL = " CREATE DROP TRUNCATE COMMENT ANALYZE RENAME PURGE EXPLAIN ";
  private static final String[] OBSOLETE_SET = { "BUFFER", "CLOSECURSOR", "COMPATIBILITY", "DOCUMENT", "MAXDATA", "SPACE", "TRUNCATE" };

  private final BufferedReader reader;
  /**
   * Starts at -1 so the first readLine makes it 0, giving the 0-based start lines getStartLine
   * promises.
   */
  private int lineNo = -1;

  public ScriptParser(String script)
  {
    reader = new BufferedReader(new StringReader(script == null ? "" : script));
  }

  private String readLine() throws IOException
  {
    String line = reader.readLine();
    if (line != null) lineNo++;
    return line;
  }

  /** The next command, or null at the end of the script. */
  public ISQLCommand next() throws IOException
  {
    String line;
    boolean inComment = false;
    while ((line = readLine()) != null) {
      String t = line.trim();
      if (inComment) {
        if (t.contains("*/")) {
          inComment = false;
          line = t = t.substring(t.indexOf("*/") + 2).trim();
          if (t.length() == 0) continue;
        } else {
          continue;
        }
      }
      if (t.length() == 0 || t.startsWith("--") || isWord(t, "REM", "REMARK")) continue;
      if (t.startsWith("/*")) {
        if (!t.contains("*/")) {
          inComment = true;
          continue;
        }
        line = t = t.substring(t.indexOf("*/") + 2).trim();
        if (t.length() == 0) continue;
      }
      return command(line, t);
    }
    return null;
  }

  private ISQLCommand command(String first, String t) throws IOException
  {
    int start = lineNo;
    String upper = t.toUpperCase(Locale.US);
    // First word up to whitespace, ; or (: "exec(" gives EXEC, "commit;" gives COMMIT.
    String word = upper.split("[\\s;(]+", 2)[0];
    if (t.equals("/")) {
      return plus(StmtSubType.G_S_SLASH, t, t, start);
    }
    // @@ is tested before @, which it also starts with.
    if (t.startsWith("@@")) {
      return plus(StmtSubType.G_S_ATNESTED, t, t, start);
    }
    if (t.startsWith("@")) {
      return plus(StmtSubType.G_S_AT, t, t, start);
    }
    StmtSubType plusType = plusType(word, upper);
    // DOCUMENT text runs up to and including a line holding only #, or to the end of the script.
    if (plusType == StmtSubType.G_S_DOC_PLUS) {
      StringBuilder doc = new StringBuilder(first);
      String line;
      while ((line = readLine()) != null) {
        doc.append('\n').append(line);
        if (line.trim().equals("#")) break;
      }
      return plus(plusType, doc.toString(), doc.toString(), start);
    }
    if (plusType != null) {
      StringBuilder text = new StringBuilder(first);
      StringBuilder joined = new StringBuilder(first);
      String line = first;
      // Example: "prompt a -" then "b" gives text "prompt a -\nb" and joined "prompt a b";
      // setLength cuts at the last -, the trailing one, keeping the space before it.
      while (line.trim().endsWith("-") && (line = readLine()) != null) {
        text.append('\n').append(line);
        // the - at the line end gives way to the next line
        joined.setLength(joined.lastIndexOf("-"));
        joined.append(line);
      }
      ISQLCommand cmd = plus(plusType, joined.toString().trim(), text.toString(), start);
      cmd.setProperty("STRIPPED_CONTINUATION", Boolean.TRUE);
      return cmd;
    }
    // Only the first line is matched here, since the rest is unread; block() matches the whole
    // text again to pick the unit kind.
    if (word.equals("BEGIN") || word.equals("DECLARE") || CREATE_UNIT.matcher(t).matches()) {
      return block(first, start);
    }
    StmtSubType sqlType = sqlType(word);
    if (sqlType == null) {
      return plus(StmtSubType.G_S_UNKNOWN, t, first, start);
    }
    return sql(first, start, sqlType, word);
  }

  /** A SQL statement: up to a ; at a line end or a / line. */
  private ISQLCommand sql(String first, int start, StmtSubType type, String word) throws IOException
  {
    StringBuilder orig = new StringBuilder();
    String line = first;
    boolean inQuote = false;
    while (line != null) {
      // A / line ends the statement only after some text and outside a quote; it is consumed but
      // not stored.
      if (orig.length() > 0 && !inQuote && line.trim().equals("/")) break;
      if (orig.length() > 0) orig.append('\n');
      orig.append(line);
      // Quote state carries across lines so a ; inside a multi-line literal does not end the
      // statement.
      inQuote = quoteOpenAfter(line, inQuote);
      if (!inQuote && endsWithSemicolon(line)) break;
      line = readLine();
    }
    String text = orig.toString().trim();
    String sql = text;
    if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1).trim();
    StmtResultType result;
    // SELECT and WITH give rows, INSERT, UPDATE, DELETE and MERGE a row count; of the rest GRANT
    // gives G_R_THREE_WORD, COMMIT or CREATE G_R_NONE.
    switch (type) {
      case G_S_SELECT: case G_S_WITH:
        result = StmtResultType.G_R_QUERY;
        break;
      case G_S_INSERT: case G_S_UPDATE: case G_S_DELETE: case G_S_MERGE:
        result = StmtResultType.G_R_DML;
        break;
      default:
        // statements whose message is their own first word: "Grant succeeded."
        result = THREE_WORD.contains(" " + word + " ") ? StmtResultType.G_R_THREE_WORD : StmtResultType.G_R_NONE;
    }
    return new SQLCommand(StmtType.G_C_SQL, type, result, true, sql, text, start);
  }

  /** A PL/SQL block or stored unit: up to a / line (or the end of the script). */
  private ISQLCommand block(String first, int start) throws IOException
  {
    StringBuilder orig = new StringBuilder(first);
    String line;
    // The closing / line is read but not kept; semicolons inside the block do not end it.
    while ((line = readLine()) != null && !line.trim().equals("/")) {
      orig.append('\n').append(line);
    }
    String sql = orig.toString().trim();
    StmtSubType type = StmtSubType.G_S_PLSQL_BLOCK;
    Matcher m = CREATE_UNIT.matcher(sql);
    if (m.matches()) {
      // Whitespace is collapsed so "package   body" compares as PACKAGE BODY; the java forms fall
      // to G_S_CREATE_JAVA.
      String unit = m.group(4).toUpperCase(Locale.US).replaceAll("\\s+", " ");
      if (unit.equals("PROCEDURE")) type = StmtSubType.G_S_CREATE_PROCEDURE;
      else if (unit.equals("FUNCTION")) type = StmtSubType.G_S_CREATE_FUNCTION;
      else if (unit.equals("PACKAGE BODY")) type = StmtSubType.G_S_CREATE_PACKAGE_BODY;
      else if (unit.equals("PACKAGE")) type = StmtSubType.G_S_CREATE_PACKAGE_HEADER;
      else if (unit.equals("TRIGGER")) type = StmtSubType.G_S_CREATE_TRIGGER;
      else if (unit.equals("TYPE")) type = StmtSubType.G_S_CREATE_TYPE;
      else type = StmtSubType.G_S_CREATE_JAVA;
    }
    return new SQLCommand(StmtType.G_C_PLSQL, type, StmtResultType.G_R_NONE, true, sql, sql, start);
  }

  private static ISQLCommand plus(StmtSubType type, String sql, String orig, int start)
  {
    return new SQLCommand(StmtType.G_C_SQLPLUS, type, StmtResultType.G_R_NONE, true, sql, orig.trim(), start);
  }

  /** The client command a first word names (shortest abbreviation given first), or null. */
  private static StmtSubType plusType(String w, String upper)
  {
    if (isWord(w, "EXEC", "EXECUTE")) return StmtSubType.G_S_EXECUTE;
    if (isWord(w, "VAR", "VARIABLE")) return StmtSubType.G_S_VARIABLE;
    if (isWord(w, "PRI", "PRINT")) return StmtSubType.G_S_PRINT;
    if (isWord(w, "DOC", "DOCUMENT")) return StmtSubType.G_S_DOC_PLUS;
    if (isWord(w, "PRO", "PROMPT")) return StmtSubType.G_S_PROMPT;
    if (isWord(w, "STA", "START")) return StmtSubType.G_S_START;
    if (w.equals("EXIT")) return StmtSubType.G_S_EXIT;
    if (w.equals("QUIT")) return StmtSubType.G_S_QUIT;
    if (isWord(w, "CONN", "CONNECT")) return StmtSubType.G_S_CONNECT;
    if (isWord(w, "DISC", "DISCONNECT")) return StmtSubType.G_S_DISCONNECT;
    // The same word twice: WHENEVER must be spelled out in full.
    if (isWord(w, "WHENEVER", "WHENEVER")) return StmtSubType.G_S_WHENEVER;
    if (isWord(w, "DEF", "DEFINE")) return StmtSubType.G_S_DEFINE;
    if (isWord(w, "UNDEF", "UNDEFINE")) return StmtSubType.G_S_UNDEFINE;
    if (isWord(w, "COL", "COLUMN")) return StmtSubType.G_S_COLUMN;
    if (isWord(w, "PASSW", "PASSWORD")) return StmtSubType.G_S_PASSWORD;
    if (w.equals("COPY")) return StmtSubType.G_S_COPY;
    // R, RU or RUN; REM lines never reach here because next() skipped them.
    if (isWord(w, "R", "RUN")) return StmtSubType.G_S_RUN;
    if (w.equals("SET")) {
      // The option is the second word: SET DEFINE OFF gives G_S_SET, SET BUFFER SQL gives
      // G_S_SET_OBSOLETE, SET SERVEROUTPUT ON or a bare SET gives G_S_SET_UNKNOWN.
      String[] parts = upper.split("\\s+");
      String option = parts.length > 1 ? parts[1] : "";
      if (isWord(option, "DEF", "DEFINE") || isWord(option, "VER", "VERIFY") || option.equals("SCAN")) {
        return StmtSubType.G_S_SET;
      }
      for (String obsolete : OBSOLETE_SET) {
        if (obsolete.equals(option)) return StmtSubType.G_S_SET_OBSOLETE;
      }
      return StmtSubType.G_S_SET_UNKNOWN;
    }
    return null;
  }

  /** The SQL statement a first word starts, or null when it starts none. */
  private static StmtSubType sqlType(String w)
  {
    if (w.equals("SELECT")) return StmtSubType.G_S_SELECT;
    if (w.equals("WITH")) return StmtSubType.G_S_WITH;
    if (w.equals("INSERT")) return StmtSubType.G_S_INSERT;
    if (w.equals("UPDATE")) return StmtSubType.G_S_UPDATE;
    if (w.equals("DELETE")) return StmtSubType.G_S_DELETE;
    if (w.equals("MERGE")) return StmtSubType.G_S_MERGE;
    if (w.equals("COMMIT")) return StmtSubType.G_S_COMMIT;
    if (w.equals("ROLLBACK")) return StmtSubType.G_S_ROLLBACK_SQL;
    if (w.equals("SAVEPOINT")) return StmtSubType.G_S_SAVEPOINT;
    if (w.equals("ALTER")) return StmtSubType.G_S_ALTER;
    // Other DDL and the three-word statements run as G_S_SQL_OTHER; sql() checks the word again to
    // choose their result type.
    if (THREE_WORD.contains(" " + w + " ") || OTHER_SQL.contains(" " + w + " ")) {
      return StmtSubType.G_S_SQL_OTHER;
    }
    return null;
  }

  /** True when w is full, or an abbreviation of full at least as long as shortest. */
  private static boolean isWord(String w, String shortest, String full)
  {
    // Only the first token counts; with DEF and DEFINE it accepts DEF, DEFI, DEFIN and DEFINE but
    // rejects DE and DEFINED.
    String u = w.toUpperCase(Locale.US).split("[\\s;]+")[0];
    return u.length() >= shortest.length() && full.startsWith(u);
  }

  private static boolean quoteOpenAfter(String line, boolean inQuote)
  {
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      // Outside a quote, -- starts a comment and ends the scan; a doubled '' toggles twice and
      // leaves the state unchanged.
      if (!inQuote && c == '-' && i + 1 < line.length() && line.charAt(i + 1) == '-') break;
      if (c == '\'') inQuote = !inQuote;
    }
    return inQuote;
  }

  private static boolean endsWithSemicolon(String line)
  {
    String s = line;
    int comment = s.indexOf("--");
    // The -- comment is cut only when no quote comes before it, so "x; -- done" ends with ; while
    // '--' in a literal is left alone.
    if (comment >= 0 && s.lastIndexOf('\'', comment) < 0) s = s.substring(0, comment);
    return s.trim().endsWith(";");
  }
}
