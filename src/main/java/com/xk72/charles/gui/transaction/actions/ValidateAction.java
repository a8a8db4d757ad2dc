/*
 * Opens a ValidatorWindow on the given nodes. The single-node constructor wraps its node in a
 * one-element array, and a null array makes the action do nothing.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.gui.ValidatorWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ValidateAction extends AbstractAction {
	
	private final ModelNode[] nodes;

	public ValidateAction(ModelNode[] nodes) {
		super("验证");
		
		this.nodes = nodes; 
	}

	public ValidateAction(ModelNode node) {
		this(new ModelNode[]{node});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (nodes != null) {
			new ValidatorWindow(nodes).open();
		}
	}

}
