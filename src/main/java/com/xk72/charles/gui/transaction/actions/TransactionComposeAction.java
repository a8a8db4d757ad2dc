/*
 * Wraps a transaction in an EditableTransaction, flags it with the 选择 property and adds it as a
 * new child of the nearest Path above the transaction.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TransactionComposeAction extends AbstractAction {

	private final Transaction transaction;
	
	public TransactionComposeAction(Transaction transaction) {
		super("撰写");
		
		this.transaction = transaction;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (transaction != null) {
			Transaction copy = transaction;
			
			// When the request has neither header nor body stream but the response has both, a
			// clone takes the response's header, body and decoded flag as its request. Otherwise
			// the original transaction object itself is wrapped.
			if ((transaction.getRequestHeader() == null && transaction.getRequestBodyStream() == null)
				&& ((transaction.getResponseHeader() != null && transaction.getResponseBodyStream() != null))) {
				// The request has no details. Use the response's details.
				copy = (Transaction)transaction.clone();
				copy.setRequestHeader(copy.getResponseHeader());
				copy.setRequestBody(copy.getResponseBody());
				copy.setRequestBodyDecoded(copy.isResponseBodyDecoded());
			}
			
			EditableTransaction editableTransaction = new EditableTransaction(copy);
			editableTransaction.putProperty("选择", Boolean.TRUE);
			
			ModelNode node = copy.getParent();
			
			// Climbs past every non-Path parent; this needs the copy to have a Path among its
			// ancestors.
			while (!(node instanceof Path))
				node = node.getParent();
				
			node.addChild(editableTransaction);
		}
	}

}
