/*
 * A non-modal help window: a read-only editor pane in a scroll pane, with a Close button below.
 * Both constructors build the layout through init. setBody fills the text and then re-packs and
 * re-centres the window each time it is called.
 */
package com.xk72.charles.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/** A non-modal window showing a help text; text starting with "<html" is shown as HTML. */
public class HelpJDialog extends JDialog {

    private final JEditorPane body = new JEditorPane();

    public HelpJDialog(Frame owner, String title) {
        super(owner, title, false);
        init();
    }

    public HelpJDialog(Dialog owner, String title) {
        super(owner, title, false);
        init();
    }

    private void init() {
        body.setEditable(false);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setPreferredSize(new Dimension(500, 350));
        JPanel p = new JPanel(new MigLayout("wrap, fill, ins dialog", "[fill,grow]", "[fill,grow][]"));
        p.add(scroll);
        JButton close = new JButton("关闭");
        close.addActionListener(e -> dispose());
        p.add(close, "tag ok");
        setContentPane(p);
        // Enter activates Close, and closing the window disposes it, just as the button does.
        getRootPane().setDefaultButton(close);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public void setBody(String text) {
        String t = text == null ? "" : text;
        // The test ignores case and looks only at the first five characters. So "<HTML>" and
        // "<html lang=...>" render as HTML, while text with leading whitespace shows as plain
        // text.
        body.setContentType(t.regionMatches(true, 0, "<html", 0, 5) ? "text/html" : "text/plain");
        body.setText(t);
        // The caret goes to the start, so the scroll pane shows the top of the new text.
        body.setCaretPosition(0);
        pack();
        setLocationRelativeTo(getOwner());
    }
}
