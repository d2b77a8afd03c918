package oracle.dbtools.raptor.newscriptrunner;

/**
 * The arguments of a script or alias have a quote that is not closed.
 */
public class ArgumentQuoteException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ArgumentQuoteException(String message)
  {
    super(message);
  }
}
