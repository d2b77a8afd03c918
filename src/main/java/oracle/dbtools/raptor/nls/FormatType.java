package oracle.dbtools.raptor.nls;

/**
 * Which kind of format mask a caller asks an NLS provider for.
 */
public enum FormatType
{
  /**
   * The mask the session shows values in (the defaults when there is no connection).
   */
  GENERIC
}
