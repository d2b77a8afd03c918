package oracle.dbtools.raptor.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors and warnings collected for one compiled unit, in the order they were added.
 */
public class OraSubmitResults
{
  private final List<PlSqlErrorInfo> errors = new ArrayList<PlSqlErrorInfo>();

  public void addError(PlSqlErrorInfo error)
  {
    errors.add(error);
  }

  public List<PlSqlErrorInfo> getErrorList()
  {
    return errors;
  }
}
