/*
 * Runs on a background thread over the prepared list of message and file pairs, writing each
 * message's data as the whole file. After each write the count and current file name go to the
 * monitor through the event queue; an IOException skips the remaining entries and shows an error
 * dialog titled with the action's name. The monitor is closed in every case.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Writes the WebSocket messages to their files off the event thread; stops when the progress
 * monitor is cancelled or a write fails.
 */
final class SaveMessagesWorker implements Runnable {
	private final SaveWebSocketMessagesAction action;
	private final List<MessageFileEntry> entries;
	private final ProgressMonitor progressMonitor;
	private final ActionEvent event;

	SaveMessagesWorker(SaveWebSocketMessagesAction action, List<MessageFileEntry> entries, ProgressMonitor progressMonitor, ActionEvent event) {
		this.action = action;
		this.entries = entries;
		this.progressMonitor = progressMonitor;
		this.event = event;
	}

	public void run() {
		int count = 0;
		try {
			for (MessageFileEntry entry : entries) {
				if (progressMonitor.isCanceled())
					break;
				byte[] data = entry.message.getData();
				// A message with null data gives an empty file; an existing file is overwritten.
				Files.write(entry.file.toPath(), data == null ? new byte[0] : data);
				final int done = ++count;
				final String note = entry.file.getName();
				SwingUtilities.invokeLater(() -> {
					progressMonitor.setProgress(done);
					progressMonitor.setNote(note);
				});
			}
		} catch (final IOException e) {
			SwingUtilities.invokeLater(() -> ExtendedJOptionPane.showMessageDialog((Component)event.getSource(), e.getMessage(),
				(String)action.getValue(SaveWebSocketMessagesAction.NAME), JOptionPane.ERROR_MESSAGE));
		} finally {
			SwingUtilities.invokeLater(progressMonitor::close);
		}
	}
}
