package oracle.dbtools.raptor.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.db.ResultSetFormatter;

/**
 * The text shown for a value fetched through JDBC.
 */
public final class DataTypesUtil
{
  private DataTypesUtil()
  {
  }

  /** The value as text; null for null, and the rows of a cursor as a column report. */
  public static String stringValue(Object value, Connection conn)
  {
    return stringValue(value, conn, Integer.MAX_VALUE);
  }

  /**
   * The value as text of at most maxLen characters: a CLOB's characters, a BLOB's or byte array's
   * bytes in hex, a number without exponent, a cursor's rows as a column report.
   */
  public static String stringValue(Object value, Connection conn, int maxLen)
  {
    String text;
    try {
      if (value == null) {
        return null;
      } else if (value instanceof Clob) {
        Clob clob = (Clob) value;
        text = clob.getSubString(1, (int) Math.min(clob.length(), maxLen));
      } else if (value instanceof Blob) {
        Blob blob = (Blob) value;
        text = hex(blob.getBytes(1, (int) Math.min(blob.length(), maxLen)));
      } else if (value instanceof byte[]) {
        text = hex((byte[]) value);
      } else if (value instanceof BigDecimal) {
        text = ((BigDecimal) value).toPlainString();
      } else if (value instanceof ResultSet) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(bytes);
        try {
          new ResultSetFormatter().formatResults(out, (ResultSet) value, null);
        } finally {
          ((ResultSet) value).close();
        }
        text = bytes.toString();
      } else {
        text = value.toString();
      }
    } catch (SQLException | IOException e) {
      text = e.getMessage();
    }
    return text.length() > maxLen ? text.substring(0, maxLen) : text;
  }

  private static String hex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02X", b));
    }
    return sb.toString();
  }
}
