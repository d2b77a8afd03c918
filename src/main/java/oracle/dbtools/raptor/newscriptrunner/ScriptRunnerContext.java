package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.util.Pair;

/**
 * Session state shared by the runners of one script run and the scripts it starts: properties,
 * substitution and bind variables, connections, output, WHENEVER settings and savepoints.
 */
public class ScriptRunnerContext
{
  /** The predefined substitution variables; each name is its key in getMap(). */
  public enum SqlplusVariable
  {
    _CONNECT_IDENTIFIER, _DATE, _O_VERSION, _PRIVILEGE, _USER
  }

  /** Asks for a new and the old password: first() is the new one, second() the old one. */
  public interface PasswordFieldsProvider
  {
    Pair<String, String> passwordGetPassword(ScriptRunnerContext ctx, String currentUser, String user);
  }

  /** Asks for the missing parts of a logon: {user, password, db}, or null to give up. */
  public interface ConnectFieldsProvider
  {
    String[] get3Fields(ScriptRunnerContext ctx, String user, String password, String db, boolean retry);
  }

  /** Told how many rows have been fetched while a result set is printed. */
  public interface ProgressUpdater
  {
    void rowsFetched(int rows);
  }

  /** The SQL buffer: the last SQL or PL/SQL statement run, for / and RUN. */
  public static class SQLPlusBuffer
  {
    private String text = "";

    private final IBuffer buffer = new IBuffer() {
      public String getBuffer()
      {
        return text;
      }

      public String list()
      {
        StringBuilder sb = new StringBuilder();
        String[] lines = text.split("\n");
        // the last line is the / that runs the statement: not part of the listing
        for (int i = 0; i < lines.length - 1; i++) {
          sb.append(String.format("%3d  %s%n", i + 1, lines[i]));
        }
        return sb.toString();
      }
    };

    public IBuffer getBufferSafe()
    {
      return buffer;
    }

    /** Keeps a statement (with the terminator that runs it again) as the buffer's text. */
    public void setText(String statement)
    {
      text = statement;
    }
  }

