/*
 * Swing tree model rooted at a Session that caches each container's child list in an identity map
 * the first time the tree asks for it. After that the cache changes only through addChild and
 * removeNode, each firing the matching event. While a focus model is focusing, the root's list
 * holds the focused hosts followed by a synthetic other-hosts node holding the rest. treeParent
 * sends unfocused hosts there, so paths and events name the parent the tree actually shows.
 * Callers report model changes through nodeAdded, nodeRemoved and fireNodeChanged.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.session.HostFocusModel;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeContainer;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model over a session: hosts, paths and transactions. Child lists are copied from the model
 * when first asked for and then kept in step through addChild/removeNode on the event thread.
 */
public class SessionTreeModel implements TreeModel {
    protected final ModelNode root;
    /**
     * An identity map keeps nodes that are equal by equals apart. A missing entry means the tree
     * has not yet asked for that node's children.
     */
    private final Map<ModelNode, List<ModelNode>> childLists = new IdentityHashMap<>();
    private final EventListenerList listeners = new EventListenerList();
    private HostFocusModel focusModel;
    /**
     * Non-null only while grouping is active; reset each time the root's list is rebuilt.
     */
    private OtherHostsNode otherHosts;

    public SessionTreeModel(Session session) {
        this.root = session;
    }

    /** Groups hosts that are not focused under an "其他主机" node while any host is focused. */
    public void setHostFocusModel(HostFocusModel focusModel) {
        this.focusModel = focusModel;
        // Dropping the cached root list forces a fresh regroup, and the structure-changed event
        // makes the tree ask for it again.
        childLists.remove(root);
        fireChildrenChanged(root);
    }

    /** The children as the model holds them, read once per node. */
    protected List<ModelNode> getChildren(ModelNode node) {
        if (node instanceof NodeContainer) {
            // The copy is taken while holding the container's monitor.
            synchronized (node) {
                return new ArrayList<>(((NodeContainer) node).getContained());
            }
        }
        return Collections.emptyList();
    }

    public List<ModelNode> getChildList(ModelNode node, boolean create) {
        List<ModelNode> list = childLists.get(node);
        if (list == null && create) {
            List<ModelNode> children = new ArrayList<>(getChildren(node));
            // Only the root's list is split by focus; every other list is the model's order as
            // read.
            list = node == root ? groupHosts(children) : children;
            childLists.put(node, list);
        }
        return list;
    }

    private List<ModelNode> groupHosts(List<ModelNode> hosts) {
        otherHosts = null;
        // Without active focusing the hosts come back unchanged and otherHosts stays null.
        if (focusModel == null || !focusModel.isFocusing() || !(root instanceof Session)) {
            return hosts;
        }
        List<ModelNode> focused = new ArrayList<>();
        List<ModelNode> others = new ArrayList<>();
        for (ModelNode h : hosts) {
            (isFocused(h) ? focused : others).add(h);
        }
        otherHosts = new OtherHostsNode((Session) root, others);
        // The unfocused hosts are cached as the other-hosts node's child list, so its children
        // come from this list rather than from getChildren.
        childLists.put(otherHosts, others);
        // The other-hosts node is always last, even when no host is unfocused.
        focused.add(otherHosts);
        return focused;
    }

    private boolean isFocused(ModelNode host) {
        // Children of the root that are not Hosts count as focused, so they stay at the top level.
        return !(host instanceof Host) || focusModel.isFocused(((Host) host).getHostName());
    }

    /** The node under which the tree shows the given node. */
    protected ModelNode treeParent(ModelNode node) {
        ModelNode parent = node.getParent();
        // Only unfocused direct children of the root are sent under the other-hosts node, and only
        // while grouping is active.
        if (parent == root && otherHosts != null && !isFocused(node)) {
            return otherHosts;
        }
        return parent;
    }

    public TreePath getTreePath(ModelNode node) {
        List<Object> path = new ArrayList<>();
        // Each node is prepended while walking up, so an unfocused host gives the path root,
        // other-hosts node, host.
        for (ModelNode n = node; n != null; n = n == root ? null : treeParent(n)) {
            path.add(0, n);
        }
        return new TreePath(path.toArray());
    }

