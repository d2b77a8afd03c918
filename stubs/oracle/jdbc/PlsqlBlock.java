/*
 * Stand-in for the database server's PL/SQL engine, for the anonymous blocks the script runner
 * sends: [DECLARE locals] BEGIN ... END; made of nested blocks, NULL;, :bind := expression;,
 * local := expression;, SELECT ... INTO targets FROM ...;, OPEN cursor FOR query;,
 * DBMS_SQL.RETURN_RESULT(cursor); (an implicit result set) and the SQL statements INSERT, UPDATE,
 * DELETE, MERGE, COMMIT, ROLLBACK and SAVEPOINT. Expressions and statements run in H2 with the
 * binds and locals as parameters. Each bind in the text (:name or ?) is one position, read from
 * and written back to the caller's array. Anything else raises a SQLException naming it.
 * Also holds the lexer the stand-in's connection uses.
 */
package oracle.jdbc;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PlsqlBlock
{
  static final int WORD = 0, QUOTED = 1, STRING = 2, NUMBER = 3, BIND = 4, ASSIGN = 5, SEMI = 6, LPAREN = 7,
    RPAREN = 8, COMMA = 9, DOT = 10, OTHER = 11;

  private static final List<String> SQL_VERBS =
    Arrays.asList("INSERT", "UPDATE", "DELETE", "MERGE", "COMMIT", "ROLLBACK", "SAVEPOINT");

  /** A token: its kind, its place in the text and, for a bind, its position (1-based). */
  static final class Tok
  {
    final int kind, start, end;
    final String text;
    int position;

    Tok(int kind, int start, int end, String text)
    {
      this.kind = kind;
      this.start = start;
      this.end = end;
      this.text = text;
    }
  }

  private static final class Local
  {
    final String type;
    Object value;

    Local(String type)
    {
      this.type = type;
    }
  }

  private final Connection h2;
  private final String src;
  private final List<Tok> t;
  private final Object[] binds;
  private final Deque<Map<String, Local>> scopes = new ArrayDeque<Map<String, Local>>();
  /** The cursors the block returned with DBMS_SQL.RETURN_RESULT, in order. */
  final List<ResultSet> returned = new ArrayList<ResultSet>();

  PlsqlBlock(Connection h2, String src, List<Tok> tokens, Object[] binds)
  {
    this.h2 = h2;
    this.src = src;
    this.t = tokens;
    this.binds = binds;
  }

  /** Splits SQL or PL/SQL text into tokens, skipping blanks and comments; binds are numbered. */
  static List<Tok> lex(String s)
  {
    List<Tok> toks = new ArrayList<Tok>();
    int n = s.length(), i = 0, binds = 0;
    while (i < n) {
      char c = s.charAt(i);
      int start = i, kind;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      } else if (s.startsWith("--", i)) {
        i = s.indexOf('\n', i) < 0 ? n : s.indexOf('\n', i);
        continue;
      } else if (s.startsWith("/*", i)) {
        i = s.indexOf("*/", i + 2) < 0 ? n : s.indexOf("*/", i + 2) + 2;
        continue;
      } else if (c == '\'') {
        for (i++; i < n; i++)
          if (s.charAt(i) == '\'' && !s.startsWith("''", i))
            break;
          else if (s.charAt(i) == '\'')
            i++;
        i = Math.min(i + 1, n);
        kind = STRING;
      } else if (c == '"') {
        i = s.indexOf('"', i + 1) < 0 ? n : s.indexOf('"', i + 1) + 1;
        kind = QUOTED;
      } else if (s.startsWith(":=", i)) {
        i += 2;
        kind = ASSIGN;
      } else if (c == ':' && i + 1 < n && identChar(s.charAt(i + 1)) || c == '?') {
        for (i++; c == ':' && i < n && identChar(s.charAt(i)); i++);
        kind = BIND;
      } else if (Character.isLetter(c)) {
        while (i < n && identChar(s.charAt(i)))
          i++;
        kind = WORD;
      } else if (Character.isDigit(c)) {
        while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' && !s.startsWith("..", i)))
          i++;
        kind = NUMBER;
      } else {
        i++;
        kind = c == ';' ? SEMI : c == '(' ? LPAREN : c == ')' ? RPAREN : c == ',' ? COMMA : c == '.' ? DOT : OTHER;
      }
      Tok tok = new Tok(kind, start, i, s.substring(start, i));
      if (kind == BIND)
        tok.position = ++binds;
      toks.add(tok);
    }
    return toks;
  }

  private static boolean identChar(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
  }

  /** The number of binds in the text. */
  static int bindCount(String sql)
  {
    int count = 0;
    for (Tok tok : lex(sql))
      if (tok.kind == BIND)
        count++;
    return count;
  }

  /** The text with each :name bind made ?, as H2 takes them. */
  static String positional(String sql)
  {
    StringBuilder sb = new StringBuilder();
    int last = 0;
    for (Tok tok : lex(sql))
      if (tok.kind == BIND && tok.text.startsWith(":")) {
        sb.append(sql, last, tok.start).append('?');
        last = tok.end;
      }
    return sb.append(sql.substring(last)).toString();
  }

  /** An identifier's name: unquoted in upper case, quoted as written. */
  static String ident(Tok tok)
  {
    return tok.kind == QUOTED ? tok.text.substring(1, tok.text.length() - 1) : tok.text.toUpperCase(Locale.ROOT);
  }

  void run() throws SQLException
  {
    int i;
    try {
      i = block(0);
    } catch (IndexOutOfBoundsException e) {
      throw StandInSession.error("blockEnds");
    }
    if (i < t.size())
      throw StandInSession.error("afterEnd", t.get(i).text);
  }

  private boolean is(int i, String word)
  {
    return i < t.size() && t.get(i).kind == WORD && t.get(i).text.equalsIgnoreCase(word);
  }

  private int block(int i) throws SQLException
  {
    Map<String, Local> scope = new HashMap<String, Local>();
    scopes.push(scope);
    try {
      if (is(i, "DECLARE"))
        for (i++; !is(i, "BEGIN"); )
          i = declare(i, scope);
      if (!is(i, "BEGIN"))
        throw StandInSession.error("expected", "BEGIN", t.get(i).text);
      for (i++; !is(i, "END"); )
        i = statement(i);
      i++;
      if (i < t.size() && t.get(i).kind != SEMI)
        i++; // END label
      if (i >= t.size() || t.get(i).kind != SEMI)
        throw StandInSession.error("expected", ";", i < t.size() ? t.get(i).text : "");
      return i + 1;
    } finally {
      scopes.pop();
    }
  }

  /** name [CONSTANT] type [NOT NULL] [:= | DEFAULT expression]; */
  private int declare(int i, Map<String, Local> scope) throws SQLException
  {
    int end = end(i), typeStart = is(i + 1, "CONSTANT") ? i + 2 : i + 1, init = typeStart;
    while (init < end && t.get(init).kind != ASSIGN && !is(init, "DEFAULT"))
      init++;
    int typeEnd = init;
    if (is(typeEnd - 1, "NULL") && is(typeEnd - 2, "NOT"))
      typeEnd -= 2;
    Local local = new Local(src.substring(t.get(typeStart).start, t.get(typeEnd - 1).end));
    if (init < end)
      local.value = evaluate(init + 1, end, local.type);
    scope.put(ident(t.get(i)), local);
    return end + 1;
  }

  private int statement(int i) throws SQLException
  {
    if (is(i, "BEGIN") || is(i, "DECLARE"))
      return block(i);
    if (is(i, "NULL") && t.get(i + 1).kind == SEMI)
      return i + 2;
    Tok first = t.get(i);
    if (t.get(i + 1).kind == ASSIGN && (first.kind == BIND || first.kind == WORD || first.kind == QUOTED)) {
      int end = end(i);
      if (first.kind == BIND) {
        binds[first.position] = evaluate(i + 2, end, null);
      } else {
        Local local = local(first);
        if (local == null)
          throw StandInSession.error("undeclared", first.text);
        local.value = evaluate(i + 2, end, local.type);
      }
      return end + 1;
    }
    if (is(i, "SELECT")) {
      selectInto(i, end(i));
      return end(i) + 1;
    }
    if (is(i, "OPEN") && is(i + 2, "FOR")) {
      List<Object> params = new ArrayList<Object>();
      PreparedStatement ps = prepare(text(i + 3, end(i), params), params);
      ps.closeOnCompletion(); // the statement lives as long as the cursor
      assign(t.get(i + 1), ps.executeQuery());
      return end(i) + 1;
    }
    if (is(i, "DBMS_SQL") && is(i + 2, "RETURN_RESULT") && t.get(i + 3).kind == LPAREN) {
      Tok c = t.get(i + 4);
      Object cursor = c.kind == BIND ? binds[c.position] : local(c) != null ? local(c).value : null;
      if (!(cursor instanceof ResultSet))
        throw StandInSession.error("notCursor", c.text);
      returned.add((ResultSet) cursor);
      return end(i) + 1;
    }
    if (first.kind == WORD && SQL_VERBS.contains(first.text.toUpperCase(Locale.ROOT))) {
      int end = end(i);
      List<Object> params = new ArrayList<Object>();
      try (PreparedStatement ps = prepare(text(i, end, params), params)) {
        ps.executeUpdate();
      }
      return end + 1;
    }
    int stop = i;
    while (stop < t.size() - 1 && t.get(stop).kind != SEMI)
      stop++;
    throw StandInSession.error("cannotRun", src.substring(first.start, t.get(stop).end));
  }

  /** Gives a bind or a declared local the value. */
  private void assign(Tok target, Object value) throws SQLException
  {
    if (target.kind == BIND)
      binds[target.position] = value;
    else if (local(target) != null)
      local(target).value = value;
    else
      throw StandInSession.error("undeclared", target.text);
  }

  /** The index of the ; that ends the statement at i, past brackets and CASE ... END. */
  private int end(int i)
  {
    for (int depth = 0; ; i++) {
      Tok tok = t.get(i);
      if (tok.kind == SEMI && depth == 0)
        return i;
      if (tok.kind == LPAREN || is(i, "CASE"))
        depth++;
      else if (tok.kind == RPAREN || is(i, "END") && depth > 0)
        depth--;
    }
  }

  /** SELECT list INTO targets FROM ...: exactly one row, its columns go to the targets. */
  private void selectInto(int i, int end) throws SQLException
  {
    int into = i, from;
    while (into < end && !is(into, "INTO"))
      into++;
    if (into == end)
      throw StandInSession.error("selectInto", src.substring(t.get(i).start, t.get(end).end));
    for (from = into; from < end && !is(from, "FROM"); from++);
    List<Tok> targets = new ArrayList<Tok>();
    for (int k = into + 1; k < from; k += 2)
      targets.add(t.get(k));
    List<Object> params = new ArrayList<Object>();
    String sql = text(i, into, params) + " " + text(from, end, params);
    try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
      if (rs.getMetaData().getColumnCount() != targets.size())
        throw StandInSession.error("intoCount", rs.getMetaData().getColumnCount(), targets.size());
      if (!rs.next())
        throw StandInSession.error("noRows");
      Object[] row = new Object[targets.size()];
      for (int c = 0; c < row.length; c++)
        row[c] = plain(rs.getObject(c + 1));
      if (rs.next())
        throw StandInSession.error("tooManyRows");
      for (int c = 0; c < row.length; c++)
        assign(targets.get(c), row[c]);
    }
  }

  /** The value of the expression from token a to b, cast to type unless that is null or a cursor. */
  private Object evaluate(int a, int b, String type) throws SQLException
  {
    List<Object> params = new ArrayList<Object>();
    String expression = text(a, b, params);
    if (type != null && !type.toUpperCase(Locale.ROOT).contains("REFCURSOR"))
      expression = "CAST(" + expression + " AS " + type + ")";
    try (PreparedStatement ps = prepare("SELECT " + expression + " FROM DUAL", params);
         ResultSet rs = ps.executeQuery()) {
      rs.next();
      return plain(rs.getObject(1));
    }
  }

  /** H2 lobs are read out, since they don't outlive their result set. */
  private static Object plain(Object value) throws SQLException
  {
    if (value instanceof Clob)
      return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
    if (value instanceof Blob)
      return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
    return value;
  }

  /** The text of tokens a to b with each bind and local made a ? whose value goes to params. */
  private String text(int a, int b, List<Object> params)
  {
    StringBuilder sb = new StringBuilder();
    int last = t.get(a).start;
    for (int k = a; k < b; k++) {
      Tok tok = t.get(k);
      sb.append(src, last, tok.start);
      Local local = k > a && t.get(k - 1).kind == DOT ? null : local(tok);
      if (tok.kind == BIND) {
        sb.append('?');
        params.add(binds[tok.position]);
      } else if (local != null) {
        sb.append('?');
        params.add(local.value);
      } else {
        sb.append(tok.text);
      }
      last = tok.end;
    }
    return sb.toString();
  }

  private Local local(Tok tok)
  {
    if (tok.kind != WORD && tok.kind != QUOTED)
      return null;
    for (Map<String, Local> scope : scopes)
      if (scope.containsKey(ident(tok)))
        return scope.get(ident(tok));
    return null;
  }

  private PreparedStatement prepare(String sql, List<Object> params) throws SQLException
  {
    PreparedStatement ps = h2.prepareStatement(sql);
    for (int k = 0; k < params.size(); k++)
      ps.setObject(k + 1, StandInSession.jdbcValue(params.get(k)));
    return ps;
  }
}
