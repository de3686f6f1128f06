/*
 * Binds each Terminal-typed field declared by a subclass to the grammar terminal of the same name,
 * and also keeps those terminals in a name-keyed map for lookup and iteration.
 */
package tomato;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class AbstractTerminals
    implements Iterable<Terminal>
{
    private Map<String, Terminal> _m = new TreeMap<String, Terminal>();

    protected AbstractTerminals(Grammar g)
    {
        // getClass() is the runtime subclass, so only fields declared directly in that class are
        // scanned, not inherited ones.
        for (Field f : getClass().getDeclaredFields())
        {
            // Matches fields whose declared type is Terminal or a supertype of it.
            if (f.getType().isAssignableFrom(Terminal.class))
            {
                String fname = f.getName();
                Terminal t = g.lookupTerminal(fname);
                if (t == null)
                {
                    throw new RuntimeException("unknow terminal:" + fname);
                }
                try {
                    f.set(this, t);
                    _m.put(fname, t);
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(f.toString(), ex);
                }
            }
        }
    }

    public Iterator<Terminal> iterator()
    {
        // The map is a TreeMap, so terminals come back in field-name order.
        return _m.values().iterator();
    }

    public Terminal get(String name)
    {
        return _m.get(name);
    }
}
