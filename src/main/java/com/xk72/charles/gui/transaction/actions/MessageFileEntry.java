package com.xk72.charles.gui.transaction.actions;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.File;

/** One WebSocket message and the file it is saved to. */
final class MessageFileEntry {
	final File file;
	final WebSocketMessage message;

	MessageFileEntry(File file, WebSocketMessage message) {
		this.file = file;
		this.message = message;
	}
}
