public class Calc extends tomato.GrammarHandler {
%
# A calculator over digits, '+', '*' and parentheses.
E -> E '+' T { return (Integer) _[0] + (Integer) _[2]; }
   | T .
T -> T '*' F { return (Integer) _[0] * (Integer) _[2]; }
   | F .
F -> '(' E ')' { return _[1]; }
   | N .
N -> D { return Integer.valueOf(_[0].toString()); }
   | N D { return 10 * (Integer) _[0] + Integer.parseInt(_[1].toString()); } .
D -> '0'-'9' .
%
}
