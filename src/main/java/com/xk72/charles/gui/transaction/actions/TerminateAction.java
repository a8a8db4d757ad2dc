/*
 * Interrupts the connection of one transaction. The channel is looked up when the action fires,
 * and a null transaction or a null channel makes the action a no-op.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Connection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TerminateAction extends AbstractAction {

	private final Transaction transaction;
	
	public TerminateAction(Transaction transaction) {
		super("终止");
		
		this.transaction = transaction;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (transaction != null) {
			Connection interruptableChannel = transaction.getInterruptableChannel();
			
			if (interruptableChannel != null) 
				interruptableChannel.interrupt();
		}
	}

}
