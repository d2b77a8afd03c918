/*
 * Checks how scripts call other scripts and how buffered SQL is run again. Files are written into
 * a JUnit temporary folder and run with runFile, which reads from the file's URL and takes an
 * optional connection; inline text goes through ScriptRun instead. Tests that change process-wide
 * settings, the SQLPATH provider or user.home, put them back in finally so later tests are
 * unaffected.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** @file, @@file, START, / and RUN. */
public class ScriptsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(String name, String text) throws IOException
  {
    File f = new File(tmp.getRoot(), name);
    // Creates missing directories, so nested names like dir/sub/outer.sql can be written.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  private static String runFile(File script, ScriptRunnerContext ctx, Connection conn) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ctx.setOutputStream(new BufferedOutputStream(bytes));
    // Running from the file's URL gives relative @ and @@ paths a directory to resolve against.
    ScriptExecutor executor = new ScriptExecutor(script.toURI().toURL(), conn);
    executor.setScriptRunnerContext(ctx);
    executor.run();
    return bytes.toString();
  }

  @Test
  public void scriptsCallScriptsBesideThemWithArguments() throws IOException
  {
    // @sub/outer is resolved from main.sql's directory, while @@inner inside outer.sql finds
    // inner.sql beside it in sub.
    File main = write("dir/main.sql", "@sub/outer 5 'a b'\nstart sub/outer.sql 6\n");
    write("dir/sub/outer.sql", "prompt outer ran\n@@inner\n");
    write("dir/sub/inner.sql", "prompt inner ran\n");
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    String out = runFile(main, ctx, null);
    assertEquals(out, "outer ran\ninner ran\nouter ran\ninner ran\n", out);
    // Arguments fill substitution variables 1, 2 and so on. The second call sets 1 to 6, and 2
    // keeps a b from the first call because the second passed only one argument.
    assertEquals("6", ctx.getMap().get("1"));
    assertEquals("a b", ctx.getMap().get("2"));
  }

  @Test
  public void startFindsScriptAlongSqlpath() throws IOException
  {
    write("lib/onpath.sql", "prompt found on path\n");
    // The first SQLPATH entry does not exist, so the file must be found through the second.
    final String path = new File(tmp.getRoot(), "none").getPath() + File.pathSeparator + new File(tmp.getRoot(), "lib").getPath();
    SQLPLUS.setSqlpathProvider(new ProviderForSQLPATH() {
      public String getSQLPATHsetting()
      {
        return path;
      }
    });
    try {
      String out = ScriptRun.run("start onpath\n");
      assertTrue(out, out.contains("found on path\n"));
    } finally {
      // The provider is static, so it is cleared for later tests.
      SQLPLUS.setSqlpathProvider(null);
    }
  }

  @Test
  public void slashRunsLastStatementAgain()
  {
    // The slash reruns the insert, not PROMPT, so two rows exist.
    String out = ScriptRun.run("create table s (n number);\ninsert into s values (1);\nprompt between\n/\nselect count(*) from s;\n");
    assertTrue(out, out.contains("between\n\n1 row inserted.\n"));
    assertTrue(out, out.contains("----------\n         2\n"));
  }

  @Test
  public void runListsBufferThenRunsIt()
  {
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    // With script.runner.jline set, RUN lists the buffer with line numbers before running it. The
    // ending slash is not listed, and the query result prints twice.
    ctx.putProperty("script.runner.jline", Boolean.TRUE);
    String out = ScriptRun.run("select 7 as seven from dual;\nrun\n", ctx);
    assertTrue(out, out.contains("\n  1  select 7 as seven from dual\n\n     SEVEN\n"));
    assertFalse(out, out.contains("  2  /"));
    assertEquals(out, 2, out.split("         7\n", -1).length - 1);
  }

  @Test
  public void missingFileIsReportedWithSuffixAdded()
  {
    String out = ScriptRun.run("@no_such_script\nprompt goes on\n");
    // The missing name gets .sql appended in the message, and the script goes on after the error.
    assertTrue(out, out.contains("Error at line 2 in command:\n@no_such_script\nCannot open file \"no_such_script.sql\"\ngoes on\n"));
  }

  @Test
  public void tildeTakesHomeWithBackslashAsItIs() throws IOException
  {
    write("h/d/t.sql", "prompt from home\n");
    String home = System.getProperty("user.home");
    // Home is set with a backslash between h and d while the file lives in h/d, and @~/t.sql must
    // still find it.
    System.setProperty("user.home", tmp.getRoot().getPath() + "/h\\d");
    try {
      assertTrue(ScriptRun.run("@~/t.sql\n").contains("from home\n"));
    } finally {
      System.setProperty("user.home", home);
    }
  }

  @Test
  public void lookupThatFindsNothingKeepsItsOwnError() throws IOException
  {
    SQLPLUS sqlplus = new SQLPLUS(null, null);
    String missing = new File(tmp.getRoot(), "none.sql").getPath();
    // checkPath on a missing file returns an exception whose message names the path.
    assertEquals("Cannot open file \"" + missing + "\"",
        sqlplus.checkPath(false, false, true, null, null, missing, "UTF-8", null).getLastException().getMessage());
    String found = write("found.sql", "prompt x\n").getPath();
    // For a file that exists, a bad charset name replaces the earlier exception passed in, and the
    // charset name is the message.
    assertEquals("no-such-charset", sqlplus.checkPath(false, false, true, null, null, found, "no-such-charset",
        new PathException("earlier")).getLastException().getMessage());
  }

  @Test
  public void nestingStopsAtTwentyAndAppinfoFollowsDepth() throws Exception
  {
    write("rec.sql", "prompt level\n@@rec\n");
    final Connection h2 = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/scriptsnest", "scott", "tiger");
    final List<String> modules = new ArrayList<String>();
    // The proxy forwards every call to the real connection and records each module name passed to
    // a two-argument setClientInfo.
    Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { OracleConnection.class },
        (self, m, args) -> {
          if (m.getName().equals("setClientInfo") && args.length == 2) modules.add((String) args[1]);
          return m.invoke(h2, args);
        });
    String out = runFile(write("top.sql", "@rec\nprompt back\n"), new ScriptRunnerContext(), conn);
    // rec.sql calls itself with no end. Twenty levels print, the twenty-first call is refused with
    // a message, and top.sql goes on to print back.
    assertEquals(out, 20, out.split("level\n", -1).length - 1);
    assertTrue(out, out.contains("@@rec\nScripts may be nested at most 20 deep.\nback\n"));
    // Each level reports its depth and file as the module, no depth above 20 is reported, and the
    // last value set is the product name.
    assertTrue(modules.toString(), modules.contains("20@ rec.sql"));
    assertFalse(modules.toString(), modules.toString().contains("21@"));
    assertEquals(SQLPLUS.PRODUCT_NAME, modules.get(modules.size() - 1));
    h2.close();
  }
}
