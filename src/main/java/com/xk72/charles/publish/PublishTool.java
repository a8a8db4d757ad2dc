/*
 * Registers an action-only tool, titled for Gist publishing, that reuses the main frame's shared
 * publishGistAction rather than creating its own action.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

public class PublishTool extends ActionOnlyCharlesTool {
    
    public PublishTool() {
        super("发布 Gist");
    }

    @Override
    public Action getAction() {
        return CharlesFrame.getInstance().getActionSwitchboard().publishGistAction;
    }
}
