/*
 * Builds an Edit menu whose cut, copy and paste items use TransferHandler actions wrapped in
 * EditMenu$PermanentFocusAction when that class loads, or DefaultEditorKit text actions otherwise.
 * Select-all is looked up by name among DefaultEditorKit's actions, and the find items reuse
 * actions from the frame's action switchboard. Each item gets a mnemonic and an accelerator built
 * on the toolkit's menu shortcut mask. A separator and a preferences item are added only when the
 * platform is not macOS.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.transaction.viewers.lib.PlatformInfo;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.text.DefaultEditorKit;

public class EditMenu extends JMenu {
	// The TransferHandler actions are used when the class can be loaded, otherwise the text editor actions
	private static boolean isTransferHandlerAvailable() {
		try {
			Class.forName("javax.swing.TransferHandler");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public EditMenu(String menuTitle, CharlesFrame frame) {
		super(menuTitle);
		// Checked once, so all three clipboard items come from the same family of actions.
		final boolean transferHandlerSupport = isTransferHandlerAvailable();

		Action cutAction;
		if (transferHandlerSupport) {
			cutAction = new EditMenu$PermanentFocusAction(TransferHandler.getCutAction());
		} else {
			cutAction = new DefaultEditorKit.CutAction();
		}
		// The name is set after creation so both kinds of action show the same label.
		cutAction.putValue(AbstractAction.NAME, "剪切");
		JMenuItem cutMenuItem = add(cutAction);
		cutMenuItem.setMnemonic('u');
		// getMenuShortcutKeyMask gives the platform's usual shortcut modifier, Command on macOS
		// and Control on Windows, so this reads as Command-X or Ctrl-X.
		cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		Action copyAction;
		if (transferHandlerSupport) {
			copyAction = new EditMenu$PermanentFocusAction(TransferHandler.getCopyAction());
		} else {
			copyAction = new DefaultEditorKit.CopyAction();
		}
		
		copyAction.putValue(AbstractAction.NAME, "复制");
		JMenuItem copyMenuItem = add(copyAction);
		copyMenuItem.setMnemonic('c');
		copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		Action pasteAction;
		if (transferHandlerSupport) {
			pasteAction = new EditMenu$PermanentFocusAction(TransferHandler.getPasteAction());
		} else {
			pasteAction = new DefaultEditorKit.PasteAction();
		}
		pasteAction.putValue(AbstractAction.NAME, "粘贴");
		JMenuItem pasteMenuItem = add(pasteAction);
		pasteMenuItem.setMnemonic('p');
		pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// The action comes from a fresh DefaultEditorKit, not from the kit of any focused
		// component.
		JMenuItem selectAllMenuItem = add(findAction(DefaultEditorKit.selectAllAction));
		selectAllMenuItem.setText("全部选择");
		selectAllMenuItem.setMnemonic('s');
		selectAllMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		addSeparator();

		JMenuItem findMenuItem = add(frame.getActionSwitchboard().findAction);
		findMenuItem.setMnemonic('f');
		findMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		JMenuItem findNextMenuItem = add(frame.getActionSwitchboard().findNextAction);
		findNextMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		JMenuItem findPreviousMenuItem = add(frame.getActionSwitchboard().findPreviousAction);
		// Find previous shares the G key with find next and adds Shift to tell them apart.
		findPreviousMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));

		if (!PlatformInfo.isMacOSX()) {
			addSeparator();

			JMenuItem preferencesMenuItem = add(frame.preferencesAction);
			preferencesMenuItem.setMnemonic('p');
			preferencesMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
	}

	/**
	 * Scans the actions of a new DefaultEditorKit for one whose NAME value equals the given
	 * string, returning the first match, or null when none match.
	 */
	private static Action findAction(String name) {
		DefaultEditorKit defaultEditorKit = new DefaultEditorKit();
		Action[] actions = defaultEditorKit.getActions();
		for (Action action : actions) {
			if (action.getValue(Action.NAME).equals(name)) {
				return action;
			}
		}
		return null;
	}
}
