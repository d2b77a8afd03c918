package oracle.dbtools.raptor.query;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ParserTest
{
  private static List<String> names(String sql, boolean quoted)
  {
    List<String> names = new ArrayList<String>();
    for (Bind b : Parser.getInstance().getBinds(sql, quoted)) {
      names.add(b.getName());
    }
    return names;
  }

  @Test
  public void bindsInTextOrderWithOffsets()
  {
    String sql = "begin :x := :Y + :x; end;";
    List<Bind> binds = Parser.getInstance().getBinds(sql, true);
    assertEquals("[x, Y, x]", names(sql, true).toString());
    assertEquals(6, binds.get(0).getBegin());
    assertEquals(8, binds.get(0).getEnd());
    assertEquals(":Y", sql.substring(binds.get(1).getBegin(), binds.get(1).getEnd()));
  }

  @Test
  public void literalsCommentsAndAssignmentsAreNoBinds()
  {
    String sql = "select ':a', q'[ it's :b ]', \"x:c\", a::int -- :d\n"
        + "/* :e */ from t where v = :f and w := 1 and s = 'it''s :g' and z = :h";
    assertEquals("[f, h]", names(sql, true).toString());
  }

  @Test
  public void quotedNamesOnlyWhenAsked()
  {
    assertEquals("[My Bind, z]", names("select :\"My Bind\", :z from dual", true).toString());
    assertEquals("[z]", names("select :\"My Bind\", :z from dual", false).toString());
  }
}
