package tomato;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Stack;

public class Parser {

	protected LRTable _lrTable;
	protected Grammar _g;

	public Parser(LRTable lrTable) {
		_lrTable = lrTable;
		_g = lrTable.grammar();
	}

	public Object parse(Lexer lexer) {
		// Cache the argument arrays for performance
		// reduceArgsArrays[n] holds an array of length n
		Object[][] reduceArgsArrays = new Object[_g.maxRhsLength() + 1][];
		for (int i = 0; i <= _g.maxRhsLength(); i++)
			reduceArgsArrays[i] = new Object[i];

		Stack<Integer> stateStack = new Stack<Integer>();
		stateStack.push(_lrTable.startState());
		Stack<Object> objectStack = new Stack<Object>();
		// Process Lexer's tokens:
		for (;;) {
			Token token = lexer.current();
			IntList actionList = _lrTable.actions(stateStack.peek().intValue(),
					token.code()); // get int list.
			if (!actionList.isValid()) {
				throw new ParseException();
			} else if (actionList.intValue() == LRTable.ACTION_ACCEPT) {
				stateStack.pop(); // nonTerminal for start symbol.
				stateStack.pop(); // Super symbol.
				// Return stack should be empty.
				if (!stateStack.empty())
					throw new ParseException();
				return objectStack.pop();
			} else {
				int action = resolve(actionList, objectStack, token);
				if ((action & 1) == 0) { // reduce
					int productionID = action >> 1;
					Production production = _g.production(productionID);
					// Find reduce reduceArgs
					Object[] reduceArgs = reduceArgsArrays[production.rhs()
							.size()];
					// Pops in reverse so that reduceArgs[0] is the leftmost right-hand-side
					// symbol.
					for (int i = production.rhs().size() - 1; i >= 0; i--) {
						stateStack.pop();
						reduceArgs[i] = objectStack.pop();
					}
					// Push reduced nonterminal.
					int fromState = stateStack.peek().intValue();
					int nextState = _lrTable.gotoState(fromState, production
							.lhs().code());
					if (nextState == -1) {
						throw new ParseException();
					}
					objectStack.push(production.reduce(reduceArgs));
					stateStack.push(nextState);
				} else { // shift
					int nextState = action >> 1;
					// The lexer is advanced only on shift; a reduce reuses the same token for its
					// next lookup.
					stateStack.push(nextState);
					objectStack.push(token);
					lexer.next();
				}
			}
		}
	}

	// Picks the first action in the list; subclasses may override this to
	// resolve conflicts.
	protected int resolve(IntList actions, Stack<Object> objStack,
			Token currentToken) {
		return actions.intValue();
	}

	// Determine if actions is a conflict between a shift and a reduce.
	protected boolean isShiftReduce(IntList actions) {
		// Only the first two entries are compared; a list of three or more is judged by those two.
		if (!actions.next().isValid()) // Not a conflict at all.
			return false;
		else {
			int a1 = actions.intValue() & 1;
			int a2 = actions.next().intValue() & 1;
			return (a1 ^ a2) == 1;
		}
	}

	// A main method that takes a Table file as input and reads from System.in
	public static void main(String[] args) throws Exception {
		LRTable lrTable = LRTable.newInstance(new FileReader(args[0]));
		Grammar g = lrTable.grammar();
		Parser parser = new Parser(lrTable);
		CharLexer lexer = new CharLexer(g);
		if (args.length > 1) {
			GrammarHandler.newInstance(args[1], g);
		}
		try {
			lexer.reset(new BufferedReader(new InputStreamReader(System.in)));
			System.out.println(parser.parse(lexer));
		} catch (Exception e) {
			System.err.println("** @line " + lexer.lineNumber() + ": " + e);
		}
	}
}
