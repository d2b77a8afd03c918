package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.util.Logger;

/**
 * A connect string that names a JDBC URL, optionally after a logon in brackets:
 * {@code [USERNAME=scott,PASSWORD=tiger]jdbc:...}. When a registered driver takes the URL,
 * {@link #getDriver()} gives it and {@link #getConn()} opens the connection through it.
 */
public class ConnectionDetails
{
  private String user;
  private String password;
  private final String url;
  private Driver driver;
  private Connection conn;

  public ConnectionDetails(String connectString)
  {
    String rest = connectString.trim();
    if (rest.startsWith("[")) {
      int close = rest.indexOf(']');
      if (close < 0) {
        throw new IllegalArgumentException(connectString);
      }
      for (String part : rest.substring(1, close).split(",")) {
        int eq = part.indexOf('=');
        String key = eq < 0 ? part.trim() : part.substring(0, eq).trim();
        String value = eq < 0 ? "" : part.substring(eq + 1);
        if (key.equalsIgnoreCase("USERNAME")) {
          user = value;
        } else if (key.equalsIgnoreCase("PASSWORD")) {
          password = value;
        }
      }
      rest = rest.substring(close + 1).trim();
    }
    url = rest;
    if (url.regionMatches(true, 0, "jdbc:", 0, 5)) {
      try {
        driver = DriverManager.getDriver(url);
      } catch (SQLException e) {
        driver = null; // no registered driver takes this URL
      }
    }
  }

  /** The driver that takes the URL, or null when the string is no URL a driver knows. */
  public Driver getDriver()
  {
    return driver;
  }

  /** The connection to the URL, opened on the first call; null when it cannot be opened. */
  public Connection getConn()
  {
    if (conn == null && driver != null) {
      Properties props = new Properties();
      if (user != null) {
        props.setProperty("user", user);
      }
      if (password != null) {
        props.setProperty("password", password);
      }
      try {
        conn = driver.connect(url, props);
      } catch (SQLException e) {
        Logger.warn(ConnectionDetails.class, e.getMessage(), e);
      }
    }
    return conn;
  }
}
