/*
 * Sorts search-result tree nodes. Two hits compare by their part bit and then by offset, two
 * transactions compare by the shared TransactionComparator, and any other pair compares by its
 * toString text.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionComparator;

import java.util.Comparator;

/**
 * Orders result nodes: hits by part, then position; transactions by time; others by name, with
 * paths before transactions.
 */
final class ModelNodeComparator implements Comparator<ModelNode>
{
  private static final TransactionComparator byTime = new TransactionComparator();

  public int compare(ModelNode a, ModelNode b)
  {
    if (a instanceof ModelNodeHit && b instanceof ModelNodeHit) {
      ModelNodeHit x = (ModelNodeHit) a, y = (ModelNodeHit) b;
      return x.part != y.part ? Integer.compare(x.part, y.part) : Integer.compare(x.offset, y.offset);
    }
    boolean at = a instanceof Transaction, bt = b instanceof Transaction;
    if (at && bt) return byTime.compare((Transaction) a, (Transaction) b);
    // In a mixed pair the non-transaction sorts first, so compare(transaction, hit) returns 1 and
    // compare(hit, transaction) returns -1.
    if (at != bt) return at ? 1 : -1;
    return String.valueOf(a).compareTo(String.valueOf(b));
  }
}
