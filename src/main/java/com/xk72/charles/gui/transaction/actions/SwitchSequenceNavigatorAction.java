/*
 * Action labelled 在序列中显示 that hands its target nodes and navigator container to
 * AbstractSwitchNavigatorAction and reports "Sequence" as its action command.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.NavigatorContainer;
import com.xk72.charles.model.ModelNode;

public class SwitchSequenceNavigatorAction extends AbstractSwitchNavigatorAction {

	/**
	 * The value actionCommand returns.
	 */
	private static String COMMAND = "Sequence";

	public SwitchSequenceNavigatorAction(ModelNode target, NavigatorContainer<?> navigatorContainer) {
		super("在序列中显示", target, navigatorContainer);
	}

	public SwitchSequenceNavigatorAction(ModelNode[] targets, NavigatorContainer<?> navigatorContainer) {
		super("在序列中显示", targets, navigatorContainer);
	}

	@Override
	protected String actionCommand() {
		return COMMAND;
	}

}
