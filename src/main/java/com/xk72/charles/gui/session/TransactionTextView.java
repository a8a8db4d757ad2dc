/*
 * Shows one side of a transaction, request or response, as read-only monospaced text. The
 * constructor reads the wrap, line-number and combine settings once: combined mode puts headers
 * and body in a single area, and split mode puts headers above body in a vertical split. show
 * fills the areas from a transaction, or clears them for null. With line numbers on, a document
 * listener on each area rebuilds a separate number gutter whenever its text changes.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * The request or the response of a transaction as text: headers and body, together or split,
 * following the viewer settings (line wrap, line numbers).
 */
public class TransactionTextView extends JPanel {
    /**
     * Chooses which side show reads: the request when true, the response when false.
     */
    private final boolean request;
    /**
     * Read once here, so later settings changes do not affect an existing view; the same holds for
     * wrap and combine.
     */
    private final boolean lineNumbers;
    private final JTextArea header;
    /**
     * Null means combined mode; show tests this to decide whether the body goes into the header
     * area.
     */
    private final JTextArea body;

    public TransactionTextView(boolean request, UserInterfaceConfiguration ui) {
        super(new BorderLayout());
        this.request = request;
        this.lineNumbers = ui.isShowLineNumbers();
        header = area(ui.isLineWrap());
        if (ui.isCombineHeadersAndBody()) {
            body = null;
            add(scroll(header), BorderLayout.CENTER);
        } else {
            body = area(ui.isLineWrap());
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroll(header), scroll(body));
            // A resize weight of 0.4 gives the header pane 40% of any extra height and the body
            // pane the rest.
            split.setResizeWeight(0.4);
            add(split, BorderLayout.CENTER);
        }
    }

    private static JTextArea area(boolean wrap) {
        JTextArea a = new JTextArea();
        a.setEditable(false);
        a.setLineWrap(wrap);
        a.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        return a;
    }

    /**
     * With line numbers on, the gutter is a separate non-wrapping area set as the row header, so
     * it scrolls vertically together with the text.
     */
    private JScrollPane scroll(final JTextArea a) {
        JScrollPane pane = new JScrollPane(a);
        if (lineNumbers) {
            final JTextArea numbers = area(false);
            numbers.setBackground(new Color(0xeeeeee));
            numbers.setForeground(Color.GRAY);
            a.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                // Rebuilds the whole gutter with one number per line reported by getLineCount;
                // three lines give "1\n2\n3\n".
                void update() {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= a.getLineCount(); i++) {
                        sb.append(i).append('\n');
                    }
                    numbers.setText(sb.toString());
                }

                // All three kinds of document change run the same full rebuild.
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    update();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    update();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                    update();
                }
            });
            pane.setRowHeaderView(numbers);
        }
        return pane;
    }

    public void show(Transaction t) {
        // A null transaction leaves both h and b null, so both areas are cleared to empty text.
        Fields h = t == null ? null : request ? t.getRequestHeader() : t.getResponseHeader();
        String b = t == null ? null : request ? t.getDecodedRequestBodyAsString() : t.getDecodedResponseBodyAsString();
        // Applies only on the response side when there is no decoded body; Boolean.TRUE.equals
        // also treats a null WebSocket flag as false.
        if (!request && b == null && t != null && Boolean.TRUE.equals(t.getWebSocket())) {
            // an upgraded connection has no body: show its WebSocket messages, "→" from the client
            StringBuilder sb = new StringBuilder();
            for (com.xk72.proxy.websocket.WebSocketMessage m : t.getWebSocketMessages()) {
                // Each message is one line: a direction arrow, its type, then either the byte
                // count for binary data or the data decoded as UTF-8.
                sb.append(m.getSource() == com.xk72.proxy.websocket.WebSocketMessage$Source.CLIENT ? "→ " : "← ").append(m.getType()).append(": ")
                        .append(m.getType() == com.xk72.proxy.websocket.WebSocketMessage$Type.BINARY ? m.getData().length + " 字节"
                                : new String(m.getData(), java.nio.charset.StandardCharsets.UTF_8)).append('\n');
            }
            b = sb.toString();
        }
        String headerText = h != null ? h.toString() : "";
        if (body == null) {
            // A newline is added only when the headers do not already end with one, followed by
            // one blank line. So "A: 1\n" plus body "x" gives "A: 1\n\nx"; with no body, only the
            // headers are shown.
            header.setText(headerText + (b != null ? (headerText.endsWith("\n") ? "" : "\n") + "\n" + b : ""));
        } else {
            header.setText(headerText);
            body.setText(b != null ? b : "");
            body.setCaretPosition(0);
        }
        // Resetting the caret to 0 scrolls the new text back to its top.
        header.setCaretPosition(0);
    }
}
