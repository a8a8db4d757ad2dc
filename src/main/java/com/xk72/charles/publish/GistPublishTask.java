/*
 * Runs in the background to create the gist through GistService, then either opens the new gist's
 * page or queues a dialog showing its URL on the Swing event thread. The dialog is queued only
 * when the publish was anonymous or the URL notice has not yet been marked as warned. Any failure
 * is logged and reported through the context, and a PublishFinishedTask is queued on the event
 * thread whether the upload succeeded or failed.
 */
package com.xk72.charles.publish;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.util.FileOpener;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.eclipse.egit.github.core.Gist;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.GistService;

final class GistPublishTask implements Runnable {
    private GitHubClient client;
    private Gist gist;
    private GistIntegrationConfiguration configuration;
    /**
     * Read by GistPublishedDialog to decide whether the user is offered a callback for the URL
     * notice.
     */
    final boolean anonymous;

    private GistPublisher publisher;

    GistPublishTask(GistPublisher publisher, GitHubClient client, Gist gist, GistIntegrationConfiguration configuration, boolean anonymous) {
        this.client = client;
        this.gist = gist;
        this.configuration = configuration;
        this.anonymous = anonymous;
    }

    @Override public final void run() {
        CharlesContext context = CharlesContext.getInstance();
        try {
            GistService service = new GistService(client);
            Gist publish = service.createGist(gist);
            // Opening the page takes precedence; when it is configured, no dialog is shown even
            // for an anonymous gist.
            if (configuration.isOpenGist()) {
                FileOpener.openUrl(publish.getHtmlUrl());
            } else if (anonymous || (!context.getConfiguration().getUserInterfaceConfiguration().alreadyWarned(GistPublisher.urlWarningKey))) {
                // run() executes off the event thread, so the Swing dialog must be handed over
                // with invokeLater.
                SwingUtilities.invokeLater(new GistPublishedDialog(this, context, publish));
            }
        } 
        catch (Exception e) {
            GistPublisher.log.log(Level.WARNING, "无法发布 Gist", e);
            context.error("无法发布 Gist\n.\n" + "请检查您已连接到互联网和您的基本集成设置是正确的.");
        }
      finally
      {
        // Being in finally, this is queued after a successful publish and after any caught
        // exception alike.
        SwingUtilities.invokeLater(new PublishFinishedTask(this));
      }
    }
}
