package oracle.dbtools.parser.plsql;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

/**
 * A view on a parse tree of SQL or PL/SQL: a node's children are worked out when asked for.
 * Bare tokens are left out, and repetitions are flattened, so that the children of a block
 * or a script are its statements.
 */
public class LazyNode {
    public final String startToken;
    public final int from;
    public final int to;
    private final ParseNode node;
    private final List<LexerToken> toks;

    public LazyNode(ParseNode node, List<LexerToken> toks) {
        this.node = node;
        this.toks = toks;
        this.from = node.from;
        this.to = node.to;
        // a repetition, such as a script of statements, is no statement of its own
        this.startToken = node.isRepeat() || from == to ? null : toks.get(from).content;
    }

    public Iterable<LazyNode> shallowChildren() {
        List<LazyNode> ret = new ArrayList<LazyNode>();
        add(node, ret);
        return ret;
    }

    private void add(ParseNode n, List<LazyNode> ret) {
        for (ParseNode child : n.children()) {
            if (child.isRepeat())
                add(child, ret);
            else if (!child.children().isEmpty() || child.content().length > 1) // a bare token has one symbol
                ret.add(new LazyNode(child, toks));
        }
    }
}
