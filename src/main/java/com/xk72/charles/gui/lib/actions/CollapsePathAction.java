/*
 * Swing action that passes each of a fixed set of tree paths to TreeUtils.expandAll with the flag
 * false when it fires.
 */
package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.TreeUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class CollapsePathAction extends AbstractAction
{
	private final JTree tree;
	private final TreePath[] paths;

	public CollapsePathAction(JTree tree)
	{
		// The selection is read once, when the action is built, not when it fires.
		this(tree, tree.getSelectionPaths());
	}

	public CollapsePathAction(JTree tree, TreePath[] paths)
	{
		super("全部折叠");
		this.tree = tree;
		this.paths = paths;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (TreePath path : paths) {
			TreeUtils.expandAll(tree, path, false);
		}
	}
}
