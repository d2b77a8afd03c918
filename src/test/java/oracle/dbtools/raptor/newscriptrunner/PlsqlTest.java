/*
 * Checks what the runner prints for PL/SQL and what values its binds hold afterwards. Values go in
 * through VARIABLE and EXEC, change inside blocks, and are read back by PRINT or from the
 * context's variable map. Compile errors are reported as line/column pairs within each unit.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** PL/SQL blocks, EXECUTE and stored units run through PLSQL on the database stand-in. */
public class PlsqlTest
{
  @Test
  public void blockSetsBindFromQueryAndPrintShowsIt()
  {
    String out = ScriptRun.run(
        "variable n number\n"
        + "begin\n  select 40 + 2 into :n from dual;\nend;\n/\n"
        + "print n\n"
        + "create or replace procedure p as\nbegin\n  null;\nend p;\n/\n");
    assertTrue(out, out.contains("PL/SQL procedure successfully completed.\n"));
    // PRINT shows N as a right-aligned column under a row of dashes; 40 + 2 came back from the
    // block as 42.
    assertTrue(out, out.matches("(?s).*\n *N\n-+\n +42\n.*"));
    // A unit that compiles cleanly prints two lines and no Errors: block.
    assertTrue(out, out.contains("Procedure P compiled\nCompiled P.\n"));
    assertFalse(out, out.contains("Errors:"));
  }

  @Test
  public void unitWithoutEndReportsItsError()
  {
    String out = ScriptRun.run("create or replace function f return number as\nbegin\n  return 1;\n/\n"
        + "create package body pk as\n  procedure x is begin null; end;\nbegin\n  null\n/\n");
    // Positions count within each unit, not the script: 3/12 for the function and 4/7 for the
    // package body.
    assertTrue(out, out.contains("Function F compiled\n3/12\tError: "));
    assertTrue(out, out.contains("Compiled F with errors.\nErrors: check compiler log\n"));
    assertTrue(out, out.contains("Package body PK compiled\n4/7\tError: "));
  }

  @Test
  public void repeatedBindsGoThroughTheRewriteAndKeepTheirValues()
  {
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    String out = ScriptRun.run(
        "variable n number\nvariable s varchar2(10)\n"
        + "exec :n := 4\nexec :s := 'ab'\n"
        + "begin\n  :n := :n + 1;\n  :n := :n * 10;\n  :s := :s || :s;\nend;\n/\n"
        + "execute :n := :n + :n\n", ctx);
    assertFalse(out, out.contains("Error"));
    // N goes 4, 5, 50 inside the block, then 100 from :n + :n, and S doubles to abab. Each
    // repeated bind name therefore shares one value.
    assertTrue(out, "100".equals(((oracle.dbtools.raptor.query.Bind) ctx.getVarMap().get("N")).getValue()));
    assertTrue(out, "abab".equals(((oracle.dbtools.raptor.query.Bind) ctx.getVarMap().get("S")).getValue()));
  }

  @Test
  public void repeatedBindRunsWithoutPopupBinds()
  {
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    // With the popup-binds property null, the repeated bind still runs, and 2 + 2 prints as 4.
    ctx.putProperty("f9.popup.binds", null);
    String out = ScriptRun.run("variable n number\nexec :n := 2\nbegin\n  :n := :n + :n;\nend;\n/\nprint n\n", ctx);
    assertTrue(out, out.matches("(?s).*PL/SQL procedure successfully completed.\n.*\n *N\n-+\n +4\n.*"));
  }

  @Test
  public void failingBlockReportsErrorWithItsLine()
  {
    String out = ScriptRun.run("variable n number\nexec :n := 1\n"
        + "begin\n  :n := 2;\n  x := 3;\nend;\n/\nprint n\n");
    assertTrue(out, out.contains("Error at line 4 in command:\nbegin\n  :n := 2;\n  x := 3;\nend;\n"
        + "x is not declared in the PL/SQL block.\n"));
    // the failed block sends nothing back
    assertTrue(out, out.matches("(?s).*\n *N\n-+\n +1\n.*"));
  }

  @Test
  public void implicitResultSetsArePrinted()
  {
    String out = ScriptRun.run("declare\n  c1 sys_refcursor;\n  c2 sys_refcursor;\nbegin\n"
        + "  open c1 for select 7 seven from dual;\n  open c2 for select 'z' zed from dual;\n"
        + "  dbms_sql.return_result(c1);\n  dbms_sql.return_result(c2);\nend;\n/\n");
    // Each cursor passed to return_result prints as its own numbered result set, in order, before
    // the completion message.
    assertTrue(out, out.matches("(?s).*ResultSet #1\n.*SEVEN\n-+\n +7\n.*ResultSet #2\n.*ZED\n-+\nz\n.*"
        + "PL/SQL procedure successfully completed.\n"));
  }
}
