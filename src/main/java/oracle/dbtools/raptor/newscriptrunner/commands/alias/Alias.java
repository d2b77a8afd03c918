package oracle.dbtools.raptor.newscriptrunner.commands.alias;

/**
 * A user's alias: a name that runs a query; the query's binds take the alias's arguments.
 */
public class Alias
{
  private final String query;

  Alias(String query)
  {
    this.query = query;
  }

  public String getQuery()
  {
    return query;
  }
}
