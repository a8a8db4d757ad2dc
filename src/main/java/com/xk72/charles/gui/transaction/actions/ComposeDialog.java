/*
 * Provides a modeless editor for a composed request and sends it through the local proxy. The
 * constructor fills the fields from the transaction; Execute copies them back with apply, which
 * rejects a bad URL or header line with a message in the status label, then runs send on a
 * background task with the proxy port read beforehand, posting the status line or error back to
 * the label.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.lib.LocalFileServer;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.BackgroundTasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * The editable form of a composed request (method, URL, headers, body). Execute sends it through
 * the proxy, so the proxy records the exchange in the recording session.
 */
public class ComposeDialog extends JDialog {

	private static final String SELECT = "选择";

	private final EditableTransaction transaction;
	/**
	 * Editable, so any method name can be typed; apply trims and upper-cases it, so " post"
	 * becomes "POST".
	 */
	private final JComboBox<String> method = new JComboBox<>(new String[]{"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH"});
	private final JTextField url = new JTextField(50);
	private final JTextArea headers = new JTextArea(10, 60);
	private final JTextArea body = new JTextArea(8, 60);
	private final JLabel status = new JLabel(" ");
	private final JButton execute = new JButton("执行");

	public ComposeDialog(java.awt.Window owner, EditableTransaction transaction) {
		super(owner, "撰写", ModalityType.MODELESS);
		this.transaction = transaction;
		method.setEditable(true);
		method.setSelectedItem(transaction.getMethod());
		url.setText(transaction.toString());
		Fields h = transaction.getRequestHeader();
		headers.setText(h == null ? "" : fieldsText(h));
		String text = transaction.hasRequestBody() ? transaction.getDecodedRequestBodyAsString() : null;
		body.setText(text == null ? "" : text);

		JPanel p = new JPanel(new MigLayout("fill", "[][grow,fill]", "[][][grow,fill][grow,fill][]"));
		p.add(new JLabel("方法:"));
		p.add(method, "growx 0, wrap");
		p.add(new JLabel("URL:"));
		p.add(url, "wrap");
		p.add(new JLabel("请求头:"), "top");
		p.add(new JScrollPane(headers), "wrap");
		p.add(new JLabel("正文:"), "top");
		p.add(new JScrollPane(body), "wrap");
		JButton close = new JButton("关闭");
		p.add(status, "span, split 3, growx");
		p.add(execute);
		p.add(close);
		setContentPane(p);
		execute.addActionListener(e -> execute());
		close.addActionListener(e -> dispose());
		pack();
		setLocationRelativeTo(owner);
	}

	/** Opens the form for a compose copy the session has just gained (it carries the "选择" mark). */
	public static void openIfNew(SessionFrame frame, ModelNode node) {
		if (node instanceof EditableTransaction && Boolean.TRUE.equals(node.getProperty(SELECT))) {
			node.putProperty(SELECT, null);
			frame.switchNavigator(SessionFrame.STRUCTURE, new ModelNode[]{node});
			new ComposeDialog(SwingUtilities.getWindowAncestor(frame), (EditableTransaction) node).setVisible(true);
		}
	}

	private static String fieldsText(Fields h) {
		Fields plain = new Fields();
		// Each name and value pair is copied into a new plain Fields before rendering, and CRLF
		// endings become newlines to match apply, which splits the text on \n.
		for (int i = 0; i < h.getFieldCount(); i++) plain.addField(h.getFieldName(i), h.getFieldValue(i));
		return plain.toString().replace("\r\n", "\n");
	}

	private void execute() {
		try {
			apply();
		} catch (IllegalArgumentException e) {
			status.setText(e.getMessage());
			return;
		}
		// Stays disabled until the background task reports back, so this dialog runs one send at a
		// time.
		execute.setEnabled(false);
		status.setText("正在发送…");
		final int port = CharlesContext.getInstance().getProxyManager().getPort();
		BackgroundTasks.execute(() -> {
			String result;
			try {
				result = "响应: " + send(transaction, port);
			} catch (IOException e) {
				result = "发送失败: " + LocalFileServer.describeException(e);
			}
			final String text = result;
			SwingUtilities.invokeLater(() -> {
				status.setText(text);
				execute.setEnabled(true);
			});
		});
	}