    /** Shows a node the model has just gained, with any ancestors the tree has not yet shown. */
    public void nodeAdded(ModelNode node) {
        List<ModelNode> chain = new ArrayList<>();
        // Builds the ancestor chain from just below the root down to the node itself.
        for (ModelNode n = node; n != null && n != root; n = n.getParent()) {
            chain.add(0, n);
        }
        for (ModelNode n : chain) {
            ModelNode parent = treeParent(n);
            // Stops at the first ancestor whose tree parent has no cached list. That list will be
            // read fresh from the model when first asked for, and will then already include the
            // node.
            if (childLists.get(parent) == null) {
                return;
            }
            // addChild skips children already present, so ancestors the tree already shows pass
            // through unchanged.
            addChild(parent, n);
        }
    }

    /** Hides a node the model has just lost (its parent link is kept). */
    public void nodeRemoved(ModelNode node) {
        removeNode(treeParent(node), node);
    }

    public void addChild(ModelNode parent, ModelNode child) {
        List<ModelNode> list = getChildList(parent, true);
        if (!list.contains(child)) {
            // New children are appended, so the inserted index is always the last one.
            list.add(child);
            fire(2, getTreePath(parent), new int[]{list.size() - 1}, new Object[]{child});
        }
    }

    public void removeNode(ModelNode parent, ModelNode child) {
        List<ModelNode> list = getChildList(parent, true);
        int i = list.indexOf(child);
        if (i >= 0) {
            list.remove(i);
            // Dropping the removed node's cached list means a node added again is read fresh from
            // the model.
            childLists.remove(child);
            fire(3, getTreePath(parent), new int[]{i}, new Object[]{child});
        }
    }

    public void sortChildren(ModelNode node, Comparator<ModelNode> comparator) {
        // Sorts in place without firing an event; the tree sees the new order only after
        // fireChildrenChanged.
        getChildList(node, true).sort(comparator);
    }

    public void fireChildrenChanged(ModelNode node) {
        fire(4, getTreePath(node), null, null);
    }

    public void fireNodeChanged(ModelNode node) {
        if (node == root) {
            fire(1, getTreePath(node), null, null);
            return;
        }
        ModelNode parent = treeParent(node);
        List<ModelNode> list = getChildList(parent, false);
        // If the parent's list was never loaded, the tree has not shown the node, so no event is
        // sent.
        int i = list != null ? list.indexOf(node) : -1;
        if (i >= 0) {
            fire(1, getTreePath(parent), new int[]{i}, new Object[]{node});
        }
    }

    /**
     * Type codes: 1 is changed, 2 inserted, 3 removed, and any other value means structure
     * changed.
     */
    private void fire(int type, TreePath path, int[] indices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(this, path, indices, children);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            switch (type) {
                case 1: l.treeNodesChanged(e); break;
                case 2: l.treeNodesInserted(e); break;
                case 3: l.treeNodesRemoved(e); break;
                default: l.treeStructureChanged(e);
            }
        }
    }

    /** Text of a row: host URL, path segment, or the transaction's file part. */
    public String getLabel(Object value, boolean focus, boolean atSelection, boolean leaf, int row, boolean expanded) {
        if (value instanceof Transaction) {
            Transaction t = (Transaction) value;
            String name = t.getFileName();
            String q = t.getQuery();
            // A file name "index.html" with query "a=1" gives "index.html?a=1"; an empty or null
            // name gives "/".
            return (name == null || name.isEmpty() ? "/" : name) + (q != null ? "?" + q : "");
        }
        if (value instanceof Host || !(value instanceof Path)) {
            return String.valueOf(value);
        }
        return ((Path) value).getPathName();
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        return getChildList((ModelNode) parent, true).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        // Leaves report zero children without creating a cached list.
        return isLeaf(parent) ? 0 : getChildList((ModelNode) parent, true).size();
    }

    @Override
    public boolean isLeaf(Object node) {
        return !(node instanceof NodeContainer);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return getChildList((ModelNode) parent, true).indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }
}
