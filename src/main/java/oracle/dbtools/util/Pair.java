/*
 * Holds two values, fixed at construction and read back through first() and second().
 */
package oracle.dbtools.util;

/**
 * Two values held together.
 */
public class Pair<A, B>
{
  private final A first;
  private final B second;

  public Pair(A first, B second)
  {
    this.first = first;
    this.second = second;
  }

  public A first()
  {
    return first;
  }

  public B second()
  {
    return second;
  }
}
