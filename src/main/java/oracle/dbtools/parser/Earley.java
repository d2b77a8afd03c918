package oracle.dbtools.parser;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * An Earley chart parser over BNF rules. Symbols that head no rule are terminals: a quoted
 * symbol such as 'begin' matches a token with that text (case ignored), string_literal a quoted
 * string, digits a number, and identifier whatever isIdentifier accepts.
 */
public class Earley {
    public Map<String, Integer> symbolIndexes = new HashMap<String, Integer>();
    public String[] allSymbols;

    final int[] head;
    final int[][] rhs;
    private final int[][] rulesByHead;
    private final boolean[] nullable;
    private final int identifierSymbol;
    private final int stringLiteralSymbol;
    private final int digitsSymbol;

    // the chart of the last parse: the items of each position, as keys from item()
    private List<Set<Long>> chart;
    private List<LexerToken> toks;

    public Earley(Set<RuleTuple> rules) {
        List<String> names = new ArrayList<String>();
        head = new int[rules.size()];
        rhs = new int[rules.size()][];
        int r = 0;
        for (RuleTuple rt : rules) {
            head[r] = symbol(rt.head, names);
            rhs[r] = new int[rt.rhs.length];
            for (int i = 0; i < rt.rhs.length; i++)
                rhs[r][i] = symbol(rt.rhs[i], names);
            r++;
        }
        allSymbols = names.toArray(new String[0]);
        List<List<Integer>> byHead = new ArrayList<List<Integer>>();
        for (int s = 0; s < allSymbols.length; s++)
            byHead.add(new ArrayList<Integer>());
        for (r = 0; r < head.length; r++)
            byHead.get(head[r]).add(r);
        rulesByHead = new int[allSymbols.length][];
        for (int s = 0; s < allSymbols.length; s++)
            rulesByHead[s] = byHead.get(s).stream().mapToInt(Integer::intValue).toArray();
        nullable = new boolean[allSymbols.length];
        for (boolean more = true; more;) {
            more = false;
            for (r = 0; r < head.length; r++) {
                boolean empty = !nullable[head[r]];
                for (int s : rhs[r])
                    empty &= nullable[s];
                if (empty)
                    more = nullable[head[r]] = true;
            }
        }
        identifierSymbol = symbolIndexes.getOrDefault("identifier", -1);
        stringLiteralSymbol = symbolIndexes.getOrDefault("string_literal", -1);
        digitsSymbol = symbolIndexes.getOrDefault("digits", -1);
    }

    private int symbol(String name, List<String> names) {
        Integer s = symbolIndexes.get(name);
        if (s == null) {
            s = names.size();
            symbolIndexes.put(name, s);
            names.add(name);
        }
        return s;
    }

    protected boolean isIdentifier(int i, List<LexerToken> toks, int tok, Integer mask) {
        return tok == identifierSymbol && toks.get(i).type == Token.IDENTIFIER;
    }

    private boolean matches(int s, int i) {
        String name = allSymbols[s];
        LexerToken t = toks.get(i);
        if (name.length() > 1 && name.charAt(0) == '\'')
            return name.substring(1, name.length() - 1).equalsIgnoreCase(t.content);
        if (s == stringLiteralSymbol)
            return t.type == Token.QUOTED_STRING;
        if (s == digitsSymbol)
            return t.type == Token.DIGITS;
        return isIdentifier(i, toks, s, null);
    }

    private static long item(int rule, int dot, int origin) {
        return ((long) rule << 42) | ((long) dot << 21) | origin;
    }

    private void add(List<List<Long>> sets, int k, long item) {
        if (chart.get(k).add(item))
            sets.get(k).add(item);
    }

