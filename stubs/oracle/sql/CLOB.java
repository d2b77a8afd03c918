/*
 * Stand-in for the driver's oracle.sql.CLOB temporary lobs: a temporary CLOB is the connection's
 * own createClob() lob (H2's, behind the stand-in connection), with the open/free calls the script
 * runner makes. Every Clob method goes to that lob.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB implements Clob
{
  public static final int DURATION_SESSION = 10;
  public static final int MODE_READWRITE = 1;

  private final Clob lob;

  private CLOB(Clob lob)
  {
    this.lob = lob;
  }

  /** The cache flag and duration don't matter: H2 drops a session's lobs when it ends. */
  public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException
  {
    return new CLOB(conn.createClob());
  }

  /** H2 keeps all text in Unicode, so the national form makes the same lob. */
  public static CLOB createTemporary(Connection conn, boolean cache, int duration, short form) throws SQLException
  {
    return createTemporary(conn, cache, duration);
  }

  /** H2's lob is open for reading and writing from the start. */
  public void open(int mode) throws SQLException
  {
  }

  public void freeTemporary() throws SQLException
  {
    lob.free();
  }

  /** The connection's own lob, which the stand-in's statements bind in place of this one. */
  public Clob jdbcLob()
  {
    return lob;
  }

  public long length() throws SQLException { return lob.length(); }
  public String getSubString(long pos, int length) throws SQLException { return lob.getSubString(pos, length); }
  public Reader getCharacterStream() throws SQLException { return lob.getCharacterStream(); }
  public Reader getCharacterStream(long pos, long length) throws SQLException { return lob.getCharacterStream(pos, length); }
  public InputStream getAsciiStream() throws SQLException { return lob.getAsciiStream(); }
  public long position(String searchstr, long start) throws SQLException { return lob.position(searchstr, start); }
  public long position(Clob searchstr, long start) throws SQLException { return lob.position(searchstr, start); }
  public int setString(long pos, String str) throws SQLException { return lob.setString(pos, str); }
  public int setString(long pos, String str, int offset, int len) throws SQLException { return lob.setString(pos, str, offset, len); }
  public OutputStream setAsciiStream(long pos) throws SQLException { return lob.setAsciiStream(pos); }
  public Writer setCharacterStream(long pos) throws SQLException { return lob.setCharacterStream(pos); }
  public void truncate(long len) throws SQLException { lob.truncate(len); }
  public void free() throws SQLException { freeTemporary(); }
}
