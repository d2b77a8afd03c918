package oracle.dbtools.raptor.newscriptrunner;

import oracle.dbtools.raptor.utils.MessagesBase;

/**
 * Second message bundle of the script runner, Messages.properties beside this class.
 */
public final class Messages extends MessagesBase
{
  private static final Messages INSTANCE = new Messages();

  private Messages()
  {
    super(Messages.class.getName(), Messages.class.getClassLoader());
  }

  public static String getString(String key)
  {
    return INSTANCE.getStringImpl(key);
  }
}
