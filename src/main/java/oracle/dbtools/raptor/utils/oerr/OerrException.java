package oracle.dbtools.raptor.utils.oerr;

/**
 * No explanation could be found for a message.
 */
public class OerrException extends Exception
{
  public OerrException(String message)
  {
    super(message);
  }
}
