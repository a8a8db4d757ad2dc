/*
 * Tree model that shows only the session nodes leading to find hits, with each ModelNodeHit as a
 * leaf. getChildren returns nothing, so the tree holds only what addHits attaches: each hit goes
 * into its parent's child list after ensureParentVisible links the missing ancestors up to root.
 * hitTotal follows every add and removal, and non-leaf labels show the hits counted under them.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.gui.session.trees.SessionTreeModel;
import com.xk72.charles.lib.NumberFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SearchResultTreeModel extends SessionTreeModel
{
  private static final Comparator<ModelNode> comparator = new ModelNodeComparator();
  private long hitTotal = 0L;

  public SearchResultTreeModel(Session session)
  {
    super(session);
  }

  public final long getHitTotal()
  {
    return hitTotal;
  }

  @Override
  public final void removeNode(ModelNode parent, ModelNode leaf)
  {
    // remove the node, then prune parents that became empty
    do {
      if (isLeaf(leaf))
        hitTotal -= 1L;
      else {
        // Removing a branch takes away every hit beneath it, counted before the removal while its
        // children are still attached.
        hitTotal -= countHits(leaf);
      }
      super.removeNode(parent, leaf);
      List<ModelNode> children = getChildList(parent, true);
      // Stops when the parent still has children or is top-level; removing the only hit under a
      // node climbs once, removes that node, and stops if its parent has other children.
      if ((!children.isEmpty()) || (parent.getParent() == null))
        break;
      leaf = parent;
      parent = parent.getParent();
    }
    while (true);
  }

  @Override
  protected final List<ModelNode> getChildren(ModelNode node)
  {
    return Collections.emptyList();
  }

  @Override
  public final boolean isLeaf(Object node)
  {
    return node instanceof ModelNodeHit;
  }

  @Override
  public final String getLabel(Object value, boolean focus, boolean atSelection, boolean leaf, int row, boolean expanded)
  {
    String label = super.getLabel(value, focus, atSelection, leaf, row, expanded);
    if (isLeaf(value)) {
      return label;
    }
    int hits = countHits(value);
    if (hits == 1) return label + " (1 匹配)";
    return label + " (" + NumberFormatter.getInstance().format(hits) + " 匹配)";
  }

  /**
   * Path nodes sum their children recursively; any other non-leaf is a direct parent of hits, so
   * its child count is its hit count.
   */
  private int countHits(Object value)
  {
    int hits = 0;
    if ((value instanceof Path)) {
      for (Object child : getChildList((ModelNode)value, true))
        hits += countHits(child);
    }
    else
    {
      hits = getChildList((ModelNode)value, true).size();
    }
    return hits;
  }

  public final void addHits(List<ModelNodeHit> hits)
  {
    hitTotal += hits.size();
    ModelNode lastParent = null;
    for (ModelNodeHit hit : hits) {
      ModelNode currentParent = hit.getParent();
      // Hits are grouped by consecutive parent: on a change the new parent's chain is attached and
      // the previous group's updates fire; the last group fires after the loop.
      if (lastParent != currentParent) {
        ensureParentVisible(currentParent);
        List<ModelNode> lastChildren = getChildList(currentParent, true);
        lastChildren.add(hit);

        fireUpdates(lastParent);

        lastParent = currentParent;
      } else {
        List<ModelNode> currentChildren = getChildList(currentParent, true);
        currentChildren.add(hit);
      }
    }

    fireUpdates(lastParent);
  }

  private void fireUpdates(ModelNode node) {
    if (node == null) return;
    fireChildrenChanged(node);

    // Events run from node up to, but not including, root so each ancestor's hit count label is
    // redrawn.
    for (ModelNode walk = node; walk != root; walk = walk.getParent())
      fireNodeChanged(walk);
  }

  private void ensureParentVisible(ModelNode node)
  {
    ModelNode parent = node.getParent();
    // Recursion climbs first, so ancestors are attached top-down before node joins its parent.
    if (!isInResults(parent)) {
      ensureParentVisible(parent);

      if ((node instanceof ModelNodeHit)) {
        sortChildren(node, comparator);
      }
    }
    getChildList(parent, true);
    addChild(parent, node);
  }

  private boolean isInResults(ModelNode candidate)
  {
    if (candidate == root) return true;
    List siblings = getChildList(candidate.getParent(), true);
    return (siblings != null) && (siblings.contains(candidate));
  }
}