  private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());
  private final Map map = Collections.synchronizedMap(new HashMap());
  private final Map varMap = Collections.synchronizedMap(new HashMap());
  private final Map<String, Savepoint> savepoints = new HashMap<String, Savepoint>();
  private Map nlsMap = new HashMap();
  private OutputStream out;
  private final SQLPlusBuffer sqlPlusBuffer = new SQLPlusBuffer();
  private Connection currentConnection;
  private Connection baseConnection;
  private boolean exited;
  private boolean topLevel = true;
  private String sourceRef;
  private boolean closeConnection;
  private boolean commandLine;
  private int feedback = 6;
  private boolean timing;
  private boolean substitutionOn = true;
  private char substitutionChar = '&';
  private boolean scanOn = true;
  private int sqlError;
  private int osError;
  private final String encoding = Charset.defaultCharset().name();
  private URL lastNodeForDirNameURL;
  private URL lastDirNameURL;
  private PasswordFieldsProvider passwordFieldsProvider = new PasswordFieldsProvider() {
    public Pair<String, String> passwordGetPassword(ScriptRunnerContext ctx, String currentUser, String user)
    {
      String newPw = readLine(ScriptRunnerDbArb.format("NEW_PASSWORD", user));
      String oldPw = (user == null || user.equalsIgnoreCase(currentUser)) ? readLine(ScriptRunnerDbArb.getString("OLD_PASSWORD")) : null;
      return newPw == null ? null : new Pair<String, String>(newPw, oldPw);
    }
  };
  private ConnectFieldsProvider connectFieldsProvider = new ConnectFieldsProvider() {
    public String[] get3Fields(ScriptRunnerContext ctx, String user, String password, String db, boolean retry)
    {
      if (retry || user == null || user.equals("")) {
        user = readLine(ScriptRunnerDbArb.getString("ENTER_USER"));
        if (user == null) return null;
      }
      if (retry || password == null || password.equals("")) {
        password = readLine(ScriptRunnerDbArb.getString("ENTER_PASSWORD"));
        if (password == null) return null;
      }
      return new String[] { user, password, db };
    }
  };

  public ScriptRunnerContext()
  {
    // settings read and cast by the runners without a null check
    properties.put("f9.popup.binds", new HashMap());
    properties.put("script.runner.appinfo.arraylist", new ArrayList<String>());
    properties.put("script.runner.file.suffix", "sql");
    properties.put("script.runner.setlong", Integer.valueOf(80));
  }

  private static BufferedReader console;

  /** Prompts on the output and reads a line from standard input; null at its end. */
  private String readLine(String prompt)
  {
    write(prompt);
    try {
      if (out != null) out.flush();
      synchronized (ScriptRunnerContext.class) {
        if (console == null) console = new BufferedReader(new InputStreamReader(System.in));
        return console.readLine();
      }
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Error text for a command: the file pattern names the script ({3}) when the command came from
   * a script file, the command pattern does not. {0} line, {1} statement, {2} message.
   */
  public static String lineErr(String cmdPattern, String filePattern, Object line, String sql, String message, ScriptRunnerContext ctx)
  {
    String source = ctx == null ? null : ctx.getSourceRef();
    if (source != null) {
      return MessageFormat.format(filePattern, line, sql, message, source);
    }
    return MessageFormat.format(cmdPattern, line, sql, message);
  }

  /**
   * As lineErr, with the place of the error: {0} start line, {1} statement, {2} line of the
   * error, {3} column, {4} message, {5} script.
   */
  public static String lineColErr(String cmdPattern, String filePattern, Object line, Object sql, Object endLine,
                                  Object column, Object message, ScriptRunnerContext ctx)
  {
    String source = ctx == null ? null : ctx.getSourceRef();
    if (source != null) {
      return MessageFormat.format(filePattern, line, sql, endLine, column, message, source);
    }
    return MessageFormat.format(cmdPattern, line, sql, endLine, column, message);
  }

  public Object getProperty(String name)
  {
    return properties.get(name);
  }

  public void putProperty(String name, Object value)
  {
    properties.put(name, value);
  }

  public Map getProperties()
  {
    return properties;
  }

  /** Substitution variables, name to value. */
  public Map getMap()
  {
    return map;
  }

  /** Bind variables, upper-cased name to Bind. */
  public Map getVarMap()
  {
    return varMap;
  }

  public Map getNLSMap()
  {
    return nlsMap;
  }

  /** The value of a predefined variable, worked out now where it isn't held. */
  public String doPromptReplaceSqlplusVar(String name, SqlplusVariable v)
  {
    Object held = map.get(name);
    switch (v) {
      case _DATE:
        return new SimpleDateFormat("dd-MMM-yy").format(new Date()).toUpperCase();
      case _USER:
      case _O_VERSION:
      case _CONNECT_IDENTIFIER:
        if (held == null || held.equals("")) {
          String value = doPromptReplaceSqlplusVar(currentConnection, name, v);
          if (value != null) return value;
        }
        break;
      case _PRIVILEGE:
        // NOTSYSDBA is CONNECT's mark for a logon without a role
        return held == null || held.equals("NOTSYSDBA") ? "" : held.toString();
      default:
        break;
    }
    return held == null ? "" : held.toString();
  }

  /**
   * The text with each &name (the substitution character, then a name) replaced by the
   * variable's value while substitution and scan are on; a . right after the name is dropped. A
   * name not defined is asked for; &&name keeps the answer as a variable.
   */
  public String substitute(String text)
  {
    if (text == null || !substitutionOn || !scanOn) return text;
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      int start = i + 1;
      if (text.charAt(i) != substitutionChar) {
        sb.append(text.charAt(i));
        i = start;
        continue;
      }
      boolean keep = start < text.length() && text.charAt(start) == substitutionChar;
      if (keep) start++;
      int end = start;
      while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) end++;
      if (end == start) {
        sb.append(text, i, end);
        i = end;
        continue;
      }
      String name = text.substring(start, end);
      String key = name.toUpperCase();
      String value;
      try {
        value = doPromptReplaceSqlplusVar(key, SqlplusVariable.valueOf(key));
      } catch (IllegalArgumentException e) {
        Object held = map.get(key);
        value = held == null ? null : held.toString();
      }
      if (value == null) {
        value = readLine(ScriptRunnerDbArb.format("ENTER_VALUE", name));
        if (value == null) value = "";
        if (keep) map.put(key, value);
      }
      sb.append(value);
      i = end < text.length() && text.charAt(end) == '.' ? end + 1 : end;
    }
    return sb.toString();
  }

  /** Reads a predefined variable from a connection and keeps it in getMap(). */
  public String doPromptReplaceSqlplusVar(Connection conn, String name, SqlplusVariable v)
  {
    if (conn == null) return null;
    String value = null;
    try {
      switch (v) {
        case _USER:
          value = conn.getMetaData().getUserName();
          break;
        case _O_VERSION:
          value = conn.getMetaData().getDatabaseProductName() + " " + conn.getMetaData().getDatabaseProductVersion();
          break;
        case _CONNECT_IDENTIFIER:
          String url = conn.getMetaData().getURL();
          value = url == null ? null : url.substring(url.indexOf('@') + 1);
          break;
        default:
          return null;
      }
    } catch (SQLException e) {
      return null;
    }
    if (value != null) map.put(name, value);
    return value;
  }

  public void setOutputStream(OutputStream out)
  {
    this.out = out;
  }

  public OutputStream getOutputStream()
  {
    return out;
  }

  /** Writes text to the output as it is. */
  public void write(String text)
  {
    if (out == null || text == null) return;
    try {
      out.write(text.getBytes(encoding));
    } catch (IOException e) {
      // output gone: nothing to report it on
    }
  }

  public SQLPlusBuffer getSQLPlusBuffer()
  {
    return sqlPlusBuffer;
  }

  /** Nothing here follows the progress of a fetch: null, so the formatters report none. */
  public ProgressUpdater getTaskProgressUpdater()
  {
    return null;
  }

  public Connection getCurrentConnection() { return currentConnection; }

  public void setCurrentConnection(Connection conn) { this.currentConnection = conn; }

  public Connection getBaseConnection() { return baseConnection; }

  public void setBaseConnection(Connection conn) { this.baseConnection = conn; }

  public boolean getExited() { return exited; }

  public void setExited(boolean exited) { this.exited = exited; }

  public boolean getTopLevel() { return topLevel; }

  public void setTopLevel(boolean topLevel) { this.topLevel = topLevel; }

  public String getSourceRef() { return sourceRef; }

  public void setSourceRef(String sourceRef) { this.sourceRef = sourceRef; }

  public boolean getCloseConnection() { return closeConnection; }

  public void setCloseConnection(boolean close) { this.closeConnection = close; }

  public boolean isCommandLine() { return commandLine; }

  public void setCommandLine(boolean commandLine) { this.commandLine = commandLine; }

  /** -2 no messages, -1 row count always, else the row count from this many rows on. */
  public int getFeedback() { return feedback; }

  public void setFeedback(int feedback) { this.feedback = feedback; }

  public boolean getTiming() { return timing; }

  public void setTiming(boolean timing) { this.timing = timing; }

  public void setSubstitutionOn(boolean on) { this.substitutionOn = on; }

  public void setSubstitutionChar(char c) { this.substitutionChar = c; }

  public void setScanOn(boolean on) { this.scanOn = on; }

  /** WHENEVER SQLERROR action: 4 EXIT, 1 COMMIT, 2 ROLLBACK, 0 CONTINUE. */
  public int getSqlError() { return sqlError; }

  public void setSqlError(int action) { this.sqlError = action; }

  public int getOsError() { return osError; }

  public void setOsError(int action) { this.osError = action; }

  public Savepoint getSavepoint(String name)
  {
    synchronized (savepoints) {
      return savepoints.get(name.toUpperCase());
    }
  }

  public void addSavepoint(Savepoint sp)
  {
    try {
      synchronized (savepoints) {
        savepoints.put(sp.getSavepointName().toUpperCase(), sp);
      }
    } catch (SQLException e) {
      // an unnamed savepoint can't be rolled back to by name
    }
  }

  public PasswordFieldsProvider getPasswordFieldsProvider() { return passwordFieldsProvider; }

  public void setPasswordFieldsProvider(PasswordFieldsProvider p) { this.passwordFieldsProvider = p; }

  public ConnectFieldsProvider getConnectFieldsProvider() { return connectFieldsProvider; }

  public void setConnectFieldsProvider(ConnectFieldsProvider p) { this.connectFieldsProvider = p; }

  /** Ends spooling: closes the spool output and forgets it. */
  public void stopSpool()
  {
    Object spool = properties.remove("Spool.out.buffer");
    if (spool instanceof Closeable) {
      try {
        ((Closeable) spool).close();
      } catch (IOException e) {
        // spool file already gone
      }
    }
  }

  public String getEncoding() { return encoding; }

  /** The script that ran last. */
  public URL getLastNodeForDirNameURL() { return lastNodeForDirNameURL; }

  /** The folder of the script that ran last. */
  public URL getLastDirNameURL() { return lastDirNameURL; }

  public void setLastNodeForDirNameURL(URL script)
  {
    this.lastNodeForDirNameURL = script;
    try {
      this.lastDirNameURL = script == null ? null : new URL(script, ".");
    } catch (java.net.MalformedURLException e) {
      this.lastDirNameURL = null;
    }
  }
}
