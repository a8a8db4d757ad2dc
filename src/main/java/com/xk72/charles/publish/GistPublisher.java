/*
 * Gathers the transactions to publish, checks preconditions, then hands the upload to a background
 * GistPublishTask. publish() stops early for an empty list, a declined anonymous publish, or a
 * total size over the configured limit. Otherwise it builds a GitHubClient from the integration
 * configuration and a Gist whose description and files come from TransactionGistBuilder. The
 * static helpers fill that builder's file map.
 */
package com.xk72.charles.publish;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.proxy.Fields;

import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.eclipse.egit.github.core.Gist;
import org.eclipse.egit.github.core.GistFile;
import org.eclipse.egit.github.core.client.GitHubClient;

public final class GistPublisher {

	/**
	 * 1024 * 1024, used to turn the publish limit, given in megabytes, into bytes.
	 */
	private static final long BYTES_PER_MEGABYTE = 1048576L;
	static final Logger log = Logger.getLogger("com.xk72.charles.publish.Publisher");

	/**
	 * Keys into the user-interface configuration's already-warned record; this one gates the
	 * anonymous warning below, urlWarningKey gates the published dialog in GistPublishTask.
	 */
	static final String anonymousWarningKey = "publish.gist.anonymous";
	static final String urlWarningKey = "publish.gist.url";
	private List<Transaction> transactions;

	private GistPublisher(Transaction transaction) {
		this(Collections.singletonList(transaction));
	}

	private GistPublisher(List<Transaction> list) {
		transactions = list;
	}

	/**
	 * Sorting with TransactionComparator fixes the order, and so the 001, 002... numbering of the
	 * gist's files.
	 */
	public GistPublisher(ModelNode[] nodes) {
		TransactionCollector collector = new TransactionCollector();
		collector.collect(nodes);
		List<Transaction> transactions = collector.getTransactions();
		Collections.sort(transactions, new TransactionComparator());
		this.transactions = transactions;
	}

	/**
	 * Creates the Gist on GitHub.
	 */
	public final void publish() {
		if (transactions.isEmpty())
			return;

		CharlesContext context = CharlesContext.getInstance();

		GistIntegrationConfiguration configuration = context.getConfiguration().getGistIntegrationConfiguration();

		// Without an auth token the gist is published anonymously; warn the user unless already warned
		boolean anonymous = false;
		if ((anonymous = (configuration.getAuthToken() == null))
				&& !context.getConfiguration().getUserInterfaceConfiguration().alreadyWarned(GistPublisher.anonymousWarningKey)) {
			Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			int s = ExtendedJOptionPane.showOptionDialog(window,
					"此 Gist 将匿名发布, 这意味着您将无法删除它. 您可以授权Charles在工具菜单的发布 Gist 设置中使用您的GitHub帐户发布.",
					"发布 Gist",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					new String[] {"匿名发布", "不要发布"},
					"匿名发布",
					new AnonymousWarningCallback(this));
			// Only index 0, the anonymous-publish button, continues; the second button or any
			// other result cancels.
			if (s != 0)
				return;
		}

		// 检查文件大小
		long totalFileSize = 0L;
		// The running total covers requests and responses of all transactions and is checked after
		// each one. Example: a limit of 1 gives 1048576 bytes, so two transactions of 600000 bytes
		// each abort at the second.
		for (Transaction t : transactions) {
			totalFileSize += t.getRequestSize();
			totalFileSize += t.getResponseSize();
			if (totalFileSize > (configuration.getPublishLimit() * BYTES_PER_MEGABYTE)) {
				CharlesContext.getInstance().info("Gist 发布已中止", "所选事务的大小大于配置的最大发布大小");
				return;
			}
		}

		final GitHubClient client;
		// An enterprise client takes the host, port and scheme of the configured URI, with the
		// scheme defaulting to "https" when the URI has none.
		if (configuration.isEnterpriseGitHub()) {
			URI uri = configuration.getEnterpriseURI();
			client = new GitHubClient(uri.getHost(), uri.getPort(), uri.getScheme() == null ? "https" : uri.getScheme());
		} else {
			client = new GitHubClient();
		}
		// Without a token the request carries no credentials, which matches the anonymous flag
		// computed above.
		if (configuration.getAuthToken() != null)
			client.setOAuth2Token(configuration.getAuthToken());
		client.setUserAgent("Charles Proxy");

		Gist gist = new Gist();
		// The secret setting makes the gist non-public.
		gist.setPublic(!configuration.isSecret());
		TransactionGistBuilder builder = new TransactionGistBuilder(transactions);
		gist.setDescription(builder.describe());
		gist.setFiles(builder.buildFiles());

		CharlesFrame.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The upload runs in the background; the wait cursor is set first, and GistPublishTask
		// queues PublishFinishedTask when it ends.
		com.xk72.util.BackgroundTasks.execute(new GistPublishTask(this, client, gist, configuration, anonymous));
	}

	/**
	 * Null or empty content adds no entry; a repeated name replaces the earlier file.
	 */
	static void addFileContent(Map<String, GistFile> files, String name, String content) {
		if (content != null && content.length() > 0) {
			GistFile file = new GistFile();
			file.setContent(content);
			files.put(name, file);
		}
	}

	/**
	 * The header text comes before the body; either may be null and is then left out, so two nulls
	 * give "".
	 */
	static String combineHeaderAndBody(Fields headerFields, String body) {
		StringBuilder str = new StringBuilder();
		if (headerFields != null)
			str.append(headerFields.toString());
		if (body != null)
			str.append(body);
		return str.toString();
	}
}
