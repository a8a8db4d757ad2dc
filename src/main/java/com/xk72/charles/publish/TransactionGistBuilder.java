/*
 * Turns a list of transactions into a gist description and an ordered map of named files. The
 * constructor gathers each transaction's protocol, host and port origin into a sorted set.
 * describe() uses that set to name the hosts involved, and buildFiles() uses it to choose short or
 * full file names.
 */
package com.xk72.charles.publish;

import com.xk72.charles.model.Transaction;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.egit.github.core.GistFile;

final class TransactionGistBuilder {

	final List<Transaction> transactions;

	final SortedSet<String> urls = new TreeSet<String>();

	public TransactionGistBuilder(List<Transaction> list) {

		transactions = list;
		for (Transaction t : list)
			urls.add(transactionUrl(t));
	}

	private static String transactionUrl(Transaction t) {
		StringBuffer url = new StringBuffer();
		if (t.getProtocol() != null) {
			url.append(t.getProtocol());
			url.append("://");
		}
		url.append(t.getHost());
		if (t.getPort() != -1) {
			url.append(":");
			url.append(t.getPort());
		}
		return url.toString();
	}

	private boolean isSingleTransactionOrHost() {
		return transactions.size() == 1 || urls.size() == 1;
	}

	public final String describe() {
		StringBuilder descriptionBuilder;
		if (transactions.size() == 1) {
			Transaction transaction = transactions.get(0);
			return "事务到 " + transaction.toString();
		}
		descriptionBuilder = new StringBuilder(
				transactions.size() + " 事务到 ");

		appendUrls(descriptionBuilder, urls);

		return descriptionBuilder.toString();
	}

	@SuppressWarnings("boxing")
	private static void appendUrls(StringBuilder descriptionBuilder, SortedSet<String> urls) {
		// For several URLs each is followed by ", "; at the last one the trailing ", " is cut with
		// setLength and " 和 " joins it, so a, b, c gives "a, b 和 c".
		if (urls.size() == 1) {
			descriptionBuilder.append(urls.first());
		} else {
			for (Iterator<String> iter = urls.iterator(); iter.hasNext();) {
				String url = iter.next();
				if (iter.hasNext())
					descriptionBuilder.append(url).append(',').append(' ');
				else {
					descriptionBuilder.setLength(descriptionBuilder.length() - 2);
					descriptionBuilder.append(" 和 ").append(url);
				}
			}
		}
	}

	Map<String, GistFile> buildFiles() {
		// LinkedHashMap keeps files in transaction order, each request before its response.
		Map<String, GistFile> files = new LinkedHashMap<String, GistFile>();
		int transactionNum = 0;
		for (Transaction t : transactions) {
			// The counter starts at 001 and is zero-padded to three digits.
			String prefix = String.format("%03d", ++transactionNum);
			// With one transaction or one origin, getFile() is enough to tell files apart;
			// otherwise the full toString() keeps the host in the name.
			String suffix = isSingleTransactionOrHost() ? t.getFile() : t.toString();

			// Slashes become backslashes, so a suffix "/api/v1" yields "001 - \api\v1 -
			// request.http".
			suffix = suffix.replace('/', '\\');
			String name = String.format("%s - %s", prefix, suffix);

			GistPublisher.addFileContent(files,
					name + " - request.http",
					GistPublisher.combineHeaderAndBody(t.getRequestHeader(), t.getDecodedRequestBodyAsString()));
			GistPublisher.addFileContent(files,
					name + " - response.http",
					GistPublisher.combineHeaderAndBody(t.getResponseHeader(), t.getDecodedResponseBodyAsString()));
		}
		return files;
	}
}
