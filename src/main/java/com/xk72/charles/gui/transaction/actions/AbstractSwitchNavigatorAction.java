/*
 * Swing action that asks a navigator container to switch to the view a subclass names, passing
 * nodes fixed at construction; the single-node constructor wraps its node in a one-element array.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.NavigatorContainer;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shows the nodes in the navigator that actionCommand() names.
 */
public abstract class AbstractSwitchNavigatorAction extends AbstractAction {

	private final ModelNode[] targets;
	private final NavigatorContainer<?> navigatorContainer;

	public AbstractSwitchNavigatorAction(String name, ModelNode target, NavigatorContainer<?> navigatorContainer) {
		this(name, new ModelNode[]{target}, navigatorContainer);
	}

	public AbstractSwitchNavigatorAction(String name, ModelNode[] targets, NavigatorContainer<?> navigatorContainer) {
		super(name);
		this.targets = targets;
		this.navigatorContainer = navigatorContainer;
	}

	protected abstract String actionCommand();

	@Override
	public void actionPerformed(ActionEvent e) {
		// actionCommand is read on every trigger, so a subclass may return a different name each
		// time.
		navigatorContainer.switchNavigator(actionCommand(), targets);
	}
}
