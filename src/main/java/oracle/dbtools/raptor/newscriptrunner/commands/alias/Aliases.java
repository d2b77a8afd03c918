package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The user's aliases by name (names compare without case).
 */
public final class Aliases
{
  private static final Aliases INSTANCE = new Aliases();

  private final Map<String, Alias> aliases = new HashMap<String, Alias>();

  private Aliases()
  {
  }

  public static Aliases getInstance()
  {
    return INSTANCE;
  }

  /** Adds the alias name, or replaces the query of an alias of that name. */
  public synchronized void add(String name, String query)
  {
    aliases.put(name.toUpperCase(Locale.US), new Alias(query));
  }

  public synchronized boolean contains(String name)
  {
    return aliases.containsKey(name.toUpperCase(Locale.US));
  }

  /** The alias of that name, or null. */
  public synchronized Alias get(String name)
  {
    return aliases.get(name.toUpperCase(Locale.US));
  }
}
