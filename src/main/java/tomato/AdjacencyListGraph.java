package tomato;

import java.util.ArrayList;
import java.util.List;

/**
   A directed graph, stored in adjacency lists.  (Each node saves the
   set of its outgoing adjacencies.)

   Node labels are integers, in the range 0..(numNodes - 1).
   Each adjacency is stored as a singly-linked list of int values.
*/
public class AdjacencyListGraph
{
    /*
      Graph is the link structure to avoid object allocation.  An
      alternative implementation might be to define Node and Edge as
      two different link structures, or to have edges and nodes in the
      same list, only differentiating them when they're used.
     */
    private List /* of IntList */ nodes;

    /**
     * Gray marks a node on the current DFS path; black marks a finished node.
     */
    static final int COLOR_WHITE = 0;
    static final int COLOR_GRAY = -1;
    static final int COLOR_BLACK = -2;

    AdjacencyListGraph()
    {
        nodes = new ArrayList(); // no nodes yet
    }

    public AdjacencyListGraph(int numNodes)
    {
        nodes = new ArrayList(numNodes);

        for (int i=0; i<numNodes; i++)
        {
            // Every node starts with the INVALID_LINK sentinel as its empty adjacency list.
            nodes.add(IntList.INVALID_LINK);
        }
    }

    public int numNodes()
    {
        return nodes.size();
    }

    public IntList adjacencies(int node)
    {
        return (IntList)nodes.get(node);
    }

    public boolean isEdge(int from, int to)
    {
        for (IntList e=adjacencies(from); e.isValid(); e=e.next())
        {
            if (e.intValue() == to)
            {
                return true;
            }
        }
        return false;
    }

    public int addNode()
    {
        nodes.add(IntList.INVALID_LINK);
        return numNodes() - 1;
    }

    public IntList addEdge(int from, int to)
    {
        // Prepends, so adjacencies come back newest edge first.
        IntList es = new IntList(to, adjacencies(from));
        nodes.set(from, es);
        return es;
    }

    /**
     * Linear scan of the out-list, so building n edges this way costs O(n squared).
     */
    public boolean addEdgeIfUnique(int from, int to)
    {
        if (!isEdge(from, to))
        {
            addEdge(from, to);
            return true;
        }
        return false;
    }

    /**
       @return the nodes of the graph in topological order; throws if the graph has cycles
    */
    public int[] topologicalSort()
    {
        boolean forceAcyclic = true;
        return topologicalSort(forceAcyclic);
    }

    public int[] topologicalSort(boolean forceAcyclic)
    {
        int N = numNodes();
        int[] topOrder = new int [N];
        // Nodes are written from the end backwards as they finish, giving reverse postorder.
        int topOrderPos = topOrder.length - 1;
        int[] color = new int [N]; // white

        for (int u=0; u<N; u++)
        {
            if (color[u]==COLOR_WHITE)
            {
                topOrderPos = topologicalSortDFS(u, topOrder, topOrderPos, color, forceAcyclic);
            }
        }
        return topOrder;
    }

    private int topologicalSortDFS(int u, int[] topOrder, int topOrderPos, int[] color, boolean forceAcyclic)
    {
        color[u] = COLOR_GRAY;

        for (IntList e=adjacencies(u); e.isValid(); e=e.next())
        {
            int v = e.intValue();

            if (color[v] == COLOR_WHITE)
            {
                topOrderPos = topologicalSortDFS(v, topOrder, topOrderPos, color, forceAcyclic);
            }
            else if (forceAcyclic)
            {
                if (color[v] == COLOR_GRAY)
                {
                    throw new RuntimeException("the graph is not acyclic");
                }
            }
        }
        color[u] = COLOR_BLACK;
        topOrder[topOrderPos] = u;
        return topOrderPos - 1;
    }

    /**
       @return the reverse of this graph
    */
    public AdjacencyListGraph reverseCopy()
    {
        int N = numNodes();
        AdjacencyListGraph g = new AdjacencyListGraph(N);

        for (int u=0; u<N; u++)
        {
            for (IntList e=adjacencies(u); e.isValid(); e=e.next())
            {
                int v = e.intValue();
                g.addEdge(v, u);
            }
        }
        return g;
    }


