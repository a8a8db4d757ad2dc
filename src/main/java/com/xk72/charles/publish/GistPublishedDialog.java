/*
 * Shows an information dialog with the published gist's URL, parented to whichever window
 * currently has focus. For a non-anonymous publish it passes a PublishedDialogCallback built from
 * this object. For an anonymous publish it passes null.
 */
package com.xk72.charles.publish;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

import org.eclipse.egit.github.core.Gist;

final class GistPublishedDialog implements Runnable {
    final CharlesContext context;
    private Gist gist;
    private GistPublishTask task;

    GistPublishedDialog(GistPublishTask task,
			CharlesContext context,
			Gist gist) {
	this.task = task;
        this.context = context;
        this.gist = gist;
    }

    @Override
    public final void run() {
      // Anonymous gists always show the URL, so no "don't show again" callback is offered
      PublishedDialogCallback callBackFunction = null;
      if (!task.anonymous) {
        callBackFunction = new PublishedDialogCallback(this);
      }
      ExtendedJOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                                            "Gist 发布于" + gist.getHtmlUrl(),
                                            "Gist 发布",
                                            JOptionPane.INFORMATION_MESSAGE,
                                            callBackFunction);  
    }
}
