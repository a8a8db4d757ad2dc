/*
 * Writes each non-control WebSocket message of one transaction to its own file in a directory the
 * user picks. actionPerformed names every file up front through fileBaseName and messageFileName.
 * It counts how many of those files already exist and asks once about replacing them. It then
 * hands the file and message entries, with a progress monitor, to a background task. Cancelling
 * the chooser or the replace prompt writes nothing.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.lib.LocalFileServer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.util.BackgroundTasks;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class SaveWebSocketMessagesAction extends AbstractAction {
	
	private final Transaction transaction;

	public SaveWebSocketMessagesAction(Transaction transaction) {
		super("保存 WebSocket 消息…");
		
		this.transaction = transaction;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (transaction == null)
			return;

        final JFileChooser fc = FileChoosers.createFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("选择要保存到的目录");
        fc.setApproveButtonText("选择");

        final int returnVal = fc.showOpenDialog((Component)e.getSource());
        
        if (returnVal == JFileChooser.APPROVE_OPTION) {
        	final File dir = fc.getSelectedFile();
        	
        	if (!dir.isDirectory()) {
				ExtendedJOptionPane.showMessageDialog((Component)e.getSource(), "选择的目录无效. 请选择要保存的目录."
					, "全部保存", JOptionPane.ERROR_MESSAGE);
        	} else {
        		final List<WebSocketMessage> messages = transaction.getWebSocketMessages();
        		
        		final String baseFileName = fileBaseName(transaction); 

        		final List<MessageFileEntry> entries = new ArrayList<MessageFileEntry>(messages.size());
        		
        		int existingFileCount = 0;
        		File existing = null;
        		
        		int count = 0;
        		
        		// Control frames are skipped without using up a number, so the kept messages are
        		// numbered 1, 2, 3 in list order, whichever side sent them.
        		for (WebSocketMessage msg : messages) {
        			if (msg.getType().isControl())
        				continue;

        			String fileName = null;
        			
        			// Client and server messages get names built the same way; the source shows
        			// only in the suffix that messageFileName adds.
        			switch (msg.getSource()) {
	        			case CLIENT:
	        				fileName = messageFileName(baseFileName, ++count, msg);
	        				break;
	        				
	        			case SERVER:
	        				fileName = messageFileName(baseFileName, ++count, msg);
	        				break;
        			}
        			
        			File file = new File(dir, fileName);
        			if (file.exists()) {
        				existing = file;
        				++existingFileCount;
        			}
        			
        			entries.add(new MessageFileEntry(file, msg));
        		}
        		
        		// A single clash is named in the prompt, while several are only counted. Either
        		// way one answer covers every existing file, and any choice but the first button
        		// returns before writing.
        		if (existingFileCount > 0) {
            		if (existingFileCount == 1) {
        				int result = ExtendedJOptionPane.showOptionDialog((Component)e.getSource(),
        						"一个文件名为 " + '"' + existing.getName() + "\" 已存在.", 
        						"替换现有文件", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, 
        						null, new String[] { "替换", "取消" }, "替换");
        				// Anything but the Replace button, option index 0, aborts: Cancel or closing the dialog.
        				if (result != 0)
        					return;
        			} else {
        				int result = ExtendedJOptionPane.showOptionDialog((Component)e.getSource(),
        						existingFileCount + " 文件已经存在并将被替换.", 
        						"替换现有文件", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, 
        						null, new String[] { "全部替换", "取消" }, "全部替换");
        				if (result != 0)
        					return;
        			}
        		}
        		
        		// Checked after the clash prompt, which cannot appear when there are no entries,
        		// because nothing was counted.
        		if (entries.isEmpty()) {
        			ExtendedJOptionPane.showMessageDialog((Component)e.getSource(), "未找到要保存的消息.", "全部保存", JOptionPane.ERROR_MESSAGE);
        			return;
        		}
        		
        		final ProgressMonitor progressMonitor = new ProgressMonitor((Component)e.getSource(), 
        			"保存文件…", "", 0, entries.size());
        		
        		// The progress monitor is created here, and the writing is handed to
        		// BackgroundTasks.
        		BackgroundTasks.execute(new SaveMessagesWorker(this, entries, progressMonitor, e));
        	}
        }
    }
	
	/**
	 * Takes the text after the last '/' of the request path, or the whole path when it has no '/',
	 * cut to MAX_NAME_LENGTH characters and escaped. An empty segment, as for /ws/, falls back to
	 * the escaped host name. For /ws/chat the result is chat.
	 */
	private static String fileBaseName(Transaction transaction) {
		final String path = transaction.getPath();
		
		final String fileName;
		
		final int lastPathIndex = path.lastIndexOf('/');
		
		fileName = path.substring(lastPathIndex + 1);
		
		if (fileName.isEmpty())
			return LocalFileServer.escapeFileName(transaction.getHost(), false);
		else {
			if (fileName.length() > MAX_NAME_LENGTH)
				return LocalFileServer.escapeFileName(fileName.substring(0, MAX_NAME_LENGTH), false);
		    else
		    	return LocalFileServer.escapeFileName(fileName, false);
		}
	}
	
	private static final int MAX_NAME_LENGTH = 32;
	
	/**
	 * Builds base, underscore, six-digit zero-padded count, a _client or _server tag, then .txt
	 * for text or encoded-text messages and .bin for anything else. Base chat, count 3 and a
	 * server text message give chat_000003_server.txt.
	 */
	private static String messageFileName(String baseFileName, int count, WebSocketMessage msg) {
		final StringBuffer buffer = new StringBuffer();
		
		buffer.append(baseFileName);
		buffer.append('_');
		buffer.append(String.format("%06d", count));
		
		switch (msg.getSource()) {
			case CLIENT:
				buffer.append("_client");
				break;
				
			case SERVER:
				buffer.append("_server");
				break;
		}
		
		switch (msg.getType()) {
			case TEXT:
			case ENCODED_TEXT:
				buffer.append(".txt");
				break;
				
			default:
				buffer.append(".bin");
		}
		
		return buffer.toString();
	}
	
}
