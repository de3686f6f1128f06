/*
 * Base for generated handler classes: bind loads a subclass by name, gives it the grammar and lets
 * it attach reduce handlers to productions by id.
 */
package tomato;

public abstract class GrammarHandler {
    private Grammar _g;

    @SuppressWarnings("serial")
    static class InstantiationException extends RuntimeException {
        InstantiationException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
    
    @SuppressWarnings("serial")
    static class BindException extends RuntimeException {
        BindException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
    
    protected GrammarHandler() {}
    
    public static GrammarHandler bind(String className, Grammar g) {
        return newInstance(className, g);
    }
    
    /**
     * Needs a no-argument constructor. The grammar must be set before bindReduceHandlers runs,
     * because each binding looks up productions in it. Any failure, including one thrown by the
     * subclass, is wrapped with the class name.
     */
    static GrammarHandler newInstance(String className, Grammar g) {
        try {
            Class clazz = Class.forName(className);
            GrammarHandler gh = (GrammarHandler) clazz.newInstance();
            gh.setGrammar(g);
            gh.bindReduceHandlers();
            return gh;
        } catch (Throwable e) {
            throw new InstantiationException(className, e);
        }
    }
    
    protected void setGrammar(Grammar g) {
        _g = g;
    }
    
    /**
     * A failure of the lookup or of the assignment is reported with the id.
     */
    protected void bindReduceHandler(int prodId, ReduceHandler handler) {
        try {
            _g.production(prodId).setReduceHandler(handler);
        } catch (Exception e) {
            throw new BindException("for prodId: " + prodId, e);
        }
    }
    
    protected abstract void bindReduceHandlers();
}
