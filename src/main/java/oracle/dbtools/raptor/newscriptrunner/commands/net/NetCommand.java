package oracle.dbtools.raptor.newscriptrunner.commands.net;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Saves net aliases.
 */
public final class NetCommand
{
  private NetCommand()
  {
  }

  /**
   * Saves url under name. An entry already saved under that name is replaced only when the
   * overwrite setting is not OFF, or when force is given.
   */
  public static void add(ScriptRunnerContext ctx, String overwrite, String name, String url, boolean force)
  {
    NetEntries entries = NetEntries.getInstance();
    if (force || !entries.contains(name) || !"OFF".equalsIgnoreCase(overwrite)) {
      entries.put(name, url);
    }
  }
}
