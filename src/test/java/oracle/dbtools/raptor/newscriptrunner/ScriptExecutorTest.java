/*
 * Checks the exact text ScriptExecutor prints for ordinary SQL: DML feedback, query layout, COMMIT
 * and ROLLBACK handling, the FEEDBACK threshold and error positions. Most tests go through
 * ScriptRun, so output starts with its Connected. line and script lines count from 2.
 * processMessageForDdl instead calls SQL.processMessage directly for each statement text.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;

import org.junit.Test;

public class ScriptExecutorTest
{
  @Test
  public void scriptCreatesInsertsQueriesAndCommits()
  {
    String out = ScriptRun.run(
        "create table t (id number, name varchar2(10));\n"
        + "insert into t values (1, 'one');\n"
        + "insert into t\n  values (2000, 'two');\n"
        + "update t set name = upper(name);\n"
        + "select id, name from t order by id\n/\n"
        + "commit;\n");
    // A query ended by a slash line runs just like one ended by a semicolon. Each message is set
    // off by blank lines, and the upper() update shows in the rows.
    assertEquals("Connected.\n\n\nTable T created.\n\n\n1 row inserted.\n\n\n1 row inserted.\n\n\n2 rows updated.\n\n\n"
        + "        ID NAME\n---------- ----------\n         1 ONE\n      2000 TWO\n\n"
        + "Commit complete.\n", out);
  }

  @Test
  public void statementAfterCommentOnItsLineRuns()
  {
    String out = ScriptRun.run("/* note */ select 'c1' as c from dual;\n"
        + "/* a comment\n   over two lines */ select 'c2' as c from dual;\n");
    // A comment before a statement, whether on one line or spanning two, does not stop the
    // statement after it from running.
    assertTrue(out, out.contains("\n\nC\n--\nc1\n\n\nC\n--\nc2\n"));
  }

  @Test
  public void commitForceWithBadTransactionIdIsNotSent()
  {
    // Each COMMIT FORCE has a malformed transaction id: an unquoted word, an extra unquoted
    // argument, or an unclosed quote. No Commit complete. appears for any of them.
    String out = ScriptRun.run("commit force abc;\ncommit force 'x.y', abc;\ncommit force 'x.y;\n");
    assertTrue(out, out.contains("Command not understood: commit force abc\n"));
    assertTrue(out, out.contains("Command not understood: commit force 'x.y\n"));
    assertTrue(out, out.contains("Command not understood: commit force 'x.y', abc\n"));
    assertFalse(out, out.contains("Commit complete."));
  }

  @Test
  public void rollbackToSavepoint()
  {
    String out = ScriptRun.run(
        "create table s (a number);\nsavepoint first;\ninsert into s values (1);\n"
        + "rollback to first;\nrollback work to savepoint nosuch;\nselect count(*) n from s;\n");
    assertTrue(out, out.contains("Rollback complete."));
    assertTrue(out, out.contains("Error at line 6 in command:\nrollback work to savepoint nosuch;\n"
        + "SQL error: ORA-01086: savepoint nosuch never set"));
    // The count is 0 because the insert came after savepoint first and was rolled back to it.
    assertTrue(out, out.contains("         0\n"));
  }

  @Test
  public void feedbackThreshold()
  {
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    // FEEDBACK 2 reports row counts only from two rows up.
    ctx.setFeedback(2);
    String out = ScriptRun.run("select 1 from dual;\nselect 1 from dual union all select 2 from dual;\n", ctx);
    assertFalse(out, out.contains("1 row selected."));
    assertTrue(out, out.contains("2 rows selected."));
    ctx = new ScriptRunnerContext();
    // A negative value suppresses every message after Connected., leaving only the query's rows.
    ctx.setFeedback(-2);
    out = ScriptRun.run("create table f (a number);\ninsert into f values (1);\nselect a from f;\ncommit;\n", ctx);
    assertEquals("Connected.\n\n\n         A\n----------\n         1\n", out);
  }

  @Test
  public void syntaxErrorReportsLineAndColumn()
  {
    String out = ScriptRun.run("prompt x\nselect *\n  from dual wher x = 1;\n");
    assertTrue(out, out.contains("Error at line 4, column 18 in command starting at line 3:\nselect *\n  from dual wher x = 1\nSQL error: "));
  }

  @Test
  public void processMessageForDdl()
  {
    String[][] cases = {
      { "create or replace view v as select 1 a from dual", "View V created." },
      { "create unique index ix on t(a)", "Unique index IX created." },
      { "create public synonym syn for t", "Public synonym SYN created." },
      { "create table \"Mixed\" (a number)", "Table \"Mixed\" created." },
      { "create procedure p as begin null; end;", "Procedure P compiled." },
      { "drop table hr.emp purge", "Table HR.EMP dropped." },
      { "drop package body pk", "Package body PK dropped." },
      { "alter table t add (b number)", "Table T altered." },
      { "alter session set nls_date_format = 'YYYY'", "Session altered." },
      { "alter database open", "Database altered." },
      { "grant select on t to public", "Grant succeeded." },
      { "revoke select on t from public", "Revoke succeeded." },
    };
    for (String[] c : cases) {
      // Each DDL text is wrapped as a plain SQL command. The expected messages keep quoted names
      // and schema prefixes as written, and upper-case the rest.
      ISQLCommand cmd = new SQLCommand(SQLCommand.StmtType.G_C_SQL, SQLCommand.StmtSubType.G_S_SQL_OTHER,
                                       SQLCommand.StmtResultType.G_R_NONE, true, c[0], c[0], 0);
      SQL sql = new SQL(cmd, new BufferedOutputStream(new ByteArrayOutputStream()));
      assertEquals(c[0], "\n" + c[1] + "\n", sql.processMessage(c[0], true));
    }
  }
}
