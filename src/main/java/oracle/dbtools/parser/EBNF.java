/*
 * Turns EBNF grammar text into plain BNF rules. It parses the text with an Earley parser built
 * from a small fixed grammar covering rules, sequences, '|' alternatives, [optional] groups,
 * {group} forms and starred repeats. It then walks the parse tree through rule, expr, disjunct and
 * concat to build RuleTuples. Each bracketed group becomes a new nonterminal named after its
 * parent symbol plus a token span. The static symbol indexes are looked up once from the shared
 * parser and are used to test which labels a parse node carries.
 */
package oracle.dbtools.parser;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class EBNF {
    /**
     * The identifier terminal matches both plain identifiers and double-quoted strings, so quoted
     * names can serve as grammar symbols.
     */
    private static Earley earley = new Earley(getRules()) {
        protected boolean isIdentifier(int i, List<LexerToken> toks, int tok, Integer mask)  {
            LexerToken t = toks.get(i);
            return (tok == identifier && t.type == Token.IDENTIFIER) || (tok == identifier && t.type == Token.DQUOTED_STRING);
        }
    };
    
    /**
     * These lookups depend on earley being declared, and therefore initialized, above them.
     */
    static int expr = earley.symbolIndexes.get("expr");
    static int identifier = earley.symbolIndexes.get("identifier");
    static int string_literal = earley.symbolIndexes.get("string_literal");


    static int rule = earley.symbolIndexes.get("rule");
    static int grammar = earley.symbolIndexes.get("grammar");
    static int disjunct = earley.symbolIndexes.get("disjunct");
    static int concat = earley.symbolIndexes.get("concat");
    static int or = earley.symbolIndexes.get("'|'");
    static int sqOpen = earley.symbolIndexes.get("'['");
    
    static Earley bnfParser() {
        return earley;
    }
    
    private static Set<RuleTuple> getRules() {
        Set<RuleTuple> crs = new TreeSet<RuleTuple>();
        
        crs.add(new RuleTuple("concat",     new String[]{"expr"})); // [ m2, m3 ] .. { m4 } .. ' ' ...}
        crs.add(new RuleTuple("concat",     new String[]{"concat", "expr"}));
        crs.add(new RuleTuple("disjunct",   new String[]{"concat"}));
        crs.add(new RuleTuple("disjunct",   new String[]{"disjunct","'|'", "concat"}));
       
        crs.add(new RuleTuple("expr",       new String[]{"identifier"}));
        crs.add(new RuleTuple("expr",       new String[]{"string_literal"}));        
        crs.add(new RuleTuple("expr",       new String[]{"disjunct"}));
        crs.add(new RuleTuple("expr",       new String[]{"'{'", "disjunct", "'}'"}));
        crs.add(new RuleTuple("expr",       new String[]{"'['", "disjunct", "']'"}));
        // Starred forms add repetition; the plain bracket forms yield exactly one occurrence
        // unless square brackets make the group optional.
        crs.add(new RuleTuple("expr",       new String[]{"'{'", "disjunct", "'}'", "'*'"}));
        crs.add(new RuleTuple("expr",       new String[]{"'['", "disjunct", "']'", "'*'"}));
        
        crs.add(new RuleTuple("rule",       new String[]{"identifier", "':'", "expr"}));        
        crs.add(new RuleTuple("grammar",    new String[]{"rule"}));
        crs.add(new RuleTuple("grammar",    new String[]{"grammar", "rule"}));
        return crs;
    }

    public static void grammar(ParseNode n, List<LexerToken> toks, Set<RuleTuple> rs) {
        if (n.contains(rule))
            rule(n, toks, rs);
        else {
            for (ParseNode child : n.children()) {
                grammar(child, toks, rs);
            }
        }
    }

    /**
     * Takes the first identifier child as the left-hand symbol, then expands the expression child
     * into rules for that symbol.
     */
    private static void rule(ParseNode rule, List<LexerToken> toks, Set<RuleTuple> rs) {
        String id = null;
        Set<RuleTuple> dummy = new TreeSet<RuleTuple>();
        for (ParseNode child : rule.children()) {
            if (id == null && child.contains(identifier))
                id = child.content(toks);
            else if (child.contains(expr)) {
                expr(id, child, toks, dummy);
                rs.addAll(dummy);
            }
        }
    }
    
    private static void expr(String s0, ParseNode expr, List<LexerToken> toks, Set<RuleTuple> rs) {
        // A single identifier or literal token becomes the rule s0 -> token.
        if ((expr.from + 1 == expr.to) && (expr.contains(identifier) || expr.contains(string_literal))) {
            rs.add(new RuleTuple(s0, new String[]{expr.content(toks)}));
            return;
        } else if (expr.contains(disjunct)) {
            disjunct(s0, expr, toks, rs);
            return;
        }

        Integer open = null;
        ParseNode inner = null;
        Integer close = null;
        Integer star = null;
        // The children come in order: the opening bracket, the inner disjunct, the closing bracket
        // and an optional star. content()[0] takes the first symbol label of each bracket node.
        for (ParseNode child : expr.children()) {
            if (open == null)
                open = child.content()[0];
            else if (inner == null)
                inner = child;
            else if (close == null)
                close = child.content()[0];
            else if (star == null)
                star = child.content()[0];
        }
        
        // Names the group from s0 and the inner node's half-open span: for s0 "qon" and an inner
        // span from 3 to 4 the name is qon[3,4). s0 then derives that group name.
        String s1 = s0 + "[" + inner.from + "," + inner.to + ")";
        rs.add(new RuleTuple(s0, new String[]{s1}));
        // Square brackets add an empty alternative, which makes the group optional.
        if (open == sqOpen)
            rs.add(new RuleTuple(s0, new String[]{}));
        // A star adds s0 -> s0 s1. Together with the rules above, [x]* matches zero or more times
        // and {x}* one or more.
        if (star != null)
            rs.add(new RuleTuple(s0, new String[]{s0, s1}));
               
        Set<RuleTuple> out = new TreeSet<RuleTuple>();
        expr(s1, inner, toks, out);
        rs.addAll(out);
	}
    
    /**
     * When the node is a sequence, it collects the sequence's symbols into one alternative for s0.
     * Otherwise it recurses into child disjuncts and sequences so that each alternative becomes
     * its own rule for s0. The '|' tokens are skipped because they carry neither label.
     */
    private static void disjunct(String s0, ParseNode disjunct, List<LexerToken> toks, Set<RuleTuple> rs) {
        if (disjunct.contains(concat)) {
            List<String> ss = new LinkedList<String>();
            concat(s0, disjunct, toks, rs, ss);
            rs.add(new RuleTuple(s0, ss));            
        } else {
            for (ParseNode child : disjunct.children()) {
                if (child.contains(EBNF.disjunct) || child.contains(concat))
                    disjunct(s0, child, toks, rs);
            }
        }
    }
    
    /**
     * Appends symbols to ss from left to right. A left-recursive concat child is recursed into
     * first, which keeps the order. A nested expr child is replaced by a span-named group symbol,
     * and that group is expanded into its own rules.
     */
    private static void concat(String s0, ParseNode concat, List<LexerToken> toks, Set<RuleTuple> rs, List<String> ss) {
        if (concat.contains(identifier) || concat.contains(string_literal))
            ss.add(concat.content(toks));
        else {
            for (ParseNode child : concat.children()) {
                if (child.contains(identifier) || child.contains(string_literal)) ss.add(child.content(toks));
                else if (child.contains(expr)) {
                    String groupName = s0 + "[" + child.from + "," + child.to + ")";
                    ss.add(groupName);
                    Set<RuleTuple> out = new TreeSet<RuleTuple>();
                    expr(groupName, child, toks, out);
                    rs.addAll(out);
                        
                } else if (child.contains(EBNF.concat))
                    concat(s0, child, toks, rs, ss);
            }
        }
    }
    
    /**
     * Parses one sample rule with an optional group, then prints the parse tree and the BNF rules
     * derived from it.
     */
    public static void main(String[] args) throws Exception {
        String x = "qon: [namequal] name";
        List<LexerToken> top = LexerToken.parse(x);
        ParseNode n = parseGrammarFile(top, x);
        n.printTree();
        Set<RuleTuple> rs = new TreeSet<RuleTuple>();
        grammar(n, top, rs);
        RuleTuple.printRules(rs);
    }

	/**
	 * Parses EBNF text using this class's parser.
	 */
	public static  ParseNode parseGrammarFile(List<LexerToken> tokens, String ebnf) throws Exception {
		return Grammar.parseGrammarFile(tokens, ebnf, earley);
	}
}
