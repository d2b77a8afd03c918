package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;

/**
 * Runs a script: each command the parser gives is run by SQL, PLSQL or SQLPLUS on the current
 * connection, with one context shared by the script and the scripts it starts.
 */
public class ScriptExecutor implements Runnable
{
  private final String script;
  private final URL url;
  private Connection conn;
  private ScriptRunnerContext ctx;
  private BufferedOutputStream out;
  private String directory;
  private volatile boolean interrupted;
  private volatile SQLCommandRunner current;

  public ScriptExecutor(String script, Connection conn)
  {
    this.script = script;
    this.url = null;
    this.conn = conn;
  }

  public ScriptExecutor(BufferedReader reader, Connection conn) throws IOException
  {
    this.script = readAll(reader);
    this.url = null;
    this.conn = conn;
  }

  public ScriptExecutor(InputStream in, Connection conn) throws IOException
  {
    this(new BufferedReader(new InputStreamReader(in)), conn);
  }

  public ScriptExecutor(URL url, Connection conn) throws IOException
  {
    this(url, conn, null);
  }

  public ScriptExecutor(URL url, Connection conn, String encoding) throws IOException
  {
    InputStream in = url.openStream();
    try {
      this.script = readAll(encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding));
    } finally {
      in.close();
    }
    this.url = url;
    this.conn = conn;
  }

  private static String readAll(Reader reader) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[8192];
    int n;
    while ((n = reader.read(buf)) > 0) {
      sb.append(buf, 0, n);
    }
    return sb.toString();
  }

  public void setScriptRunnerContext(ScriptRunnerContext ctx)
  {
    this.ctx = ctx;
  }

  public ScriptRunnerContext getScriptRunnerContext()
  {
    return ctx;
  }

  public void setOut(BufferedOutputStream out)
  {
    this.out = out;
  }

  /** The folder relative @@ paths start from. */
  public void setDirectory(String directory)
  {
    this.directory = directory;
  }

  /** The connection the script ended with. */
  public Connection getConn()
  {
    return conn;
  }

  /** Stops the script: the command running now is cancelled and no further one starts. */
  public void interrupt()
  {
    interrupted = true;
    SQLCommandRunner runner = current;
    if (runner != null) {
      runner.interrupt();
    }
  }

  public void run()
  {
    if (ctx == null) {
      ctx = new ScriptRunnerContext();
    }
    if (out == null) {
      OutputStream o = ctx.getOutputStream();
      out = o instanceof BufferedOutputStream ? (BufferedOutputStream) o
          : new BufferedOutputStream(o != null ? o : System.out);
    }
    if (ctx.getOutputStream() == null) {
      ctx.setOutputStream(out);
    }
    if (url != null) {
      if (ctx.getTopLevel()) {
        ctx.setLastNodeForDirNameURL(url);
      }
      // the script's own place, where @ looks first; the caller puts its own back afterwards
      ctx.putProperty("script.runner.base.url", url);
    }
    if (ctx.getCurrentConnection() == null) {
      ctx.setCurrentConnection(conn);
    }
    if (ctx.getBaseConnection() == null) {
      ctx.setBaseConnection(conn);
    }
    ScriptParser parser = new ScriptParser(script);
    try {
      ISQLCommand cmd;
      while (!interrupted && !ctx.getExited() && (cmd = parser.next()) != null) {
        SQLCommandRunner runner;
        switch (cmd.getStmtClass()) {
          case G_C_SQL:
            runner = new SQL(cmd, out);
            break;
          case G_C_PLSQL:
            runner = new PLSQL(cmd, out);
            break;
          default:
            SQLPLUS plus = new SQLPLUS(cmd, out);
            plus.setDirectory(directory);
            runner = plus;
        }
        if (cmd.getStmtSubType() != SQLCommand.StmtSubType.G_S_DOC_PLUS) {
          cmd.setSql(ctx.substitute(cmd.getSql()));
        }
        if (cmd.getStmtClass() != SQLCommand.StmtType.G_C_SQLPLUS) {
          ctx.getSQLPlusBuffer().setText(cmd.getSql() + "\n/\n");
        }
        runner.setScriptRunnerContext(ctx);
        runner.setConn(conn);
        current = runner;
        runner.run();
        current = null;
        ctx = runner.getScriptRunnerContext();
        conn = runner.getConn();
        ctx.setCurrentConnection(conn);
      }
    } catch (IOException e) {
      ScriptUtils.report(ScriptRunnerDbArb.format("IO_ERROR", e.getMessage()), out);
    }
    try {
      out.flush();
    } catch (IOException e) {
      // output gone
    }
  }

  /**
   * Runs the script file named by the argument with its output on standard out, and ends with the
   * exit value an EXIT set.
   */
  public static void main(String[] args) throws IOException
  {
    File file = new File(args[0]);
    ScriptExecutor executor = new ScriptExecutor(file.toURI().toURL(), null);
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    ctx.setCommandLine(true);
    ctx.setSourceRef(file.getCanonicalPath());
    // @ and START look in the working directory, then along SQLPATH
    ctx.putProperty("script.runner.cd_command", System.getProperty("user.dir"));
    SQLPLUS.setSqlpathProvider(new ProviderForSQLPATH() {
      public String getSQLPATHsetting()
      {
        return System.getenv("SQLPATH");
      }
    });
    // the login script each CONNECT runs: -DDBConfig.GLOGIN_FILE=file
    String glogin = System.getProperty("DBConfig.GLOGIN_FILE");
    if (glogin != null) {
      ctx.putProperty("DBConfig.GLOGIN", Boolean.TRUE);
      ctx.putProperty("DBConfig.GLOGIN_FILE", glogin);
    }
    // session NLS defaults a CONNECT sets, from NLS_ environment variables (NLS_LANG is no session setting)
    for (java.util.Map.Entry<String, String> e : System.getenv().entrySet()) {
      if (e.getKey().startsWith("NLS_") && !e.getKey().equals("NLS_LANG")) {
        ctx.getNLSMap().put(e.getKey(), e.getValue());
      }
    }
    executor.setScriptRunnerContext(ctx);
    executor.setDirectory(file.getCanonicalFile().getParent());
    executor.run();
    Object exit = ctx.getProperty("script.runner.exit_int");
    System.exit(exit instanceof Integer ? (Integer) exit : 0);
  }
}
