package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.lib.LocalFileServer;
import com.xk72.charles.model.Transaction;

/**
 * File names for saved bodies.
 */
public final class SaveBodyAction {

	private SaveBodyAction() {
	}

	/** The last path segment of the transaction as a safe file name, e.g. "/a/b.html" gives "b.html"; "/" gives "". */
	public static String buildFileName(Transaction transaction) {
		return LocalFileServer.escapeFileName(transaction.getFileName(), false);
	}
}