    /**
       @return array of the strongly-connected components
    */
    public IntList[] strongComponents()
    {
        // With forceAcyclic false the result is still a finish-time order, which the component
        // pass needs.
        int[] topOrder = topologicalSort(false); // doesn't need to be a DAG
        ArrayList scs = new ArrayList();
        int[] color = new int [numNodes()]; // white
        // Second pass of Kosaraju: DFS on the reversed graph in decreasing finish order yields one
        // component per tree.
        AdjacencyListGraph rg = reverseCopy();

        // process nodes in topological order
        // each DFS will find a strong component

        for (int i=0; i<topOrder.length; i++)
        {
            int u = topOrder[i];

            // white nodes haven't been assigned to a component

            if (color[u] == COLOR_WHITE)
            {
                scs.add(strongComponentsDFS(rg, u, color, IntList.INVALID_LINK));
            }
        }
        // note: the (single) root node of each component is last in the list
        return (IntList[])scs.toArray(new IntList[0]);
    }

    private static IntList strongComponentsDFS(AdjacencyListGraph g, int u, int[] color, IntList sc)
    {
        // Marked black at once, so no node joins two components.
        color[u] = COLOR_BLACK;
        sc = new IntList(u, sc);

        for (IntList e=g.adjacencies(u); e.isValid(); e=e.next())
        {
            int v = e.intValue();

            if (color[v] == COLOR_WHITE)
            {
                sc = strongComponentsDFS(g, v, color, sc);
            }
        }
        return sc;
    }

    /**
       @return a randomly-connected graph
    */
    public static AdjacencyListGraph random(int minNodes, int maxNodes, int minOutDegree, int maxOutDegree, boolean allowParallelEdges, boolean allowSelfLoops)
    {
        // Node count lies in minNodes..maxNodes-1; maxNodes itself is never chosen.
        int numNodes = (int)(Math.random() * (maxNodes-minNodes)) + minNodes;
        AdjacencyListGraph g = new AdjacencyListGraph(numNodes);

        for (int u=0; u<numNodes; u++)
        {
            // Out-degree is likewise below maxOutDegree, and skipped self-loops or duplicates can
            // make it smaller still.
            int outDegree = (int)(Math.random()*(maxOutDegree-minOutDegree)) + minOutDegree;
            for (int i=0; i<outDegree; i++)
            {
                int v = (int)(Math.random()*numNodes);
                if (u == v && !allowSelfLoops)
                {
                    // self-loop not allowed, skip it
                }
                else if (allowParallelEdges)
                {
                    g.addEdge(u, v);
                }
                else if (!g.addEdgeIfUnique(u, v))
                {
                    // parallel edge not allowed, skip it
                }
            }
        }
        return g;
    }

    /**
       @return the graph as a GraphViz dot document
    */
    public String toDot()
    {
        return toDot(null);
    }

    public String toDot(Object[] nodeLabels)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("digraph g {\n");
        sb.append("  /* nodes */\n");
        for (int u=0; u<numNodes(); u++)
        {
            sb.append("  " + u);
            if (nodeLabels!=null)
            {
                sb.append(" [label=\"" + nodeLabels[u] + "\"]");
            }
            sb.append("  " + u + ";\n");
        }
        sb.append("\n  /* edges */\n");
        for (int u=0; u<numNodes(); u++)
        {
            for (IntList e=adjacencies(u); e.isValid(); e=e.next())
            {
                int v = e.intValue();
                sb.append("  " + u + " -> " + v + ";\n");
            }
        }
        sb.append("}\n");
        return sb.toString();
    }

    public static void main(String[] args)
    {
        AdjacencyListGraph g;

        if (args.length==0)
        {
            g = AdjacencyListGraph.random(5, 10, 0, 4, false, false);
        }
        else
        {
            // Expects all six arguments when any are given.
            g = AdjacencyListGraph.random(Integer.parseInt(args[0]),
                                          Integer.parseInt(args[1]),
                                          Integer.parseInt(args[2]),
                                          Integer.parseInt(args[3]),
                                          Boolean.parseBoolean(args[4]),
                                          Boolean.parseBoolean(args[5]));
        }

        System.out.println(g.toDot());

        // write the strong components to stderr, as a comment
        System.err.println("/* strong components:");
        IntList[] scs = g.strongComponents();
        for (int i=0; i<scs.length; i++)
        {
            System.err.print(i + " : ");
            for (IntList sc = scs[i]; sc.isValid(); sc = sc.next())
            {
                System.err.print(sc.intValue() + " ");
            }
            System.err.println();
        }
        System.err.println("*/");
    }
}
