package oracle.dbtools.raptor.newscriptrunner.commands.net;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Net aliases: a name for the connect string (the part of a URL after the @) that worked for it.
 * Names compare without case.
 */
public final class NetEntries
{
  private static final NetEntries INSTANCE = new NetEntries();

  private final Map<String, String> entries = new HashMap<String, String>();

  private NetEntries()
  {
  }

  public static NetEntries getInstance()
  {
    return INSTANCE;
  }

  /** The connect string saved under name, or null. */
  public synchronized String get(String name)
  {
    return entries.get(name.toUpperCase(Locale.US));
  }

  synchronized boolean contains(String name)
  {
    return entries.containsKey(name.toUpperCase(Locale.US));
  }

  synchronized void put(String name, String url)
  {
    entries.put(name.toUpperCase(Locale.US), url);
  }
}
