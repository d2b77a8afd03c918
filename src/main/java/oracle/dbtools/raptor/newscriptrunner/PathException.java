package oracle.dbtools.raptor.newscriptrunner;

/**
 * Why a script named by @ or START could not be opened.
 */
public class PathException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PathException(Exception cause)
  {
    super(cause.getMessage(), cause);
  }

  public PathException(String message)
  {
    super(message);
  }
}
