package oracle.dbtools.raptor.query;

/**
 * A bind variable: its name, its type (with the length, if one was given) and its value, or,
 * when it comes from the {@link Parser}, where it stands in the text.
 */
public class Bind
{
  private final String name;
  private final String type;
  private final String bracket;
  private String value;
  private int begin = -1;
  private int end = -1;

  /**
   * A declared variable. typeWithLength is the type as declared, e.g. VARCHAR2(20); declaredName
   * and declaredName2 are the name as the user spelt it.
   */
  public Bind(String name, String type, String typeWithLength, String declaredName, String value, String declaredName2)
  {
    this.name = name;
    this.type = type;
    // only a type written with a length is kept as the bracket form
    this.bracket = (typeWithLength != null && typeWithLength.indexOf('(') >= 0) ? typeWithLength : null;
    this.value = value;
  }

  /** A bind found in a text between begin (the colon) and end (exclusive). */
  Bind(String name, int begin, int end)
  {
    this(name, null, null, name, null, name);
    this.begin = begin;
    this.end = end;
  }

  public String getName()
  {
    return name;
  }

  public String getType()
  {
    return type;
  }

  /** The type with its length, e.g. VARCHAR2(20), or null when none was given. */
  public String getBracket()
  {
    return bracket;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /** Offset of the colon in the parsed text. */
  public int getBegin()
  {
    return begin;
  }

  /** Offset just past the bind's name in the parsed text. */
  public int getEnd()
  {
    return end;
  }
}
