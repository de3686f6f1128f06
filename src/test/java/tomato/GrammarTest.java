/*
 * Checks grammar analysis and reading: FIRST, FOLLOW and empty-derivation sets, comment skipping,
 * the messages for malformed or incomplete grammars, and the strong-component search of the graph
 * class. builder puts a line holding only % before the given text, so that text is read as
 * productions. names turns a symbol set into sorted names, so the results compare with Set.of by
 * text.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class GrammarTest {

    static GrammarBuilder builder(String productions) throws Exception {
        return new GrammarBuilder(new StringReader("%\n" + productions));
    }

    static Set<String> names(Set symbols) {
        // Set equality ignores order; the TreeSet only makes failure output readable.
        Set<String> names = new TreeSet<String>();
        for (Object s : symbols)
            names.add(s.toString());
        return names;
    }

    @Test
    void firstFollowAndEpsilonSeeThroughEmptyRules() throws Exception {
        // A and B can both be empty, so FIRST(S) is {a} ∪ {b} ∪ {c}. FOLLOW(A) is FIRST(B) ∪ {c},
        // and A -> a A adds only FOLLOW(A) to itself. B is followed only by c.
        Grammar g = builder("S -> A B c .\nA -> a A | .\nB -> b | .\n").compile();
        NonTerminal s = g.lookupNonTerminal("S"), a = g.lookupNonTerminal("A"), b = g.lookupNonTerminal("B");
        assertEquals(Set.of("a", "b", "c"), names(g.first(s)));
        assertEquals(Set.of("b", "c"), names(g.follow(a)));
        assertEquals(Set.of("c"), names(g.follow(b)));
        assertEquals(Set.of("{eof}"), names(g.follow(s)));
        assertTrue(g.derivesEpsilon(a));
        assertFalse(g.derivesEpsilon(s));
        // A sequence derives epsilon only when every symbol in it does, and here both A and B do.
        assertTrue(g.derivesEpsilon(List.of(a, b)));
    }

    @Test
    void aCommentEndsAtTheSlashAfterItsStars() throws Exception {
        // If the comment swallowed the rule the count would differ; one written rule yields 2
        // productions.
        assertEquals(2, builder("/** the rule **/\nS -> a .\n").compile().numProductions());
    }

    @Test
    void malformedGrammarsAreRefusedWithTheirMessage() throws Exception {
        String[][] cases = {
            {"S -> \"abc .\n", "unterminated string literal"},
            {"S -> a { return .\n", "unterminated code-block"},
            {"S -> 'z'-'a' .\n", "Ill-formed character range"},
        };
        for (String[] c : cases) {
            // These errors come from the constructor while it reads the text, before compile is
            // called.
            RuntimeException e = assertThrows(RuntimeException.class, () -> builder(c[0]));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
        // X is defined but never reached from S, and compile rejects it with the set of names.
        RuntimeException e = assertThrows(RuntimeException.class, () -> builder("S -> a .\nX -> b .\n").compile());
        assertEquals("there are unreachable non-terminals: [X]", e.getMessage());
        GrammarBuilder gb = builder("S -> a .\n");
        // T has no rule, so compile fails even though the productions themselves are well formed.
        gb.setStartSymbol("T");
        assertEquals("no rule for the start symbol", assertThrows(IllegalStateException.class, gb::compile).getMessage());
    }

    @Test
    void strongComponentsGatherACycleThatTopologicalSortRefuses() {
        // Edges 0→1→2→0 form one cycle, and 3 is reached only from 2, so the expected components
        // are {0,1,2} and {3}.
        AdjacencyListGraph g = new AdjacencyListGraph(4);
        g.addEdge(0, 1);
        g.addEdge(1, 2);
        g.addEdge(2, 0);
        g.addEdge(2, 3);
        Set<Set<Integer>> components = new HashSet<Set<Integer>>();
        for (IntList sc : g.strongComponents()) {
            Set<Integer> component = new HashSet<Integer>();
            // Each component is an IntList chain, walked until isValid turns false.
            for (; sc.isValid(); sc = sc.next())
                component.add(sc.intValue());
            components.add(component);
        }
        assertEquals(Set.of(Set.of(0, 1, 2), Set.of(3)), components);
        // The same cycle makes a topological order impossible.
        assertThrows(RuntimeException.class, g::topologicalSort);
    }
}
