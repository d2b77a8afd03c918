package oracle.dbtools.raptor.newscriptrunner;

/**
 * Supplies the SQLPATH: the folders, separated by File.pathSeparator, searched for @ scripts.
 */
public interface ProviderForSQLPATH
{
  String getSQLPATHsetting();
}
