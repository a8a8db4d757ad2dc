/*
 * Saves the decoded response bodies of the selected model nodes into a directory the user picks,
 * with subdirectories for the host and path tree. actionPerformed first finds the nearest node
 * that has every selected node beneath it. collectTransactions then walks the selection
 * depth-first to gather completed 2xx transactions, and buildRelativePath turns each one into a
 * file path relative to that node. Name clashes are settled in memory, through the files list and
 * the saved map, before anything is written. A second pass then writes the files in list order
 * behind a progress monitor.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.lib.LocalFileServer;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class SaveTransactionsAction extends AbstractAction {

	/**
	 * Choices for clashing target paths. The value is set once, from the first duplicate prompt,
	 * and reused for every later clash in the same save.
	 */
	private static final int DECISION_NONE = 0;
	private static final int DECISION_KEEP_LAST = 1;
	private static final int DECISION_KEEP_FIRST = 2;
	private static final int DECISION_KEEP_ALL = 3;
	private final ModelNode[] nodes;
	
	public SaveTransactionsAction(ModelNode node) {
		this(new ModelNode[]{node});
	}

	public SaveTransactionsAction(ModelNode[] node) {
		super("全部保存…");
		this.nodes = node;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (nodes == null || nodes.length <= 0) return;
		
		// Determine the lowest common predecesor of all the nodes so we can export from that level down
		ModelNode root = nodes[0].getParent(); // Start with the parent of the first node as root
		
		// Climbs from the first node's parent until it reaches a node that has every other
		// selected node under it; if there is none, root ends as null. For example, nodes /a/b/x
		// and /a/c/y start at /a/b, fail for y, and stop at /a.
		while (root != null) {
			boolean anyNodeNotUnderRoot = false;
			
			for (int i = 1; i < nodes.length; ++i) {
				if (!isUnder(root, nodes[i])) {
					anyNodeNotUnderRoot = true;
					break;
				}
			}
			
			if (anyNodeNotUnderRoot)
				root = root.getParent();
			else 
				break;
		}
	
		List<Transaction> transactions = new ArrayList<Transaction>();
		
		// Marks visited nodes so that a node reached twice adds its transactions only once, such
		// as a transaction selected together with its parent path.
		Map<ModelNode, Boolean> done = new HashMap<ModelNode, Boolean>();
		
		for (ModelNode node : nodes) 
			collectTransactions(transactions, done, node);
			
		try {
	        final JFileChooser fc = FileChoosers.createFileChooser();
	        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	        fc.setDialogTitle("选择要保存到的目录");
	        fc.setApproveButtonText("选择");
	
	        final int returnVal = fc.showOpenDialog((Component)e.getSource());
	        
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	        	File dir = fc.getSelectedFile();
	        	
	        	if (!dir.isDirectory()) {
					ExtendedJOptionPane.showMessageDialog((Component)e.getSource(), "选定的目录无效. 请选择要保存的目录."
						, "全部保存", JOptionPane.ERROR_MESSAGE);
	        	} else {
		    		List<File> files = new ArrayList<File>();
		    		// Maps each target file to the transaction whose body goes there; a null value
		    		// marks a path freed by a query rename that is still reserved. The files list
		    		// keeps the write order.
		    		Map<File, Transaction> saved = new HashMap<File, Transaction>();
		    		int decision = DECISION_NONE;
		    		
		    		for (Transaction transaction : transactions) {
		    			byte[] data = transaction.getDecodedResponseBody();
		    			
		    			// A transaction with no decoded body gets no file.
		    			if (data == null) continue;
		    			
		    			String path = buildRelativePath(root, transaction);
		    			
		    			File current = new File(dir, path);
		    			
		    			if (saved.containsKey(current)) {
		    				// We've dumped a file to this location before
		    				Transaction originalTransaction = saved.get(current);
		    				
		    				// If the transaction has a query and the supplied transaction came from a different query, we need to tag the current 
		    				// file name with a suffix, assuming that the supplied transaction has no query (we'll match that in a second)
		    				if (originalTransaction != null && originalTransaction.getQuery() != null) {
			    				// The earlier entry moves to the path with its own escaped query
			    				// appended, in both the list and the map. The plain path is left
			    				// as a null placeholder so the newcomer can take it.
			    				File replacementLocation = new File(dir, appendQuery(path, originalTransaction));
			    				files.set(files.indexOf(current), replacementLocation);
			    				saved.put(replacementLocation, originalTransaction);
			    				saved.put(current, null);
		    				}
		    				
		    				// Do the best we can at unique file names 
		    				if (transaction.getQuery() != null) 
		    					current = new File(dir, appendQuery(path, transaction));
		    				
		    				// A null here covers both a free path and a placeholder left above, so
		    				// the transaction is kept without asking. Two transactions that share
		    				// a path but differ in query thus end up in two files, each with its
		    				// own query appended.
		    				if (saved.get(current) == null) {
		    					files.add(current);
			    				saved.put(current, transaction);
			    				continue;
		    				}
		    				
		    				// The button index decides: 0 keeps the last, 1 keeps the first and 2
		    				// keeps all. The fourth button, or closing the dialog, abandons the
		    				// whole save before anything is written.
		    				if (decision == DECISION_NONE) {
			    				int result = ExtendedJOptionPane.showOptionDialog((Component)e.getSource(),
			    						"存在对同一文件的多个响应."
			    						+ '"' + current.getAbsolutePath() + "\" 已存在.", 
			    						"重复响应", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
			    						null, new String[] { "保存最后一个", "保存第一个", "全部保存", "取消" }, "保存最后一个");
	
			    				if (result == JOptionPane.YES_OPTION)
			    					decision = DECISION_KEEP_LAST;
			    				else if (result == JOptionPane.NO_OPTION)
			    					decision = DECISION_KEEP_FIRST;
			    				else if (result == JOptionPane.CANCEL_OPTION)
			    					decision = DECISION_KEEP_ALL;
			    				else
			    					return;
		    				}
		    				
		    				switch (decision) {
		    					case DECISION_KEEP_LAST:
		    						// Only the map entry is swapped. The path is already in files,
		    						// so only the later body is written there.
		    						saved.put(current, transaction);
		    						break;
		    						
		    					case DECISION_KEEP_FIRST:
		    						break;
		    						
		    					case DECISION_KEEP_ALL:
		    						String filename = current.getName();

		    						int index = filename.lastIndexOf('.');
		    						
		    						String suffix;
		    						
		    						if (index != -1) {
		    							suffix = filename.substring(index);
		    							filename = filename.substring(0, index);
		    						} else {
		    							suffix = "";
		    						}
		    						
		    						index = 1;
		    						
		    						// Numbers the part of the name before its last dot until the
		    						// map has no such key, so page.html becomes page1.html, then
		    						// page2.html. A name without a dot just gets the number
		    						// appended.
		    						while (saved.containsKey(current)) {
			    						current = new File(current.getParentFile(), filename + index + suffix);
			    						index++;
		    						}

		    						files.add(current);
		    						saved.put(current, transaction);
		    						break;
		    						
		    				}
		    			} else {
		    				files.add(current);
		    				saved.put(current, transaction);
		    			}
			    	}
		    		
		    		int count = 0;
		    		int files_written = 0;
		    		int action = 0;
		    		
		        	final ProgressMonitor progressMonitor = new ProgressMonitor((Component)e.getSource(), 
		        		"保存文件…", "", 0, files.size());
		        	
		        	try {
		    			Iterator<File> iterator = files.iterator();
		    			
		        		while (iterator.hasNext() && !progressMonitor.isCanceled()) {
		        			File file = iterator.next();
		        			
		        			Transaction transaction = saved.get(file);
		        			
		        			count++;
		        			progressMonitor.setProgress(count);
		        			progressMonitor.setNote(transaction.getFileName());
		        			
		        			// Asks only until Replace All is picked; that sets action to 1, so
		        			// later existing files are overwritten without a prompt. Plain Replace
		        			// falls through and writes just this file.
		        			if (action == 0 && file.exists()) {
		        				final int result = ExtendedJOptionPane.showOptionDialog((Component)e.getSource(),
		        						"一个文件名为 "
		        						+ '"' + file.getAbsolutePath() + "\" 已存在.", 
		        						"替换现有文件", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, 
		        						null, new String[] { "全部替换", "替换", "跳过", "取消" }, "全部替换");
		        				// Option indexes: 0 replace all, 1 replace, 2 skip, 3 cancel; closing the dialog cancels too
		        				if (result == 2)
		        					continue;
		        				else if (result == 3 || result == JOptionPane.CLOSED_OPTION)
		        					break;
		        				
		        				if (result == JOptionPane.YES_OPTION)
		        					action = 1;
		        			}
		        			
		        			// The body is fetched from the transaction again at write time, not
		        			// kept from the first pass.
		        			byte[] data = transaction.getDecodedResponseBody();
		        			
		        			// Creates the host and path subdirectories that the relative path
		        			// introduces.
		        			file.getParentFile().mkdirs();
		        			
		        			try (FileOutputStream fos = new FileOutputStream(file)) {
		        				fos.write(data);
		        				fos.flush();
		        			}

		        			files_written++;
		        		}
		        	} finally {
		        		progressMonitor.close();
		        	}
		        	
		        	// Shown when nothing was written: no qualifying transactions, every file
		        	// skipped, or a cancel before the first write.
		        	if (files_written == 0)
            			ExtendedJOptionPane.showMessageDialog((Component)e.getSource(), "未找到响应以保存.", "全部保存", JOptionPane.ERROR_MESSAGE);
	        	}
	        }
			
		} catch (IOException _e) {
			// Any write failure ends the save and shows the exception; files written before it
			// stay on disk.
			ExtendedJOptionPane.showMessageDialog((Component)e.getSource(), _e, "全部保存", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Path nodes recurse into their children, and Transaction nodes are kept only when complete
	 * with a 2xx status. A 204 gives class 2 and is kept; a 304 gives 3 and is dropped. Other node
	 * types add nothing.
	 */
	private static void collectTransactions(List<Transaction> transactions, Map<ModelNode, Boolean> done, ModelNode node) {
		if (!done.containsKey(node)) {
			done.put(node, Boolean.TRUE);
			
			if (node instanceof Path) {
				for (Iterator i = ((Path)node).getChildren().iterator(); i.hasNext();) {
					ModelNode child = (ModelNode)i.next();
					collectTransactions(transactions, done, child);
				}
			} else if (node instanceof Transaction) {
				Transaction t = (Transaction)node;
				
				if (t.getStatus() == ProxyEventStatus.COMPLETE) {
					int statusClass = t.getResponseStatus() / 100;
					
					// Only export 2xx responses
					if (statusClass == 2) 
						transactions.add(t);
				}
			}
		}
	}
	
	/**
	 * Walks from the transaction up to root, prepending one segment per level so the result reads
	 * top-down. A transaction with an empty name becomes index.html, and a name over 200
	 * characters is cut to 200. Host example.com on port 8080 yields a segment built from
	 * example.com_8080/; a port of -1 is left out.
	 */
	private static String buildRelativePath(ModelNode root, ModelNode child) {
		StringBuffer path = new StringBuffer();
		
		while (child != root) {
			if (child instanceof Transaction) {
				String subPath = SaveBodyAction.buildFileName((Transaction)child);
				if (subPath.length() == 0)
					subPath = "index.html";
				if (subPath.length() > 200)
					subPath = subPath.substring(0, 200);
				path.insert(0, subPath);
			} else if (child instanceof Host) {
				Host host = (Host)child;
				path.insert(0, LocalFileServer.escapeFileName(host.getHostName() + ((host.getPort() != -1) ? "_" + host.getPort() : "") + '/', true));
			} else if (child instanceof Path) {
				path.insert(0, LocalFileServer.escapeFileName(((Path)child).getPathName() + '/', true));
			}
			
			child = child.getParent();
		}
		
		return path.toString();
	}
	
	/**
	 * True when node is potentialAncestor itself or one of its ancestors, so isUnder(root, x)
	 * checks that root is x or lies above x.
	 */
	private static boolean isUnder(ModelNode node, ModelNode potentialAncestor) {
		while (potentialAncestor != node && potentialAncestor != null)
			potentialAncestor = potentialAncestor.getParent();
		
		return (potentialAncestor != null);
	}
	
	/**
	 * Appends '?' plus the transaction's query, escaped as a file name, to the given relative
	 * path.
	 */
	private static String appendQuery(String path, Transaction transaction) {
		return path + LocalFileServer.escapeFileName('?' + transaction.getQuery(), false);
	}
	
}
