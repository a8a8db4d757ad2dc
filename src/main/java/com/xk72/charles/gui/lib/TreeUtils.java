package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Tree helpers. */
public final class TreeUtils {
    private TreeUtils() {
    }

    /** Expands or collapses the path and every branch beneath it (children before parents when collapsing). */
    public static void expandAll(JTree tree, TreePath path, boolean expand) {
        TreeModel model = tree.getModel();
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            Object child = model.getChild(node, i);
            if (!model.isLeaf(child)) {
                expandAll(tree, path.pathByAddingChild(child), expand);
            }
        }
        if (expand) {
            tree.expandPath(path);
        } else {
            tree.collapsePath(path);
        }
    }
}
