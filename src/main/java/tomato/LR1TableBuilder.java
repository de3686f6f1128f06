/*
 * Builds the LR(1) goto graph in the same breadth-first way as the LR(0) builder, with items that
 * carry a look-ahead. The start item pairs the super production with the end-of-input symbol, and
 * closure computes look-aheads for predicted items. A completed item reduces only on its own
 * look-ahead. States are told apart by their full items, look-aheads included.
 */
package tomato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LR1TableBuilder extends LRTableBuilder {

  public GotoGraph buildGotoGraph(boolean useAllItems) {
    Set kernelItemSet = new ComparableTreeSet();
    Map outgoingSymbolsMap = new TreeMap(); // Symbol -> List of LR1Item
    List epsilonItems = new ArrayList();    // for epsilon transitions, if applicable
    GotoGraph gg = new GotoGraph();
    LinkedList queue = new LinkedList();

    // End of input is the look-ahead of the first item.
    kernelItemSet.add(new LR1Item(g.superProduction(), g.eofSymbol()));

    if (useAllItems) {
      kernelItemSet = closure(kernelItemSet, outgoingSymbolsMap, null);

    } else {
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
          // Epsilon items are completed at dot 0 and never come from advancing, so they are added
          // to the kernel to keep their reductions.
          nextKernelItemSet.addAll(epsilonItems);
          epsilonItems.clear();
        }

        int numNodes = gg.numNodes();
        Integer v = gg.addState(nextKernelItemSet);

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
   * A completed item reduces only on its own look-ahead terminal.
   */
  protected Iterator selectReduceTerminals(LR0Item item) {
    return Collections.singleton(((LR1Item)item).getLookAhead()).iterator();
  }


  private Set closure(Set kernelItemSet, Map nextSymbolToItemSetMap, List epsilonItems) {
    Set closedItemSet = new ComparableTreeSet(kernelItemSet);
    LinkedList queue = new LinkedList(kernelItemSet);

    do {
      LR1Item item = (LR1Item) queue.removeFirst();

      if (!item.isCompleted()) {
        Symbol s = item.lookingAt();

        if (nextSymbolToItemSetMap != null) {
          Algorithms.mapOneToManyInList(nextSymbolToItemSetMap, s, item);
        }

        NonTerminal nt = s.asNonTerminal();

        if (nt != null) {
          for (Iterator it = g.productions(nt); it.hasNext(); ) {
            Production p = (Production) it.next();

            // The look-aheads for predicted items are FIRST of the symbols after the non-terminal
            // in the current item, followed by that item's look-ahead. E.g. [S -> A * B c, $] with
            // B -> d gives FIRST(c $) = {c}, so [B -> * d, c] is added.
            Set<Terminal> terminals = g.first(item.production().rhs(), item.dotPosition()+1, item.getLookAhead());

            for (Terminal t : terminals) {
              LR1Item newItem = new LR1Item(p, t);
              // One item per look-ahead; only new ones are queued, which ends the closure on
              // recursive rules.
              if (closedItemSet.add(newItem)) {
                if (epsilonItems != null && p.isEpsilon()) {
                  epsilonItems.add(newItem);
                }
                queue.addLast(newItem);
              }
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
      LR1Item item = (LR1Item) it.next();

      // LR1Item.advance keeps the look-ahead.
      advanced.add(item.advance());
    }

    return advanced;
  }
}
