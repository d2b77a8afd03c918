package oracle.dbtools.raptor.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the bind variables (:name) of a SQL or PL/SQL text. Text in string literals (also
 * q'[...]'), quoted identifiers and comments is skipped, and so are := and ::.
 */
public class Parser
{
  private static final Parser INSTANCE = new Parser();

  private Parser()
  {
  }

  public static Parser getInstance()
  {
    return INSTANCE;
  }

  /**
   * The binds of sql in text order, each with its offsets. With quotedNames a bind written as
   * :"Name" is taken too, under the name between the quotes.
   */
  public List<Bind> getBinds(String sql, boolean quotedNames)
  {
    List<Bind> binds = new ArrayList<Bind>();
    if (sql == null) {
      return binds;
    }
    int n = sql.length();
    int i = 0;
    while (i < n) {
      char c = sql.charAt(i);
      char next = i + 1 < n ? sql.charAt(i + 1) : 0;
      if (c == '-' && next == '-') {
        int eol = sql.indexOf('\n', i);
        i = eol < 0 ? n : eol + 1;
      } else if (c == '/' && next == '*') {
        int close = sql.indexOf("*/", i + 2);
        i = close < 0 ? n : close + 2;
      } else if ((c == 'q' || c == 'Q') && next == '\'' && i + 2 < n
                 && (i == 0 || !isNamePart(sql.charAt(i - 1)))) {
        // q'<d>...<d>' with the closing partner of the opening delimiter
        char open = sql.charAt(i + 2);
        char close = open == '[' ? ']' : open == '{' ? '}' : open == '(' ? ')' : open == '<' ? '>' : open;
        int stop = sql.indexOf(close + "'", i + 3);
        i = stop < 0 ? n : stop + 2;
      } else if (c == '\'' || c == '"') {
        // a doubled quote inside the literal does not end it
        int j = i + 1;
        while (j < n) {
          if (sql.charAt(j) == c) {
            if (j + 1 < n && sql.charAt(j + 1) == c) {
              j += 2;
              continue;
            }
            break;
          }
          j++;
        }
        i = j + 1;
      } else if (c == ':' && next == ':') {
        i += 2;
      } else if (c == ':' && quotedNames && next == '"') {
        int close = sql.indexOf('"', i + 2);
        if (close < 0) {
          i = n;
        } else {
          binds.add(new Bind(sql.substring(i + 2, close), i, close + 1));
          i = close + 1;
        }
      } else if (c == ':' && isNamePart(next) && next != '$' && next != '#') {
        int j = i + 1;
        while (j < n && isNamePart(sql.charAt(j))) {
          j++;
        }
        binds.add(new Bind(sql.substring(i + 1, j), i, j));
        i = j;
      } else {
        i++;
      }
    }
    return binds;
  }

  private static boolean isNamePart(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
  }
}
