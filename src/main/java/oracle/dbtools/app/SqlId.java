/*
 * Stamps SQL statements with a short random tag comment so each statement can be told apart, and
 * counts how many statements were found and how many were stamped. getInsertionsPoints walks the
 * parse tree and collects the token indexes after which a tag belongs. transform copies the source
 * text and splices a tag after each such token unless one is already there. found and changed
 * report the two counters, which keep growing across every transform call on the same instance.
 */
package oracle.dbtools.app;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.plsql.LazyNode;

public class SqlId extends Rewrite {
    private String prefix = " ";
    private int sqlCnt = 0;
    private int changeCnt = 0;

    public SqlId(String prefix, Set<String> options) {
        super(options);
        this.prefix = prefix;
    }

    /**
     * Collects token indexes for a node. An insert, update, delete, select, with or merge node
     * gives its own start index and its children are not searched. A cursor node gives the first
     * "select" token inside its span. For a "for" node, only the first child's span is searched
     * for "select", and the other children are searched recursively. Their points are added before
     * the select point. Any other node just recurses into its children.
     */
    private static List<Integer> getInsertionsPoints(LazyNode n, List<LexerToken> toks) {
        List<Integer> points = new LinkedList<Integer>();
        if ("insert".equalsIgnoreCase(n.startToken) || "update".equalsIgnoreCase(n.startToken) || "delete".equalsIgnoreCase(n.startToken) || "select".equalsIgnoreCase(n.startToken) || "with".equalsIgnoreCase(n.startToken) || "merge".equalsIgnoreCase(n.startToken)) {
            points.add(n.from);
        } else if ("cursor".equalsIgnoreCase(n.startToken) || "for".equalsIgnoreCase(n.startToken)) {
            int i = -1;
            int from = n.from;
            int to = n.to;
            if ("for".equalsIgnoreCase(n.startToken)) {
                int j = -1;
                for (LazyNode child : n.shallowChildren()) {
                    ++j;
                    if (j == 0) {
                        from = child.from;
                        to = child.to;
                    } else {
                        points.addAll(getInsertionsPoints(child, toks));
                    }
                }
            }
            for (LexerToken t : toks) {
                ++i;
                if (i < from)
                    continue;
                if (i >= to)
                    break;
                if ("select".equalsIgnoreCase(t.content)) {
                    points.add(i);
                    break;
                }
            }
        } else {
            for (LazyNode child : n.shallowChildren()) {
                points.addAll(getInsertionsPoints(child, toks));
            }
        }
        return points;
    }

    @Override
    public String transform(String s, List<LexerToken> toks, LazyNode tree) {
        String insert = " /* " + prefix;
        List<Integer> insertPoints = getInsertionsPoints(tree, toks);
        int i = -1;
        int sofar = 0;
        StringBuilder sb = new StringBuilder();
        for (LexerToken t : toks) {
            ++i;
            if (insertPoints.contains(i)) {
                // Every insertion point counts as found, even when it is skipped below.
                ++sqlCnt;
                // skip statements that already carry a stamp
                if (!s.startsWith(insert, t.end)) {
                    sb.append(s.substring(sofar, t.end));
                    sofar = t.end;
                    sb.append(insert + java.util.UUID.randomUUID().toString().substring(0, 6) + " */ ");
                    ++changeCnt;
                }
            }
        }
        // Copies whatever follows the last stamp, or the whole text when nothing was stamped.
        sb.append(s.substring(sofar));
        return sb.toString();
    }

    @Override
    protected String found() {
        return "found " + sqlCnt + " statements, ";
    }

    @Override
    protected String changed() {
        return "stamped " + changeCnt + " of them";
    }

    /**
     * Stamps the statements of each file in place: SqlId prefix file...
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the prefix and the remaining arguments go to run, whose result is printed.
        System.out.println(new SqlId(args[0], new java.util.HashSet<String>()).run(java.util.Arrays.copyOfRange(args, 1, args.length)));
    }
}
