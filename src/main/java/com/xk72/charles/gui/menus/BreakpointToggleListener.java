/*
 * ToolListener that keeps a menu item's label in step with a tool's state, setting one label when
 * the tool is activated and another when it is deactivated.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.JMenuItem;

final class BreakpointToggleListener implements ToolListener
{
	private JMenuItem menuItem;
	private ProxyMenu proxyMenu;

	BreakpointToggleListener(ProxyMenu proxyMenu, JMenuItem menuItem)
	{
		this.menuItem = menuItem;
	}

	@Override
	public final void toolDeactivated(CharlesTool tool)
	{
		menuItem.setText("启用断点");
	}

	@Override
	public final void toolActivated(CharlesTool tool)
	{
		menuItem.setText("禁用断点");
	}
}
