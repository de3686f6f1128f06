package tomato;

import java.util.Iterator;

/**
 * SLR(1) states are the LR(0) ones; only the reduce terminals differ.
 */
public class SLR1TableBuilder extends LR0TableBuilder {

  /**
   * Reduces only on the terminals that can follow the item's left-hand side.
   */
  protected Iterator selectReduceTerminals(LR0Item item) {
    // For E -> T plus E | T, follow(E) is {eof}, so E -> T reduces on eof only and plus is
    // shifted.
    return g.follow(item.production().lhs()).iterator();
  }
}
