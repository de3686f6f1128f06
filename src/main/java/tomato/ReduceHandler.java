package tomato;

/**
 * The code block of a production, run when the parser reduces by it; args holds the values of the
 * right-hand-side symbols, leftmost first.
 */
public interface ReduceHandler
{
    /**
     * The result becomes the left-hand side's value in the enclosing reduction's args.
     */
    Object execute(Object[] args);
}
