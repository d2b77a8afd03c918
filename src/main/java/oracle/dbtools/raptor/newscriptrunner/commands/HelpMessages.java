package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.utils.MessagesBase;

/**
 * Usage texts of the commands (bundle HelpMessages.properties beside this class).
 */
public final class HelpMessages extends MessagesBase
{
  private static final HelpMessages INSTANCE = new HelpMessages();

  private HelpMessages()
  {
    super(HelpMessages.class.getName(), HelpMessages.class.getClassLoader());
  }

  public static String getString(String key)
  {
    return INSTANCE.getStringImpl(key);
  }
}
