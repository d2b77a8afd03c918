/*
 * Checks substitution variables, bind variables and other script commands by the text the runner
 * prints. Each script runs through ScriptRun, so error line numbers count its leading connect, and
 * _USER is defined by that connect. One test registers an alias on the shared Aliases instance.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import oracle.dbtools.raptor.newscriptrunner.commands.alias.Aliases;

import org.junit.Test;

public class VariablesTest
{
  @Test
  public void defineThenSubstitutionIntoQuery()
  {
    // &t. ends the name at the dot, so nothing extra is left in the query. After UNDEFINE, define
    // x reports the symbol as missing.
    String out = ScriptRun.run(
        "define x = 42\ndefine t = 'dual'\ndefine\nselect &x n, '&&x' s from &t.;\n"
        + "undefine x t\ndefine x\n");
    // The listing starts with _USER from the connect, and the user-defined names come after it; 42
    // is typed NUMBER and dual is typed CHAR.
    int user = out.indexOf("DEFINE _USER =  \"SCOTT\" (CHAR)\n");
    assertTrue(out, user > 0);
    assertTrue(out, out.indexOf("DEFINE T =  \"dual\" (CHAR)\n") > user);
    assertTrue(out, out.indexOf("DEFINE X =  42 (NUMBER)\n") > user);
    assertTrue(out, out.contains("         N S\n---------- --\n        42 42\n"));
    assertTrue(out, out.endsWith("Symbol X is not defined\n"));
  }

  @Test
  public void setDefineAndScanTurnSubstitutionOffOrMoveIt()
  {
    String out = ScriptRun.run(
        "define y = yes\nset define off\nprompt a &y\nset define ^\nprompt b &y ^y\n"
        + "set define on\nset scan off\nprompt c &y\nset scan on\nprompt d &y\n");
    // OFF leaves &y as text, ^ moves the prefix so only ^y is replaced, and SCAN OFF stops
    // substitution until SCAN ON.
    assertTrue(out, out.contains("a &y\nb &y yes\nc &y\nd yes\n"));
  }

  @Test
  public void setDefineToQuoteCharacter()
  {
    // A double quote given in single quotes becomes the prefix, and "y.! gives yes! because the
    // dot ends the name. Three double quotes, or an unclosed one, are refused and the prefix
    // stays, so the last prompt still substitutes.
    String out = ScriptRun.run(
        "define y = yes\nset define '\"'\nprompt \"y.!\nset define \"\"\"\nset define \"\nprompt \"y\n");
    assertTrue(out, out.contains("yes!\n"));
    assertTrue(out, out.contains("set define \"\"\"\nInvalid option for set define\n"));
    assertTrue(out, out.contains("set define \"\nInvalid option for set define\n"));
    assertTrue(out, out.endsWith("yes\n"));
  }

  @Test
  public void defineWithBadQuoting()
  {
    String out = ScriptRun.run(
        "define a = \"abc\ndefine b = 'it''s'\ndefine c = 'x'y\ndefine a\ndefine b\ndefine c\n");
    // An unclosed double quote is refused, so A stays undefined. Doubled single quotes give one
    // quote, and the text after a closing quote is not kept, leaving x.
    assertTrue(out, out.contains("define a = \"abc\nDEFINE: the value is not quoted correctly.\n"));
    assertTrue(out, out.contains("Symbol A is not defined\nDEFINE B =  \"it's\" (CHAR)\nDEFINE C =  \"x\" (CHAR)\n"));
  }

  @Test
  public void variableExecAndPrint()
  {
    String out = ScriptRun.run(
        "variable v number\nvariable w varchar2(10)\nvariable\n"
        + "exec :v := 6 * 7; :w := 'abc';\nprint v\nprint :w\nprint nosuch\n");
    // VARIABLE with no name lists each declared bind with its type.
    assertTrue(out, out.contains("VARIABLE V  DATATYPE NUMBER\n"));
    assertTrue(out, out.contains("VARIABLE W  DATATYPE VARCHAR2(10)\n"));
    assertTrue(out, out.contains("PL/SQL procedure successfully completed.\n"));
    assertTrue(out, out.contains("         V\n----------\n        42\n"));
    assertTrue(out, out.contains("W\n-\nabc\n"));
    assertTrue(out, out.contains("Bind variable \"NOSUCH\" is not declared"));
  }

  @Test
  public void illegalVariableNameAndType()
  {
    // 1x is refused as a name, an unknown type and VARCHAR2(0) both print usage, and since v is
    // never declared, naming it fails.
    String out = ScriptRun.run("variable 1x number\nvariable v foo\nvariable v varchar2(0)\nvariable v\n");
    assertTrue(out, out.contains("Illegal variable name \"1x\"\n"));
    assertTrue(out, out.contains("Usage: VARIABLE [name [type]] (for v)\nUsage: VARIABLE [name [type]] (for v)\n"));
    assertTrue(out, out.endsWith("Bind variable \"v\" is not declared\n"));
  }

  @Test
  public void promptAndDoc()
  {
    String out = ScriptRun.run("prompt  hello   there \nprompt\ndoc\nnote\n#\nprompt after\n");
    // PROMPT trims the ends but keeps inner spaces, an empty PROMPT prints a blank line, and DOC
    // echoes its lines up to and including the # line.
    assertTrue(out, out.endsWith("hello   there\n\nnote\n#\nafter\n"));
  }

  @Test
  public void continuedCommandsLoseTheirHyphens()
  {
    // A trailing hyphen joins the next line and is itself dropped, so the value is 10 + 5 = 15,
    // not 10 - +5.
    String out = ScriptRun.run("variable n number\nexec :n := 10 -\n+ 5\nprint n\nprompt first part -\nsecond part\n");
    assertTrue(out, out.contains("         N\n----------\n        15\n"));
    assertTrue(out, out.endsWith("\nfirst part second part\n"));
  }

  @Test
  public void wheneverSqlerrorExitStopsWithItsValue()
  {
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    String out = ScriptRun.run("whenever sqlerror exit 2\nselect * from nosuch;\nprompt not reached\n", ctx);
    assertTrue(out, out.contains("select * from nosuch\nSQL error: "));
    assertFalse(out, out.contains("not reached"));
    // EXIT 2 stores 2 and stops the script before the prompt.
    assertEquals(Integer.valueOf(2), ctx.getProperty("script.runner.exit_int"));

    ctx = new ScriptRunnerContext();
    // The later WHENEVER SQLERROR CONTINUE replaces EXIT 2, so the failing select goes on. The
    // missing file then triggers OSERROR EXIT FAILURE, stored as 1.
    out = ScriptRun.run("whenever sqlerror exit 2\nwhenever sqlerror continue\nselect * from nosuch;\n"
        + "whenever oserror exit failure\n@nosuchfile.sql\nprompt not reached\n", ctx);
    assertFalse(out, out.contains("not reached"));
    assertEquals(Integer.valueOf(1), ctx.getProperty("script.runner.exit_int"));

    // STOP is not an accepted action, so usage is printed.
    out = ScriptRun.run("whenever sqlerror stop\n");
    assertTrue(out, out.contains("whenever sqlerror stop\nUsage: WHENEVER SQLERROR"));
  }

  @Test
  public void aliasBindsItsArguments()
  {
    // Aliases is a shared instance, so greet stays registered after this test.
    Aliases.getInstance().add("greet", "select :who as who, :n + 1 as n from dual;");
    String out = ScriptRun.run("greet bob 41\ngreet bob\n");
    // Arguments bind in order: who is bob and n is 41, which prints as 42. With one argument, the
    // run refuses.
    assertTrue(out, out.contains("WHO          N\n--- ----------\nbob         42\n"));
    assertTrue(out, out.endsWith("Not enough arguments for the binds of the alias.\n"));
  }

  @Test
  public void unknownCommandWithZeroWidthSpace()
  {
    String out = ScriptRun.run("frobnicate now\nselect\u200B 1 from dual;\n");
    assertTrue(out, out.contains("Error at line 2 in command:\nfrobnicate now\nUnknown command\n"));
    // The zero-width space inside select makes the line an unknown command, and a note about the
    // hidden character is printed exactly once in the whole output.
    assertTrue(out, out.contains("Error at line 3 in command:\nselect\u200B 1 from dual;\nUnknown command\n\n"
        + "Note: the command text holds the character Unicode u200B, which cannot be seen.\n"));
    assertEquals(1, out.split("Note:").length - 1);
  }
}
