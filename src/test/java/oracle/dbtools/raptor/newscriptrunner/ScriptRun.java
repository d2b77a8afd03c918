/*
 * Gives each call a database of its own by putting a connect to service runner1, runner2 and so on
 * in front of the script, then returns everything the run printed with carriage returns removed.
 * That extra first line shifts script line numbers by one.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

/** Runs script text through ScriptExecutor on a fresh stand-in database and returns the output. */
final class ScriptRun
{
  private static int db;

  private ScriptRun()
  {
  }

  static String run(String script)
  {
    return run(script, new ScriptRunnerContext());
  }

  static String run(String script, ScriptRunnerContext ctx)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ctx.setOutputStream(new BufferedOutputStream(bytes));
    ScriptExecutor executor = new ScriptExecutor(
        "connect scott/tiger@localhost:1521/runner" + (++db) + "\n" + script, null);
    executor.setScriptRunnerContext(ctx);
    executor.run();
    return bytes.toString().replace("\r", "");
  }
}
