package oracle.dbtools.raptor.query;

/**
 * A named query read from a query XML resource.
 */
public class Query
{
  private final String sql;

  Query(String sql)
  {
    this.sql = sql;
  }

  public String getSql()
  {
    return sql;
  }
}
