package oracle.dbtools.parser;

import java.util.List;

/**
 * A node of a parse tree: the tokens [from, to), the symbols of the chosen derivation over that
 * span (a chain of unit rules, top first) and the children of the chain's last rule in token
 * order. Children that derive no tokens are left out.
 */
public class ParseNode {
    public final int from;
    public final int to;
    private final Earley earley;
    private final Integer[] symbols;
    private final int rule;
    private final List<ParseNode> children;

    ParseNode(Earley earley, int from, int to, int[] chain, int rule, List<ParseNode> children) {
        this.earley = earley;
        this.from = from;
        this.to = to;
        this.symbols = new Integer[chain.length];
        for (int i = 0; i < chain.length; i++)
            symbols[i] = chain[i];
        this.rule = rule;
        this.children = children;
    }

    public boolean contains(int symbol) {
        for (int s : symbols)
            if (s == symbol)
                return true;
        return false;
    }

    public List<ParseNode> children() {
        return children;
    }

    public Integer[] content() {
        return symbols;
    }

    /**
     * The tokens of the span, separated by one space.
     */
    public String content(List<LexerToken> toks) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++)
            sb.append(i > from ? " " : "").append(toks.get(i).content);
        return sb.toString();
    }

    /**
     * True where the node's rule starts with its own head (X: X ...), as a repetition does.
     */
    public boolean isRepeat() {
        return rule >= 0 && earley.rhs[rule].length > 1 && earley.rhs[rule][0] == earley.head[rule];
    }

    public void printTree() {
        printTree("");
    }

    private void printTree(String indent) {
        StringBuilder sb = new StringBuilder(indent + "[" + from + "," + to + ")");
        for (int s : symbols)
            sb.append(" ").append(earley.allSymbols[s]);
        System.out.println(sb);
        for (ParseNode child : children)
            child.printTree(indent + "  ");
    }
}
