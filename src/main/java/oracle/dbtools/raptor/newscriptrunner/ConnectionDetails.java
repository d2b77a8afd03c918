package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * The parts of a CONNECT command (user, password, connect identifier, role) and a connection
 * opened while asking for them.
 */
public class ConnectionDetails
{
  private String connectName;
  private String connectPassword;
  private String connectDB;
  private String role;
  private boolean roleBad;
  private int slash = -1;
  private Connection connection;

  public ConnectionDetails(String connectName, String connectPassword, String connectDB, String role, boolean roleBad, int slash)
  {
    this.connectName = connectName;
    this.connectPassword = connectPassword;
    this.connectDB = connectDB;
    this.role = role;
    this.roleBad = roleBad;
    this.slash = slash;
  }

  public String getConnectName() { return connectName; }

  public void setConnectName(String connectName) { this.connectName = connectName; }

  public String getConnectPassword() { return connectPassword; }

  public void setConnectPassword(String connectPassword) { this.connectPassword = connectPassword; }

  public String getConnectDB() { return connectDB; }

  public void setConnectDB(String connectDB) { this.connectDB = connectDB; }

  public Connection getConnection() { return connection; }

  public void setConnection(Connection connection) { this.connection = connection; }

  /** The role as typed, e.g. "as sysdba", or null. */
  public String getRole() { return role; }

  /** True when AS names no known role. */
  public boolean getRoleBad() { return roleBad; }

  /** Where the slash between user and password was, or -1 when none was typed. */
  public int getSlash() { return slash; }
}
