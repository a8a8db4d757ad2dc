/*
 * Holds the actions shared by menus and toolbar. Each action reads the current selection from the
 * given CharlesFrame at the moment it fires. The find actions pass the frame to
 * AdvancedFindDialog. Compose works on a single selected transaction, compose-new adds a fresh
 * editable transaction to the session in front, and publish sends the selected nodes to
 * GistPublisher.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.publish.GistPublisher;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The frame's shared actions; each works on the selection of the session frame in front.
 */
public final class ActionSwitchboard {
    private final CharlesFrame frame;

    /**
     * Field initialisers run before the constructor assigns frame, so these lambdas read frame
     * only when they fire, by which time it is set.
     */
    public Action findAction = action("查找…", e -> AdvancedFindDialog.showDialog(ActionSwitchboard.this.frame));
    /**
     * The boolean passed to step sets the direction; the next and previous actions differ only in
     * it.
     */
    public Action findNextAction = action("查找下一个", e -> AdvancedFindDialog.step(ActionSwitchboard.this.frame, true));
    public Action findPreviousAction = action("查找上一个", e -> AdvancedFindDialog.step(ActionSwitchboard.this.frame, false));

    public final Action composeAction = new AbstractAction("撰写") {
        public void actionPerformed(ActionEvent e) {
            // The result is null unless exactly one node is selected and it is a Transaction, so a
            // multiple selection does nothing.
            Transaction t = selectedTransaction();
            if (t != null) {
                new TransactionComposeAction(t).actionPerformed(e);
            }
        }
    };

    public final Action composeNewAction = new AbstractAction("新建撰写…") {
        public void actionPerformed(ActionEvent e) {
            SessionFrame sf = frame.getSelectedSessionFrame();
            if (sf == null) {
                return;
            }
            Transaction t = new Transaction();
            t.setMethod("GET");
            t.setProtocol("http");
            t.setHost("localhost");
            t.setPath("/");
            EditableTransaction et = new EditableTransaction(t);
            // The Boolean.TRUE property is set before the transaction joins the session, so it is
            // already there when the session gets the transaction.
            et.putProperty("选择", Boolean.TRUE);
            sf.getSession().addTransaction(et);
        }
    };

    public final Action publishGistAction = new AbstractAction("发布 Gist") {
        public void actionPerformed(ActionEvent e) {
            ModelNode[] nodes = frame.getSelectedNodes();
            // A null or empty selection publishes nothing.
            if (nodes != null && nodes.length > 0) {
                new GistPublisher(nodes).publish();
            }
        }
    };

    ActionSwitchboard(CharlesFrame frame) {
        this.frame = frame;
    }

    private Transaction selectedTransaction() {
        ModelNode[] nodes = frame.getSelectedNodes();
        return nodes != null && nodes.length == 1 && nodes[0] instanceof Transaction ? (Transaction) nodes[0] : null;
    }

    /**
     * Wraps a plain listener in a named AbstractAction so it can go into menus and buttons.
     */
    private static Action action(String name, java.awt.event.ActionListener l) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                l.actionPerformed(e);
            }
        };
    }
}
