/*
 * Listener that sets a menu item's label from the Boolean new value of any property change it
 * receives, with one label for true and another for false.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class ThrottleMenuListener implements PropertyChangeListener
{
	private JMenuItem menuItem;
	private ProxyMenu proxyMenu;

	ThrottleMenuListener(ProxyMenu proxyMenu, JMenuItem menuItem)
	{
		this.menuItem = menuItem;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt)
	{
		// A null new value would fail here when it is unboxed.
		final boolean throttling = (Boolean) evt.getNewValue();
		if (throttling)
		{
			menuItem.setText("停止限流");
		}
		else
		{
			menuItem.setText("开始限流");
		}
	}
}
