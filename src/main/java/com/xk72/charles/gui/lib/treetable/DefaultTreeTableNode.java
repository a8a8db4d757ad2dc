package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree-table row: the user object is its name, plus one value.
 */
public class DefaultTreeTableNode extends DefaultMutableTreeNode {
    private Object value;

    public DefaultTreeTableNode() {
    }

    public DefaultTreeTableNode(Object name) {
        super(name);
    }

    public DefaultTreeTableNode(Object name, Object value) {
        super(name);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setName(String name) {
        setUserObject(name);
    }

    public int indexOf(DefaultTreeTableNode child) {
        return children == null ? -1 : children.indexOf(child);
    }

    public boolean contains(DefaultTreeTableNode child) {
        return indexOf(child) >= 0;
    }

    /** Inserts the child right after another child, or first when that one is not a child. */
    public void insertChildAfter(DefaultTreeTableNode child, DefaultTreeTableNode after) {
        insert(child, after == null ? 0 : indexOf(after) + 1);
    }
}
