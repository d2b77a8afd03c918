package oracle.dbtools.raptor.nls;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import oracle.dbtools.util.Logger;

/**
 * NLS settings of a database session. The format masks are read from the session, or are the
 * defaults when there is no connection or the session can't tell.
 */
public class OracleNLSProvider extends DefaultNLSProvider
{
  private final Connection connection;

  public OracleNLSProvider(Connection connection)
  {
    this.connection = connection;
  }

  @Override
  protected String getValue(String parameter)
  {
    if (connection != null)
    {
      try (PreparedStatement stmt = connection.prepareStatement("SELECT VALUE FROM NLS_SESSION_PARAMETERS WHERE PARAMETER = ?"))
      {
        stmt.setString(1, parameter);
        try (ResultSet rs = stmt.executeQuery())
        {
          if (rs.next() && rs.getString(1) != null)
            return rs.getString(1);
        }
      }
      catch (SQLException e)
      {
        Logger.ignore(OracleNLSProvider.class, e);
      }
    }
    return super.getValue(parameter);
  }

  @Override
  public void initConnection()
  {
    for (Map.Entry<String, String> entry : defaults.entrySet())
      apply(entry.getKey(), entry.getValue());
  }

  @Override
  protected void apply(String name, String value)
  {
    if (connection == null)
      return;
    // ALTER SESSION takes no bind variables: the name is an NLS_ word and the quotes in the value
    // are doubled.
    try (Statement stmt = connection.createStatement())
    {
      stmt.execute("ALTER SESSION SET " + name + " = '" + value.replace("'", "''") + "'");
    }
    catch (SQLException e)
    {
      Logger.warn(OracleNLSProvider.class, e.getMessage(), e);
    }
  }
}
