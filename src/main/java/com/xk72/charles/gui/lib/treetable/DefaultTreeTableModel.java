package com.xk72.charles.gui.lib.treetable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A tree-table model over DefaultTreeTableNodes: column 0 is the node name, column 1 its value.
 */
public class DefaultTreeTableModel extends DefaultTreeModel implements TreeTableModel {
    private final List<String> names = new ArrayList<>();
    private final List<Class<?>> classes = new ArrayList<>();

    public DefaultTreeTableModel(DefaultTreeTableNode root) {
        super(root);
    }

    public void addColumn(String name) {
        addColumn(name, Object.class);
    }

    public void addColumn(String name, Class<?> type) {
        names.add(name);
        classes.add(type);
    }

    @Override
    public int getColumnCount() {
        return names.size();
    }

    @Override
    public String getColumnName(int column) {
        return names.get(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return classes.get(column);
    }

    @Override
    public Object getValueAt(Object node, int column) {
        DefaultTreeTableNode n = (DefaultTreeTableNode) node;
        return column == 0 ? n.getUserObject() : n.getValue();
    }

    /** Tells listeners that the given children were inserted under the node at the end of path. */
    public void fireChildrenInserted(TreeNode[] path, Object[] children) {
        TreeNode parent = path[path.length - 1];
        int[] indices = new int[children.length];
        for (int i = 0; i < children.length; i++) {
            indices[i] = parent.getIndex((TreeNode) children[i]);
        }
        fireTreeNodesInserted(this, path, indices, children);
    }

    public void fireChildrenRemoved(TreeNode[] path, int[] indices, Object[] children) {
        fireTreeNodesRemoved(this, path, indices, children);
    }
}