	/** Copies the form into the transaction. */
	private void apply() {
		URI u;
		try {
			u = new URI(url.getText().trim());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("无效的 URL: " + e.getMessage());
		}
		String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
		if (!scheme.equals("http") && !scheme.equals("https") || u.getHost() == null)
			throw new IllegalArgumentException("URL 必须以 http:// 或 https:// 开头并包含主机");
		String m = String.valueOf(method.getSelectedItem()).trim().toUpperCase();
		transaction.setMethod(m);
		transaction.setProtocol(scheme);
		transaction.setHost(u.getHost());
		transaction.setPort(u.getPort());
		transaction.setPath(u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath());
		transaction.setQuery(u.getRawQuery());
		HttpFields h = new HttpFields();
		h.setRequestLine(m, transaction.getFile(), "HTTP/1.1");
		// Blank lines are skipped; other lines split at the first colon, so "X-A: b:c" gives name
		// "X-A" and value "b:c", while ": v" or a line without a colon is rejected.
		for (String line : headers.getText().split("\n")) {
			if (line.trim().isEmpty()) continue;
			int colon = line.indexOf(':');
			if (colon <= 0) throw new IllegalArgumentException("无效的请求头: " + line);
			h.addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		transaction.setRequestHeader(h);
		byte[] data = body.getText().getBytes(StandardCharsets.UTF_8);
		// An empty body is stored as none, so send adds Content-Length only for POST, PUT or
		// PATCH, and then as 0.
		transaction.setRequestBody(data.length == 0 ? null : data);
		transaction.setRequestBodyDecoded(true);
		Session session = transaction.getSession();
		if (session != null) session.transactionChanged(transaction);
	}

	/**
	 * Sends the request through the proxy at the port (https through a CONNECT tunnel) and reads the
	 * whole response; returns its status line.
	 */
	static String send(Transaction t, int proxyPort) throws IOException {
		boolean https = "https".equals(t.getProtocol());
		// Resolved port for the tunnel: the URL's own, else 443 for https or 80; the Host header
		// below names a port only when the URL did.
		int port = t.getPort() != -1 ? t.getPort() : https ? 443 : 80;
		String authority = t.getHost() + (t.getPort() != -1 ? ":" + t.getPort() : "");
		HttpFields h = new HttpFields();
		h.addField("Host", authority);
		Fields given = t.getRequestHeader();
		for (int i = 0; given != null && i < given.getFieldCount(); i++) {
			// Framing headers are dropped whatever their case and rebuilt here: Host above,
			// Content-Length from the real body, and Connection: close so the response ends when
			// the server closes.
			if (!given.getFieldName(i).matches("(?i)Host|Content-Length|Transfer-Encoding|Content-Encoding|Connection|Proxy-Connection"))
				h.addField(given.getFieldName(i), given.getFieldValue(i));
		}
		byte[] data = t.getDecodedRequestBody();
		if (data != null || t.getMethod().matches("POST|PUT|PATCH"))
			h.addField("Content-Length", String.valueOf(data == null ? 0 : data.length));
		h.addField("Connection", "close");
		// Plain http goes to the proxy with the full URL as target; https sends only path and
		// query, as it travels inside the tunnel.
		h.setRequestLine(t.getMethod(), https ? t.getFile() : t.toString(), "HTTP/1.1");

		try (Socket proxy = new Socket("127.0.0.1", proxyPort)) {
			proxy.setSoTimeout(60000);
			Socket io = proxy;
			if (https) {
				proxy.getOutputStream().write(("CONNECT " + t.getHost() + ":" + port + " HTTP/1.1\r\nHost: " + t.getHost() + ":" + port + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				String answer = readHead(proxy.getInputStream());
				// Only a 200 answer opens the tunnel; any other status line, or none, fails the
				// send with the answer quoted.
				if (!answer.matches("HTTP/\\S+ 200.*")) throw new IOException("代理拒绝了 CONNECT: " + answer);
				// TLS is layered on the connected proxy socket with autoClose true, so closing it
				// closes both; the explicit handshake makes TLS failures surface before the
				// request is written.
				io = trustAll().createSocket(proxy, t.getHost(), port, true);
				((SSLSocket) io).startHandshake();
			}
			OutputStream out = io.getOutputStream();
			out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (data != null) out.write(data);
			out.flush();
			InputStream in = io.getInputStream();
			String statusLine = readHead(in);
			if (statusLine.isEmpty()) throw new IOException("代理关闭了连接而未发送响应");
			// The rest is read and discarded; with Connection: close this ends when the peer
			// closes, bounded by the read timeout.
			in.transferTo(OutputStream.nullOutputStream());
			return statusLine;
		}
	}

	/** Reads a header block; returns its first line. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		// One byte per read so nothing past the blank line is consumed; after CONNECT the
		// following bytes belong to the TLS handshake.
		while ((b = in.read()) >= 0) {
			buf.write(b);
			if (buf.size() >= 4 && buf.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
		}
		String head = buf.toString(StandardCharsets.ISO_8859_1);
		int eol = head.indexOf("\r\n");
		// Without any CRLF the whole text is returned, e.g. empty when the stream closed at once.
		return eol < 0 ? head : head.substring(0, eol);
	}

	/** The proxy may present its own certificate for the host: the composed request accepts it. */
	private static javax.net.ssl.SSLSocketFactory trustAll() throws IOException {
		// Both checks return without inspecting the chain, so any server certificate, including
		// one the proxy generates for the host, is accepted.
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[]{tm}, null);
			return ctx.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
