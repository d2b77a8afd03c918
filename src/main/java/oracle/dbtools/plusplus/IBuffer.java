package oracle.dbtools.plusplus;

/**
 * The SQL buffer: the statement that / and RUN run again.
 */
public interface IBuffer
{
  /** The buffer's lines as LIST prints them. */
  String list();

  /** The buffer's text. */
  String getBuffer();
}
