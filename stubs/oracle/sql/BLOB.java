/*
 * Stand-in for the driver's oracle.sql.BLOB temporary lobs: a temporary BLOB is the connection's
 * own createBlob() lob (H2's, behind the stand-in connection), with the open/free calls the script
 * runner makes. Every Blob method goes to that lob.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

public class BLOB implements Blob
{
  public static final int DURATION_SESSION = 10;
  public static final int MODE_READWRITE = 1;

  private final Blob lob;

  private BLOB(Blob lob)
  {
    this.lob = lob;
  }

  /** The cache flag and duration don't matter: H2 drops a session's lobs when it ends. */
  public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException
  {
    return new BLOB(conn.createBlob());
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
  public Blob jdbcLob()
  {
    return lob;
  }

  public long length() throws SQLException { return lob.length(); }
  public byte[] getBytes(long pos, int length) throws SQLException { return lob.getBytes(pos, length); }
  public InputStream getBinaryStream() throws SQLException { return lob.getBinaryStream(); }
  public InputStream getBinaryStream(long pos, long length) throws SQLException { return lob.getBinaryStream(pos, length); }
  public long position(byte[] pattern, long start) throws SQLException { return lob.position(pattern, start); }
  public long position(Blob pattern, long start) throws SQLException { return lob.position(pattern, start); }
  public int setBytes(long pos, byte[] bytes) throws SQLException { return lob.setBytes(pos, bytes); }
  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException { return lob.setBytes(pos, bytes, offset, len); }
  public OutputStream setBinaryStream(long pos) throws SQLException { return lob.setBinaryStream(pos); }
  public void truncate(long len) throws SQLException { lob.truncate(len); }
  public void free() throws SQLException { freeTemporary(); }
}
