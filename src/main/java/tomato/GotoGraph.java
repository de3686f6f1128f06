package tomato;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GotoGraph
    extends AdjacencyListGraph
{
    private ArrayList items = new ArrayList();
    /**
     * TreeMap without a comparator, so item sets used as keys must be mutually comparable and must
     * not change after insertion, or lookups break.
     */
    private Map itemsToNode = new TreeMap();

    public GotoGraph()
    {
    }

    public Integer addState(Set itemSet)
    {
        // A set equal to one already added returns the existing node, so each distinct item set
        // becomes exactly one state.
        Integer u = node(itemSet);
        if (u != null)
        {
            return u;
        }
        items.add(itemSet);
        u = new Integer(addNode());
        itemsToNode.put(itemSet, u); // insert (new state)
        return u;
    }

    public Integer node(Set itemSet)
    {
        return (Integer)itemsToNode.get(itemSet);
    }

    public Set items(int u)
    {
        return (Set)items.get(u);
    }

    public Set items(Integer u)
    {
        // The Integer is unboxed, so this reads the same list slot as items(int).
        return (Set)items.get(u);
    }

    /**
       Add an edge from->to, labelled with the symbol s.
    */
    public void addTransition(int from, int to, Symbol s)
    {
        // addEdge returns the new head of the adjacency list, and the label is stored on that
        // entry.
        addEdge(from, to).setObject(s);
    }

    public IntList findTransition(int from, Symbol s)
    {
        // Edges are scanned newest first, since addEdge prepends; returns null if no edge from
        // this node has the symbol.
        for (IntList il = adjacencies(from); il.isValid(); il = il.next())
        {
            if (s.equals(il.getObject()))
            {
                return il;
            }
        }
        return null;
    }

    public String toDot()
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        // print the nodes

        pw.println("digraph gg {");
        for (int u=0; u<numNodes(); u++)
        {
            Set is = items(u);
            pw.print(u);
            // The label holds "[u]", a blank line, then one item per line, with dot's \n escape
            // written as a literal backslash-n.
            pw.print(" [label=\"[" + u + "]\\n\\n");
            Iterator it = is.iterator();
            while (it.hasNext())
            {
                pw.print(it.next());
                pw.print("\\n");
            }
            pw.println("\"];");
        }

        // print the edges

        for (int u=0; u<numNodes(); u++)
        {
            for (IntList il = adjacencies(u); il.isValid(); il = il.next())
            {
                pw.print(u);
                pw.print(" -> ");
                pw.print(il.intValue());
                pw.print(" [label=\"");
                pw.print(il.getObject());
                pw.println("\"];");
            }
        }
        pw.println("}");
        pw.flush();

        return sw.toString();
    }
}
