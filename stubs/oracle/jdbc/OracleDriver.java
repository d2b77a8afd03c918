/*
 * Stand-in for the driver's oracle.jdbc.OracleDriver. It accepts jdbc:oracle:thin:@... and
 * jdbc:oracle:oci8:@... URLs and never dials the host: each connection goes to an H2 database in
 * its compatibility mode for this database, named by the URL's service or SID, else its host or alias. The database lives in
 * memory for the life of the JVM, or in the folder the system property oracle.standin.dir names.
 * Users and passwords are H2's: the first connection to a new database creates it with the user
 * and password given; later a wrong password fails. The connection is a StandInSession.
 * Registered through META-INF/services/java.sql.Driver.
 */
package oracle.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver
{
  private static final String[] PREFIXES = { "jdbc:oracle:thin:@", "jdbc:oracle:oci8:@" };
  private static final Pattern SERVICE = Pattern.compile("(?i)\\(\\s*(?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)");
  private static final Pattern HOST = Pattern.compile("(?i)\\(\\s*HOST\\s*=\\s*([^)\\s]+)");

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && (url.startsWith(PREFIXES[0]) || url.startsWith(PREFIXES[1]));
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String name = databaseName(url.substring(url.indexOf('@') + 1).trim());
    if (name.isEmpty())
      throw StandInSession.error("noDatabase", url);
    String dir = System.getProperty("oracle.standin.dir");
    String h2Url = (dir == null ? "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1"
                                : "jdbc:h2:file:" + new File(dir, name).getAbsolutePath())
                   + ";MODE=Oracle;NON_KEYWORDS=VALUE";
    Properties props = new Properties();
    String user = info == null ? null : info.getProperty("user");
    if (user != null)
      // "scott as sysoper": H2 has no logon roles, so the role is dropped
      props.setProperty("user", user.replaceFirst("(?i)\\s+as\\s+\\S+\\s*$", ""));
    String password = info == null ? null : info.getProperty("password");
    if (password != null)
      props.setProperty("password", password);
    return StandInSession.open(new org.h2.Driver().connect(h2Url, props), url, h2Url);
  }

  /**
   * The database's name in a connect descriptor, host:port/service[:server][/instance],
   * host:port:SID, host:port or a plain alias; lower case, with anything but letters, digits
   * and _ made _.
   */
  static String databaseName(String spec)
  {
    String name;
    if (spec.startsWith("(")) {
      Matcher m = SERVICE.matcher(spec);
      if (!m.find()) {
        m = HOST.matcher(spec);
        if (!m.find())
          return "";
      }
      name = m.group(1);
    } else {
      String s = spec.startsWith("//") ? spec.substring(2) : spec;
      int slash = s.indexOf('/');
      if (slash >= 0) {
        name = s.substring(slash + 1).split("[:/?]")[0];
      } else {
        String[] parts = s.split(":");
        name = parts.length >= 3 ? parts[2] : parts[0];
      }
    }
    return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
