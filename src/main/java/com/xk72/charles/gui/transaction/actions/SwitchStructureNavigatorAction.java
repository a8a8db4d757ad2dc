/*
 * Action labelled 在结构中显示 that hands its target nodes and navigator container to
 * AbstractSwitchNavigatorAction and reports "Structure" as its action command.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.NavigatorContainer;
import com.xk72.charles.model.ModelNode;

public class SwitchStructureNavigatorAction extends AbstractSwitchNavigatorAction {

	/**
	 * The value actionCommand returns.
	 */
	private static String COMMAND = "Structure";
	
	public SwitchStructureNavigatorAction(ModelNode target, NavigatorContainer<?> navigatorContainer) {
		super("在结构中显示", target, navigatorContainer);
	}

	public SwitchStructureNavigatorAction(ModelNode[] targets, NavigatorContainer<?> navigatorContainer) {
		super("在结构中显示", targets, navigatorContainer);
	}

	@Override
	protected String actionCommand() {
		return COMMAND;
	}

}
