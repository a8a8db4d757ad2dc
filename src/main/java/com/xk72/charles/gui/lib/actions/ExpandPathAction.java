/*
 * Swing action that passes each of a fixed set of tree paths to TreeUtils.expandAll with the flag
 * true, plus a static check for whether any path ends at a non-leaf node.
 */
package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.TreeUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class ExpandPathAction extends AbstractAction
{
	private final JTree tree;
	private final TreePath[] paths;

	public ExpandPathAction(JTree tree)
	{
		// The paths are read from the selection once, at construction.
		this(tree, tree.getSelectionPaths());
	}

	public ExpandPathAction(JTree tree, TreePath[] paths)
	{
		super("全部展开");
		this.tree = tree;
		this.paths = paths;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (TreePath path : paths) {
			TreeUtils.expandAll(tree, path, true);
		}
	}

	/**
	 * Returns true as soon as one path's last component is a non-leaf in the tree's model; an
	 * empty array gives false.
	 */
	public static boolean hasNonLeafPath(JTree tree, TreePath[] paths)
	{
		for (TreePath path : paths) {
			Object pathNode = path.getLastPathComponent();
			if (!tree.getModel().isLeaf(pathNode)) {
				return true;
			}
		}
		return false;
	}
}
