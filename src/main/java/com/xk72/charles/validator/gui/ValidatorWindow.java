/*
 * Sends the decoded response bodies of the chosen transactions to an HTML checker and shows its
 * messages in a read-only table. The transaction list is fixed when the window is built. Each run
 * saves the checker address if it changed, clears the table and checks every body on a background
 * task. Rows and the final status are added on the Swing event thread.
 */
package com.xk72.charles.validator.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.LocalFileServer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.util.BackgroundTasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Validates the response bodies of the chosen transactions with an HTML checker (the Nu checker's
 * JSON interface at the address set in the user interface configuration) and lists its messages.
 */
public class ValidatorWindow extends JFrame {

	private final List<Transaction> transactions;
	private final JTextField address = new JTextField(30);
	private final JButton validate = new JButton("验证");
	final JLabel status = new JLabel(" ");
	/**
	 * Rows are added only on the event thread, and cells cannot be edited.
	 */
	final DefaultTableModel messages = new DefaultTableModel(new Object[]{"URL", "类型", "行", "消息"}, 0) {
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public ValidatorWindow(ModelNode[] nodes) {
		super("验证");
		TransactionCollector collector = new TransactionCollector();
		collector.collect(nodes);
		transactions = new ArrayList<>();
		// Transactions without a response body are dropped here, so an empty list means there is
		// nothing to validate.
		for (Transaction t : collector.getTransactions()) {
			if (t.hasResponseBody()) transactions.add(t);
		}
		address.setText(config().getValidatorURL());
		JPanel p = new JPanel(new MigLayout("fill", "[][grow,fill][]", "[][grow,fill][]"));
		p.add(new JLabel("检查器地址:"));
		p.add(address);
		p.add(validate, "wrap");
		JTable table = new JTable(messages);
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		table.getColumnModel().getColumn(1).setPreferredWidth(50);
		table.getColumnModel().getColumn(2).setPreferredWidth(40);
		table.getColumnModel().getColumn(3).setPreferredWidth(400);
		p.add(new JScrollPane(table), "span, w 700, h 300, wrap");
		p.add(status, "span");
		setContentPane(p);
		validate.addActionListener(e -> run());
		pack();
	}

	private static UserInterfaceConfiguration config() {
		return CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
	}

	public void open() {
		setLocationRelativeTo(null);
		setVisible(true);
		// Opening the window starts a validation at once with the stored address.
		run();
	}

	/** Validates every body again at the address in the field, which becomes the setting. */
	private void run() {
		String url = address.getText().trim();
		// A changed address is stored and the configuration saved before checking, so it is the
		// default next time.
		if (!url.equals(config().getValidatorURL())) {
			config().setValidatorURL(url);
			CharlesContext.getInstance().saveConfig();
		}
		messages.setRowCount(0);
		if (transactions.isEmpty()) {
			status.setText("所选内容中没有响应正文可验证.");
			return;
		}
		// The button stays disabled until the background task turns it back on, so runs cannot
		// overlap.
		validate.setEnabled(false);
		status.setText("正在验证…");
		BackgroundTasks.execute(() -> {
			int count = 0;
			String failure = null;
			for (Transaction t : transactions) {
				try {
					List<Object[]> rows = check(url, t);
					count += rows.size();
					// Rows are handed to the event thread, which owns the table model; count is
					// the total number of messages over all transactions.
					SwingUtilities.invokeLater(() -> rows.forEach(messages::addRow));
				} catch (IOException | RuntimeException e) {
					// A failure on one transaction does not stop the others. Only the last failure
					// is shown, and it replaces the summary.
					failure = "无法验证 " + t + ": " + LocalFileServer.describeException(e);
				}
			}
			String text = failure != null ? failure : transactions.size() + " 个文档已验证, " + count + " 条消息";
			SwingUtilities.invokeLater(() -> {
				status.setText(text);
				validate.setEnabled(true);
			});
		});
	}

	/** Posts one response body to the checker; one row (URL, type, line, message) per message. */
	static List<Object[]> check(String checker, Transaction t) throws IOException {
		// out=json is joined with & when the address already has a query: an address without ?
		// gets ?out=json, and one ending ?x=1 gets ?x=1&out=json.
		HttpURLConnection c = (HttpURLConnection) new URL(checker + (checker.contains("?") ? "&" : "?") + "out=json").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setConnectTimeout(10000);
		c.setReadTimeout(60000);
		// The response's content type is sent as the request's, defaulting to text/html; when it
		// has no charset, one for UTF-8 is added, so text/html becomes text/html; charset=utf-8.
		String type = ContentTypeUtils.getContentType(t.getResponseHeader(), "text/html");
		byte[] body = t.getDecodedResponseBody();
		c.setRequestProperty("Content-Type", type.contains("charset") ? type : type + "; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body == null ? new byte[0] : body);
		}
		// Any status other than 200 becomes an IOException, which run reports as the failure for
		// this transaction.
		if (c.getResponseCode() != 200) throw new IOException("检查器回答 " + c.getResponseCode() + " " + c.getResponseMessage());
		JsonObject result;
		try (InputStream in = c.getInputStream()) {
			result = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		List<Object[]> rows = new ArrayList<>();
		JsonArray list = result.has("messages") ? result.getAsJsonArray("messages") : new JsonArray();
		for (JsonElement e : list) {
			JsonObject m = e.getAsJsonObject();
			// subType is preferred over type. error, warning and info are shown as localized
			// labels and other kinds as given, and a missing lastLine leaves the line cell empty.
			String kind = m.has("subType") ? m.get("subType").getAsString() : m.has("type") ? m.get("type").getAsString() : "";
			kind = kind.equals("error") ? "错误" : kind.equals("warning") ? "警告" : kind.equals("info") ? "信息" : kind;
			rows.add(new Object[]{t.toString(), kind, m.has("lastLine") ? m.get("lastLine").getAsInt() : null,
					m.has("message") ? m.get("message").getAsString() : ""});
		}
		return rows;
	}
}