    /**
     * Parses toks from the goal symbol and returns the tree of one derivation. Where the tokens
     * don't parse, the ParseException's offset is the text offset of the first token that could
     * not be read.
     */
    public ParseNode parse(List<LexerToken> toks, String goal) throws ParseException {
        this.toks = toks;
        int n = toks.size();
        int g = symbolIndexes.get(goal);
        chart = new ArrayList<Set<Long>>();
        List<List<Long>> sets = new ArrayList<List<Long>>();
        for (int k = 0; k <= n; k++) {
            chart.add(new HashSet<Long>());
            sets.add(new ArrayList<Long>());
        }
        for (int r : rulesByHead[g])
            add(sets, 0, item(r, 0, 0));
        for (int k = 0; k <= n; k++) {
            List<Long> set = sets.get(k);
            for (int x = 0; x < set.size(); x++) {
                long it = set.get(x);
                int r = (int) (it >>> 42);
                int dot = (int) (it >>> 21) & 0x1FFFFF;
                int origin = (int) it & 0x1FFFFF;
                if (dot == rhs[r].length) {
                    // completion: advance the items at origin that wait for this head
                    List<Long> from = sets.get(origin);
                    for (int y = 0; y < from.size(); y++) {
                        long w = from.get(y);
                        int wr = (int) (w >>> 42);
                        int wdot = (int) (w >>> 21) & 0x1FFFFF;
                        if (wdot < rhs[wr].length && rhs[wr][wdot] == head[r])
                            add(sets, k, w + (1L << 21));
                    }
                } else {
                    int s = rhs[r][dot];
                    if (rulesByHead[s].length > 0) {
                        for (int q : rulesByHead[s])
                            add(sets, k, item(q, 0, k));
                        if (nullable[s])
                            add(sets, k, it + (1L << 21));
                    } else if (k < n && matches(s, k))
                        add(sets, k + 1, it + (1L << 21));
                }
            }
            if (k < n && sets.get(k + 1).isEmpty())
                throw error(k);
        }
        if (!derives(g, 0, n))
            throw error(n);
        return node(g, 0, n);
    }

    private ParseException error(int k) {
        ResourceBundle rb = ResourceBundle.getBundle("oracle.dbtools.parser.ParserMessages");
        if (k == toks.size()) {
            int at = k == 0 ? 0 : toks.get(k - 1).end;
            return new ParseException(MessageFormat.format(rb.getString("end"), at), at);
        }
        LexerToken t = toks.get(k);
        return new ParseException(MessageFormat.format(rb.getString("unexpected"), t.begin, t.content), t.begin);
    }

    private boolean complete(int r, int i, int j) {
        return chart.get(j).contains(item(r, rhs[r].length, i));
    }

    private boolean derives(int s, int i, int j) {
        if (rulesByHead[s].length == 0)
            return j == i + 1 && matches(s, i);
        for (int r : rulesByHead[s])
            if (complete(r, i, j))
                return true;
        return false;
    }

    /**
     * The node of symbol s over tokens [i, j). Unit rules over the same span join the node's
     * symbols: the shortest such chain wins. Where a rule's right-hand side splits in more than
     * one way, the later children take the fewest tokens.
     */
    private ParseNode node(int s, int i, int j) {
        LinkedList<int[]> queue = new LinkedList<int[]>();
        queue.add(new int[] {s});
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(s);
        while (true) {
            int[] chain = queue.poll();
            int y = chain[chain.length - 1];
            if (rulesByHead[y].length == 0)
                return new ParseNode(this, i, j, chain, -1, new ArrayList<ParseNode>());
            for (int r : rulesByHead[y]) {
                if (rhs[r].length != 1 && complete(r, i, j))
                    return new ParseNode(this, i, j, chain, r, children(r, i, j));
                if (rhs[r].length == 1 && !seen.contains(rhs[r][0]) && derives(rhs[r][0], i, j)) {
                    seen.add(rhs[r][0]);
                    int[] longer = Arrays.copyOf(chain, chain.length + 1);
                    longer[chain.length] = rhs[r][0];
                    queue.add(longer);
                }
            }
        }
    }

    private List<ParseNode> children(int r, int i, int j) {
        LinkedList<ParseNode> ret = new LinkedList<ParseNode>();
        int end = j;
        for (int t = rhs[r].length - 1; t >= 0; t--) {
            int p = end;
            while (!(chart.get(p).contains(item(r, t, i)) && (p == end ? nullable[rhs[r][t]] : derives(rhs[r][t], p, end))))
                p--;
            if (p < end)
                ret.addFirst(node(rhs[r][t], p, end));
            end = p;
        }
        return ret;
    }
}
