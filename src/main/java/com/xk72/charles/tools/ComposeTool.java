/*
 * Menu tool that delegates to the main frame's shared compose action and binds it to the platform
 * menu key plus M, with Shift left free for ComposeNewTool.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeTool extends ActionOnlyCharlesTool {
    public ComposeTool() {
        super("撰写");
    }

    @Override
    public Action getAction() {
        return CharlesFrame.getInstance().getActionSwitchboard().composeAction;
    }

    @Override
    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    }
}
