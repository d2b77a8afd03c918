/*
 * Runs scripts through ScriptRun and ScriptExecutor to check CONNECT, DISCONNECT, PASSWORD, COPY
 * and EXIT against databases named by service, then inspects the printed output and the context
 * left behind. Every ScriptRun call first connects to a database of its own, so a script's own
 * connects switch away from it. Logon and password prompts are answered by providers set on the
 * context: noPrompts() makes them give up, and some tests answer with fixed passwords. EXIT values
 * land in the script.runner.exit_int property, except in one test that needs a real process exit
 * and starts a second JVM.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import oracle.dbtools.util.Pair;

import org.junit.Test;

public class ConnectTest
{
  /**
   * Logon prefix without a service name; each test appends its own service, so tests do not share
   * tables.
   */
  private static final String DB = "scott/tiger@localhost:1521/";

  /** A context whose logon prompts give up, as a run with nothing on standard input does. */
  private static ScriptRunnerContext noPrompts()
  {
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    ctx.setConnectFieldsProvider(new ScriptRunnerContext.ConnectFieldsProvider() {
      public String[] get3Fields(ScriptRunnerContext c, String user, String password, String db, boolean retry)
      {
        return null;
      }
    });
    return ctx;
  }

  private static File file(String text) throws Exception
  {
    // The temp file is deleted when the JVM exits. The writer is closed before the path is
    // returned, so the text is on disk when the script reads it.
    File f = File.createTempFile("connect", ".sql");
    f.deleteOnExit();
    try (Writer w = new FileWriter(f)) {
      w.write(text);
    }
    return f;
  }

  @Test
  public void connectRunsLoginScriptSetsNlsThenQueriesAndDisconnects() throws Exception
  {
    ScriptRunnerContext ctx = noPrompts();
    // GLOGIN turns the login script on and GLOGIN_FILE names it. The NLS map entry shows up in the
    // new session's parameters.
    ctx.putProperty("DBConfig.GLOGIN", Boolean.TRUE);
    ctx.putProperty("DBConfig.GLOGIN_FILE", file("select 'from login' as login from dual;\n").getPath());
    ctx.getNLSMap().put("NLS_DATE_FORMAT", "YYYY-MM-DD");
    String out = ScriptRun.run("connect " + DB + "connect_q\nprompt [&_privilege]\n"
        + "select value from nls_session_parameters where parameter = 'NLS_DATE_FORMAT';\n"
        + "disconnect\n", ctx);
    // ScriptRun's leading connect and the script's own connect each run the login script, so the
    // text appears exactly twice. split with -1 keeps trailing empty pieces, so pieces minus one
    // counts the occurrences.
    assertEquals(out, 2, out.split("from login", -1).length - 1);
    assertTrue(out, out.contains("Connected.\n\n\nLOGIN\n----------\nfrom login\n"));
    // &_privilege is empty for an ordinary logon, so the prompt prints [].
    assertTrue(out, out.contains("\n[]\n"));
    assertTrue(out, out.contains("VALUE\n-----"));
    assertTrue(out, out.contains("\nYYYY-MM-DD\n"));
    assertTrue(out, out.contains("\nDisconnected from "));
    assertNull(ctx.getCurrentConnection());
  }

  @Test
  public void wrongPasswordIsReportedAndLeavesNoConnection()
  {
    ScriptRunnerContext ctx = noPrompts();
    // The first connect succeeds. The second, with a wrong password, fails, and the select after
    // it prints nothing.
    String out = ScriptRun.run("connect " + DB + "connect_wp\nconnect " + DB.replace("tiger", "wrong") + "connect_wp\n"
        + "select 'still here' from dual;\n", ctx);
    assertTrue(out, out.contains("Connection failed: User scott could not connect to "
        + "jdbc:oracle:thin:@localhost:1521/connect_wp: Wrong user name or password"));
    assertFalse(out, out.contains("still here"));
    // The earlier connection is not kept after the failed logon.
    assertNull(ctx.getCurrentConnection());
  }

  @Test
  public void passwordChangesItSoTheNewOneLogsOn()
  {
    ScriptRunnerContext ctx = noPrompts();
    // Answers lion and tiger. The later logon with lion succeeds and the one with tiger fails, so
    // lion is taken as the new password.
    ctx.setPasswordFieldsProvider(new ScriptRunnerContext.PasswordFieldsProvider() {
      public Pair<String, String> passwordGetPassword(ScriptRunnerContext c, String currentUser, String user)
      {
        return new Pair<String, String>("lion", "tiger");
      }
    });
    String out = ScriptRun.run("connect " + DB + "connect_pw\npassword\n"
        + "connect scott/lion@localhost:1521/connect_pw\nselect 'new one' as pw from dual;\n"
        + "connect " + DB + "connect_pw\n", ctx);
    assertTrue(out, out.contains("Password changed\nConnected.\n\n\nPW\n-------\nnew one\n"));
    assertTrue(out, out.contains("could not connect"));
  }

  @Test
  public void passwordWithoutConnectionIsNotChangedAndTheScriptGoesOn()
  {
    ScriptRunnerContext ctx = noPrompts();
    // DISCONNECT first ensures there is no session. PASSWORD then only prints its message, the
    // script continues, and no exit value is set.
    String out = ScriptRun.run("disconnect\npassword\nprompt after\n", ctx);
    assertTrue(out, out.endsWith("Password not changed.\nafter\n"));
    assertNull(ctx.getProperty("script.runner.exit_int"));
  }

  @Test
  public void copyCreateCopiesRowsIntoAnotherDatabase()
  {
    // the logon prompt answers a wrong password once more, then the right one
    final int[] asked = { 0 };
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    ctx.setConnectFieldsProvider(new ScriptRunnerContext.ConnectFieldsProvider() {
      public String[] get3Fields(ScriptRunnerContext c, String user, String password, String db, boolean retry)
      {
        // asked[0]++ == 0 holds only on the first call in the whole run; that call echoes the
        // password passed in, and every later call answers tiger. This is how the copy from
        // scott/wrong still logs on and creates EMP3.
        return new String[] { user, asked[0]++ == 0 ? password : "tiger", db };
      }
    });
    String out = ScriptRun.run("connect " + DB + "connect_src\n"
        + "create table emp (id number(5) not null, name varchar2(20), hired date);\n"
        + "insert into emp values (1, 'Ann', date '2020-01-02');\ninsert into emp values (2, null, null);\ncommit;\n"
        + "copy from " + DB + "connect_src to " + DB + "connect_dst -\ncreate emp2 using select * from emp\n"
        + "connect " + DB + "connect_dst\nselect id, name, hired from emp2 order by id;\n"
        + "copy from " + DB + "connect_src create emp2 using select * from emp\n"
        + "copy from scott/wrong@localhost:1521/connect_src create emp3 using select * from emp\n"
        + "copy from scott/tiger@jdbc:oracle:thin:@localhost:1521/connect_src create emp4 using select * from emp\n", ctx);
    // COPY reports the created table and the row counts on each side, naming each database without
    // its password.
    assertTrue(out, out.contains("Table EMP2 created.\n    2 rows selected from scott@localhost:1521/connect_src.\n"
        + "    2 rows inserted into scott@localhost:1521/connect_dst.\n"));
    // The second row has a null name and a null date, so only its id prints. Dates print with a
    // time part.
    assertTrue(out, out.contains("         1 Ann                  2020-01-02 00:00:00\n         2\n"));
    // The COPY without TO writes to the current connection, connect_dst, where EMP2 already
    // exists.
    assertTrue(out, out.contains("The destination table exists already.\n"));
    assertTrue(out, out.contains("Table EMP3 created.\n    2 rows selected from scott@localhost:1521/connect_src.\n"));
    // A source given as a JDBC URL is echoed in full after the user name.
    assertTrue(out, out.contains("Table EMP4 created.\n    2 rows selected from scott@jdbc:oracle:thin:@localhost:1521/connect_src.\n"));
  }

  @Test
  public void copyCommitsPerBatchesAndKeepsQuotedColumnNames()
  {
    ScriptRunnerContext ctx = noPrompts();
    // ARRAYSIZE 2 sends rows in batches of two, and COPYCOMMIT 2 commits after every two batches,
    // so rows 1 to 4 would commit together. Row 3 breaks the check constraint in the second batch,
    // before any commit, so DST keeps zero rows.
    ctx.putProperty("script.runner.copycommit", "2");
    ctx.putProperty("script.runner.arraysize", "2");
    String out = ScriptRun.run("connect " + DB + "copy_dst\ncreate table dst (id number(5) check (id <> 3));\n"
        + "connect " + DB + "copy_src\ncreate table src (id number(5));\ninsert into src select 1 from dual union all "
        + "select 2 from dual union all select 3 from dual union all select 4 from dual;\n"
        + "copy to " + DB + "copy_dst insert dst using select id from src order by id\n"
        + "copy to " + DB + "copy_dst create dst2 (\"Id\") using select id from src\n"
        + "connect " + DB + "copy_dst\nselect count(*) as kept from dst;\nselect max(\"Id\") as top from dst2;\n", ctx);
    assertTrue(out, out.contains("KEPT\n----------\n         0\n"));
    // The quoted mixed-case column name is kept, so max over Id finds it, and all four rows
    // reached DST2.
    assertTrue(out, out.contains("TOP\n----------\n         4\n"));
  }

  @Test
  public void ldapLogonIsKeptOverASavedNetEntry()
  {
    ScriptRunnerContext ctx = noPrompts();
    // Command-line mode is turned on together with the ldapcon URL template that holds the #ENTRY#
    // marker.
    ctx.setCommandLine(true);
    ctx.putProperty("script.runner.ldapcon", "jdbc:oracle:thin:@//dirhost:389/#ENTRY#_dir");
    String out = ScriptRun.run("connect scott/tiger@ldapnet\ncreate table in_dir (a number);\nconnect joe/x@ldapnet\n"
        + "connect scott/tiger@ldapnet\nselect count(*) as in_dir from in_dir;\n", ctx);
    // The table made by the first scott logon is found after the failed joe logon and a fresh
    // scott logon, so ldapnet reached the same database each time.
    assertTrue(out, out.contains("IN_DIR\n----------\n         0\n"));
  }

  @Test
  public void exitValueEndsTheProcess() throws Exception
  {
    File script = file("connect " + DB + "connect_exit\nexit 3\nselect 'after exit' from dual;\n");
    // EXIT ends the JVM, so the script runs in a child java process on the same class path,
    // through ScriptExecutor's main.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), ScriptExecutor.class.getName(), script.getPath())
        .redirectErrorStream(true).start();
    // Closing the child's standard input makes any prompt read end of input instead of waiting.
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes());
    // EXIT 3 becomes the process exit code, and nothing after EXIT runs.
    assertEquals(out, 3, p.waitFor());
    assertTrue(out, out.contains("Connected."));
    assertFalse(out, out.contains("after exit"));
  }

  @Test
  public void exitFailureBindAndRollback()
  {
    ScriptRunnerContext ctx = noPrompts();
    // Inside the test JVM, EXIT records its value in the context; FAILURE gives 1.
    ScriptRun.run("exit failure\n", ctx);
    assertEquals(1, ctx.getProperty("script.runner.exit_int"));

    ctx = noPrompts();
    ScriptRun.run("connect " + DB + "connect_ex\ncreate table ex (a number);\ninsert into ex values (1);\n"
        + "variable rc number\nexec :rc := 42\nexit :rc rollback\n", ctx);
    // exit :rc takes the bind's value, 42, and ROLLBACK undoes the insert. The table came from
    // DDL, so it exists, but a fresh session counts 0 rows.
    assertEquals(42, ctx.getProperty("script.runner.exit_int"));
    assertTrue(ScriptRun.run("connect " + DB + "connect_ex\nselect count(*) from ex;\n").contains("\n         0\n"));
    assertTrue(ctx.getExited());

    // a logon by JDBC URL leaves no preliminary-logon mark; EXIT ROLLBACK still rolls back
    new ScriptExecutor("connect scott/tiger@jdbc:oracle:thin:@localhost:1521/connect_ex2\ncreate table ex (a number);\n"
        + "insert into ex values (1);\nexit rollback\n", null).run();
    // The check runs in a new ScriptRun session against connect_ex2; a count of zero shows the
    // insert was rolled back.
    assertTrue(ScriptRun.run("connect " + DB + "connect_ex2\nselect count(*) from ex;\n").contains("\n         0\n"));
  }
}
