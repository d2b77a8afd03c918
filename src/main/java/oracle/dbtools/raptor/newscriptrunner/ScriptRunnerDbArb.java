package oracle.dbtools.raptor.newscriptrunner;

import oracle.dbtools.raptor.utils.MessagesBase;

/**
 * Messages of the script runner, from ScriptRunnerDbArb.properties beside this class.
 */
public final class ScriptRunnerDbArb extends MessagesBase
{
  private static final ScriptRunnerDbArb INSTANCE = new ScriptRunnerDbArb();

  private ScriptRunnerDbArb()
  {
    super(ScriptRunnerDbArb.class.getName(), ScriptRunnerDbArb.class.getClassLoader());
  }

  /** The text of a key as it is written. */
  public static String getString(String key)
  {
    return INSTANCE.getStringImpl(key);
  }

  /** The text of a key as it is written (a pattern for the callers that format it). */
  public static String get(String key)
  {
    return INSTANCE.getStringImpl(key);
  }

  /** The text of a key with its arguments put in. */
  public static String format(String key, Object... args)
  {
    return INSTANCE.formatImpl(key, args);
  }
}
