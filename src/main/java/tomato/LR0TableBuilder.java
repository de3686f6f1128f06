/*
 * Builds the LR(0) goto graph by breadth-first search over item sets, starting from the closure of
 * the super production's first item. closure closes a set and also groups its non-completed items
 * by the symbol after the dot. Advancing a group gives the kernel of the next state along that
 * symbol. With useAllItems a state is its full closure; otherwise it is the kernel plus any
 * epsilon items closure found. New states are queued with their own groups, and each group yields
 * one transition.
 */
package tomato;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LR0TableBuilder extends LRTableBuilder {

  public GotoGraph buildGotoGraph(boolean useAllItems) {
    Set kernelItemSet = new ComparableTreeSet();
    Map outgoingSymbolsMap = new TreeMap(); // Symbol -> List of LR0Item
    List epsilonItems = new ArrayList();    // for epsilon transitions, if applicable
    GotoGraph gg = new GotoGraph();
    LinkedList queue = new LinkedList();
    
    kernelItemSet.add(new LR0Item(g.superProduction()));
    
    if (useAllItems) {
      kernelItemSet = closure(kernelItemSet, outgoingSymbolsMap, null);
    
    } else {
      // Kernel items come only from advancing, so their dot is at least one. An epsilon
      // production's item is completed at dot 0 and would be missing from the state without this
      // addition.
      closure(kernelItemSet, outgoingSymbolsMap, epsilonItems);
      kernelItemSet.addAll(epsilonItems);
      epsilonItems.clear();
    }

    class QueuedItemInfo {
      Integer node;
      Map outgoingSymbolsMap;
      QueuedItemInfo(Integer u, Map osm) { node = u; outgoingSymbolsMap = osm; };
    }
    
    queue.add(new QueuedItemInfo(gg.addState(kernelItemSet), outgoingSymbolsMap));
    
    for (;;) {
      QueuedItemInfo qii = (QueuedItemInfo) queue.removeFirst();
      int u = qii.node;
      kernelItemSet = gg.items(u);
      
      // iterate over all outgoing arcs
      for (Iterator it = qii.outgoingSymbolsMap.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry mapEntry = (Map.Entry) it.next();
        Symbol s = (Symbol) mapEntry.getKey();
        Set nextKernelItemSet = advanceAll((List) mapEntry.getValue());
        
        outgoingSymbolsMap = new TreeMap();
        
        if (useAllItems) {
          nextKernelItemSet = closure(nextKernelItemSet, outgoingSymbolsMap, null);
        
        } else {
          closure(nextKernelItemSet, outgoingSymbolsMap, epsilonItems);
          nextKernelItemSet.addAll(epsilonItems);
          epsilonItems.clear();
        }

        int numNodes = gg.numNodes();
        Integer v = gg.addState(nextKernelItemSet);
        
        // A grown node count means the item set was new and must be expanded; a state already
        // present only gets the arc.
        if (numNodes < gg.numNodes()) {
          queue.addLast(new QueuedItemInfo(v, outgoingSymbolsMap));
        }
        
        gg.addTransition(u, v, s); 
      }
      
      if (queue.isEmpty()) {
        return gg;
      }
    }
  } // buildGotoGraph
  
  

  
  /**
   * Every terminal is a reduce look-ahead for a completed item.
   */
  protected Iterator selectReduceTerminals(LR0Item item) {
    return g.terminals();   // for LR0, reduce for every look-ahead
  }

  
  /**
   * Worklist closure in which each item with a non-terminal after the dot adds a dot-0 item for
   * each of that non-terminal's productions. Only items newly added to the set are queued, which
   * ends the loop on recursive rules. epsilonItems receives only the new items of empty
   * productions.
   */
  private Set closure(Set kernelItemSet, Map nextSymbolToItemSetMap, List epsilonItems) {
    Set closedItemSet = new ComparableTreeSet(kernelItemSet);
    LinkedList queue = new LinkedList(kernelItemSet);
    
    do {
      LR0Item item = (LR0Item) queue.removeFirst();
      
      if (!item.isCompleted()) {
        Symbol s = item.lookingAt();
        
        if (nextSymbolToItemSetMap != null) {
          Algorithms.mapOneToManyInList(nextSymbolToItemSetMap, s, item);
        }
        
        NonTerminal nt = s.asNonTerminal();
        
        if (nt != null) {
          for (Iterator it = g.productions(nt); it.hasNext(); ) {
            Production p = (Production) it.next();
            LR0Item newItem = new LR0Item(p);
            if (closedItemSet.add(newItem)) {
              if (epsilonItems != null && p.isEpsilon()) {
                epsilonItems.add(newItem);
              }
              queue.addLast(newItem);
            }
          }
        }
      }
    } while(!queue.isEmpty());

    return closedItemSet;
  }

  
  private Set advanceAll(List items) {
    Set advanced = new ComparableTreeSet();
    
    for (Iterator it = items.iterator(); it.hasNext(); ) {
      LR0Item item = (LR0Item) it.next();
      advanced.add(item.advance());
    }
    
    return advanced;
  }
}
