package oracle.dbtools.parser;

import java.util.List;
import java.util.Set;

/**
 * A BNF rule: a head and a right-hand side, which may be empty. Rules order by head, then
 * right-hand side, so equal rules collapse in a set.
 */
public class RuleTuple implements Comparable<RuleTuple> {
    public final String head;
    public final String[] rhs;

    public RuleTuple(String head, String[] rhs) {
        this.head = head;
        this.rhs = rhs;
    }

    public RuleTuple(String head, List<String> rhs) {
        this(head, rhs.toArray(new String[0]));
    }

    public int compareTo(RuleTuple o) {
        int c = head.compareTo(o.head);
        for (int i = 0; c == 0 && i < rhs.length && i < o.rhs.length; i++)
            c = rhs[i].compareTo(o.rhs[i]);
        return c != 0 ? c : rhs.length - o.rhs.length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(head + ":");
        for (String s : rhs)
            sb.append(" ").append(s);
        return sb.append(" ;").toString();
    }

    public static void printRules(Set<RuleTuple> rules) {
        for (RuleTuple r : rules)
            System.out.println(r);
    }
}
