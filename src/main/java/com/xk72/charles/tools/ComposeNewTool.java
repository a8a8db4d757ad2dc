/*
 * Menu tool that opens a new compose window by delegating to the main frame's shared compose-new
 * action, bound to Shift plus the platform menu key and M.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeNewTool extends ActionOnlyCharlesTool {
    public ComposeNewTool() {
        super("新建撰写…");
    }

    @Override
    public Action getAction() {
        return CharlesFrame.getInstance().getActionSwitchboard().composeNewAction;
    }

    @Override
    public KeyStroke getAccelerator() {
        // Adds Shift to the same M shortcut that ComposeTool uses, so the two tools do not clash.
        return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK);
    }
}
