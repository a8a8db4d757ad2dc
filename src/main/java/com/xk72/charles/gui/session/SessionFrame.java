/*
 * Shows one recording session as either a structure tree or a sequence table, switched through a
 * card layout, beside detail tabs for the first selected transaction. Session property events are
 * replayed on the event thread into the tree model, the table, a change-highlight map and the
 * detail views. Selection in whichever navigator is current drives showSelected, which fills the
 * overview tree table and the request and response views. The tree renderer draws the highlight
 * map, and a one-shot timer empties it, restarting while entries remain.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.ActionSwitchboard;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.CharlesGUIContext;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.lib.actions.CollapsePathAction;
import com.xk72.charles.gui.lib.actions.ExpandPathAction;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.navigator.NavigatorContainer;
import com.xk72.charles.gui.session.tables.SessionSequenceTable;
import com.xk72.charles.gui.session.trees.SessionTreeModel;
import com.xk72.charles.gui.transaction.actions.ComposeDialog;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.SaveWebSocketMessagesAction;
import com.xk72.charles.gui.transaction.actions.SwitchSequenceNavigatorAction;
import com.xk72.charles.gui.transaction.actions.SwitchStructureNavigatorAction;
import com.xk72.charles.gui.transaction.actions.TerminateAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.gui.transaction.general.TransactionDetailModel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * One session in the main window: the structure tree or the sequence table, and the detail tabs
 * (Overview, Request, Response) of the selected transaction.
 */
public class SessionFrame extends ContentFrame implements NavigatorContainer<JComponent>, PropertyChangeListener {
    public static final String STRUCTURE = "Structure";
    public static final String SEQUENCE = "Sequence";
    /**
     * Shared by all frames and incremented only for sessions without a file, giving the names 会话
     * 1, 会话 2 and so on.
     */
    private static int sessionCount;

    private final Session session;
    private File file;
    private boolean recording;
    private final SessionTreeModel treeModel;
    final JTree tree;
    final SessionSequenceTable table;
    /**
     * Cards are keyed by STRUCTURE and SEQUENCE, the same strings switchNavigator shows.
     */
    private final JPanel navigators = new JPanel(new CardLayout());
    private final JSplitPane split = new JSplitPane();
    private final JToggleButton structureButton = new JToggleButton("结构");
    private final JToggleButton sequenceButton = new JToggleButton("序列");
    private final UserInterfaceConfiguration ui;
    private final TransactionDetailModel overview = new TransactionDetailModel();
    private final JTreeTable overviewTable = new JTreeTable(overview.getModel());
    private final TransactionTextView requestView;
    private final TransactionTextView responseView;
    /**
     * Which navigator is showing; getSelectedNodes, getNavigator and the popup all read it.
     */
    private String current = STRUCTURE;
    /**
     * The transaction currently in the detail tabs, kept so that a change event for it refreshes
     * them.
     */
    private Transaction shown;
    /** Transactions added or removed since the last open or save. */
    private boolean modified;
    private static final int HIGHLIGHT_MS = 3000;
    /** Tree nodes changed lately, with the time, for the "highlight changes" preference. */
    private final Map<ModelNode, Long> changed = new IdentityHashMap<>();
    private final JTextField filter = new JTextField();
    /**
     * Runs fadeHighlights once per restart.
     */
    private final Timer highlightTimer = new Timer(HIGHLIGHT_MS, e -> fadeHighlights());

    public SessionFrame(Session session, File file) {
        super(new BorderLayout());
        this.session = session;
        this.file = file;
        setName(file != null ? file.getName() : "会话 " + (++sessionCount));
        ui = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

        treeModel = new SessionTreeModel(session);
        // Host focus is applied only under the GUI context.
        if (CharlesContext.getInstance() instanceof CharlesGUIContext) {
            treeModel.setHostFocusModel(((CharlesGUIContext) CharlesContext.getInstance()).getHostFocusModel());
        }
        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            // Captured once, so a node that is no longer marked gets the plain background back.
            private final Color normal = getBackgroundNonSelectionColor();

            public Component getTreeCellRendererComponent(JTree t, Object v, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
                // The renderer component is reused for every row, so the background must be set on
                // each call rather than left over from the previous row. The tree model's label is
                // displayed in place of the node itself.
                setBackgroundNonSelectionColor(changed.containsKey(v) ? new Color(255, 255, 180) : normal);
                return super.getTreeCellRendererComponent(t, treeModel.getLabel(v, focus, sel, leaf, row, exp), sel, exp, leaf, row, focus);
            }
        });
        tree.addTreeSelectionListener(e -> showSelected());
        tree.addMouseListener(new SessionFrame$PopupListener(this));

        // The table starts from the transactions present now; later ones arrive through
        // propertyChange.
        List<ModelNode> rows = new ArrayList<>();
        for (Object t : session.getTransactions()) {
            rows.add((ModelNode) t);
        }
        table = new SessionSequenceTable(rows);
        table.getSelectionModel().addListSelectionListener(e -> {
            // The selection is shown once a drag settles, not at each intermediate step.
            if (!e.getValueIsAdjusting()) {
                showSelected();
            }
        });
        table.addMouseListener(new SessionFrame$PopupListener(this));
        navigators.add(new JScrollPane(tree), STRUCTURE);
        filter.getDocument().addDocumentListener(new DocumentListener() {
            // Insertions and removals both reapply the whole text as the table filter; attribute
            // changes are ignored.
            public void insertUpdate(DocumentEvent e) {
                table.setFilter(filter.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                insertUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        JPanel filterBar = new JPanel(new BorderLayout(4, 0));
        filterBar.add(new JLabel("过滤:"), BorderLayout.WEST);
        filterBar.add(filter, BorderLayout.CENTER);
        JPanel sequencePanel = new JPanel(new BorderLayout());
        sequencePanel.add(new JScrollPane(table), BorderLayout.CENTER);
        sequencePanel.add(filterBar, BorderLayout.SOUTH);
        navigators.add(sequencePanel, SEQUENCE);
        // One-shot: fadeHighlights restarts the timer itself while highlights remain.
        highlightTimer.setRepeats(false);

        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        ButtonGroup group = new ButtonGroup();
        group.add(structureButton);
        group.add(sequenceButton);
        // Switching passes the current selection along, so the other navigator selects the same
        // nodes.
        structureButton.addActionListener(e -> switchNavigator(STRUCTURE, getSelectedNodes()));
        sequenceButton.addActionListener(e -> switchNavigator(SEQUENCE, getSelectedNodes()));
        bar.add(structureButton);
        bar.add(sequenceButton);
        JPanel left = new JPanel(new BorderLayout());
        left.add(bar, BorderLayout.NORTH);
        left.add(navigators, BorderLayout.CENTER);

        JTabbedPane details = new JTabbedPane();
        details.addTab("概览", new JScrollPane(overviewTable));
        requestView = new TransactionTextView(true, ui);
        responseView = new TransactionTextView(false, ui);
        // Under the combined preference, request and response share one tab, stacked top and
        // bottom with equal resize weight.
        if (ui.isCombineRequestAndResponse()) {
            JSplitPane both = new JSplitPane(JSplitPane.VERTICAL_SPLIT, requestView, responseView);
            both.setResizeWeight(0.5);
            details.addTab("内容", both);
        } else {
            details.addTab("请求", requestView);
            details.addTab("响应", responseView);
        }
        split.setLeftComponent(left);
        split.setRightComponent(details);
        // The navigator side gets 40 percent of any extra space.
        split.setResizeWeight(0.4);
        add(split, BorderLayout.CENTER);
        // Sets the card, the button and the split orientation; with no selection, the detail views
        // are cleared.
        switchNavigator(STRUCTURE, null);

        // Registered last, once every view the handler updates exists.
        session.addPropertyChangeListener(this);
    }

    public Session getSession() {
        return session;
    }

    public File getFile() {
        return file;
    }

    /** After a save the tab takes the file's name. */
    public void setFile(File file) {
        this.file = file;
        // After a save the session counts as unmodified again.
        modified = false;
        setName(file.getName());
    }

    /** Applies changed sequence preferences (max rows, regex filter) to the open table. */
    public void preferencesChanged() {
        // Rows are trimmed first, then the filter is reapplied with the current text.
        table.trimRows();
        table.setFilter(filter.getText());
    }

    public boolean isModified() {
        return modified;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    @Override
    public String getTitle() {
        return getName() + (recording ? " (记录中)" : "");
    }

    /** Session events come on the thread that made the change; the views follow on the event thread. */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // The event is captured and handled later on the event thread, so every handler below
        // touches Swing only from that thread.
        SwingUtilities.invokeLater(() -> {
            ModelNode node = (ModelNode) evt.getNewValue();
            switch (evt.getPropertyName()) {
                case "transactionAdded":
                    // Only additions and removals mark the session modified; changes to an
                    // existing transaction do not.
                    modified = true;
                    treeModel.nodeAdded(node);
                    table.nodeAdded(node);
                    highlight(node);
                    break;
                case "transactionRemoved":
                    modified = true;
                    treeModel.nodeRemoved((ModelNode) evt.getOldValue());
                    table.nodeRemoved(node);
                    changed.remove(node);
                    break;
                case "nodeAdded":
                    treeModel.nodeAdded(node);
                    break;
                case "transactionChanged":
                    // Repaints the node in both views and refreshes the detail tabs when it is the
                    // transaction shown.
                    treeModel.fireNodeChanged(node);
                    table.nodeChanged(node);
                    highlight(node);
                    if (node == shown) {
                        show(shown);
                    }
                    break;
                default:
            }
            // Runs after every event, whether or not its kind was handled above.
            ComposeDialog.openIfNew(this, node);
        });
    }

    /** Marks the node and its ancestors as changed when the preference asks for it. */
    private void highlight(ModelNode node) {
        if (!ui.isHighlightTreeChanges()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Walks up to the session, which is never marked itself; every ancestor on the way gets
        // the same timestamp.
        for (ModelNode n = node; n != null && n != session; n = n.getParent()) {
            changed.put(n, now);
        }
        tree.repaint();
        // Restarting means the timer fires HIGHLIGHT_MS after the most recent change, not the
        // first.
        highlightTimer.restart();
    }

    private void fadeHighlights() {
        // The cutoff sits 100 ms closer to now than a strict 3000 ms age. An entry stamped at
        // 10000 is removed by a firing at 13000 (cutoff 10100), and also by one at 12995 (cutoff
        // 10095); without the slack, that early firing would keep it for another full cycle.
        long old = System.currentTimeMillis() - HIGHLIGHT_MS + 100;
        changed.values().removeIf(t -> t < old);
        tree.repaint();
        // Entries that are still recent survive and get another cycle.
        if (!changed.isEmpty()) {
            highlightTimer.restart();
        }
    }

    public ModelNode[] getSelectedNodes() {
        // Never null: either the table's selection or an empty array when the tree has no
        // selection.
        if (SEQUENCE.equals(current)) {
            return table.getSelectedNodes();
        }
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null) {
            return new ModelNode[0];
        }
        ModelNode[] nodes = new ModelNode[paths.length];
        for (int i = 0; i < paths.length; i++) {
            nodes[i] = (ModelNode) paths[i].getLastPathComponent();
        }
        return nodes;
    }

    @Override
    public JComponent getNavigator() {
        return SEQUENCE.equals(current) ? table : tree;
    }

    @Override
    public void switchNavigator(String name, ModelNode[] select) {
        // Any name other than SEQUENCE falls back to STRUCTURE.
        current = SEQUENCE.equals(name) ? SEQUENCE : STRUCTURE;
        ((CardLayout) navigators.getLayout()).show(navigators, current);
        (SEQUENCE.equals(current) ? sequenceButton : structureButton).setSelected(true);
        int layout = SEQUENCE.equals(current) ? ui.getSessionNavSequenceLayout() : ui.getSessionNavStructureLayout();
        // A layout value of 1 stacks the details below the navigator; any other value puts them
        // side by side.
        split.setOrientation(layout == 1 ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
        if (select != null && select.length > 0) {
            if (SEQUENCE.equals(current)) {
                table.select(select);
            } else {
                TreePath[] paths = new TreePath[select.length];
                for (int i = 0; i < select.length; i++) {
                    // Each node is mapped to its path in the tree model, and the tree scrolls to
                    // the first one.
                    paths[i] = treeModel.getTreePath(select[i]);
                }
                tree.setSelectionPaths(paths);
                tree.scrollPathToVisible(paths[0]);
            }
        }
        // Runs even when nothing is selected, so the detail tabs follow the new navigator's
        // selection.
        showSelected();
    }

    /** The context menu of the selected nodes. */
    JPopupMenu createPopup(ModelNode[] nodes) {
        JPopupMenu menu = new JPopupMenu();
        ActionSwitchboard sb = CharlesFrame.getInstance().getActionSwitchboard();
        // Compose, terminate and WebSocket save apply to a single selected transaction only;
        // terminate also needs an interruptible channel and a status other than COMPLETE.
        if (nodes.length == 1 && nodes[0] instanceof Transaction) {
            Transaction t = (Transaction) nodes[0];
            menu.add(new TransactionComposeAction(t));
            if (t.getInterruptableChannel() != null && t.getStatus() != ProxyEventStatus.COMPLETE) {
                menu.add(new TerminateAction(t));
            }
            if (!t.getWebSocketMessages().isEmpty()) {
                menu.add(new SaveWebSocketMessagesAction(t));
            }
        }
        menu.add(new SaveTransactionsAction(nodes));
        menu.add(new ValidateAction(nodes));
        // Offers a switch to whichever navigator is not current, carrying the selected nodes
        // along.
        menu.add(SEQUENCE.equals(current) ? new SwitchStructureNavigatorAction(nodes, this) : new SwitchSequenceNavigatorAction(nodes, this));
        menu.add(sb.publishGistAction);
        // Expand and collapse appear only in the tree, and only when hasNonLeafPath finds a
        // non-leaf path among the selection.
        if (getNavigator() == tree && ExpandPathAction.hasNonLeafPath(tree, tree.getSelectionPaths())) {
            menu.addSeparator();
            menu.add(new ExpandPathAction(tree));
            menu.add(new CollapsePathAction(tree));
        }
        return menu;
    }

    private void showSelected() {
        ModelNode[] nodes = getSelectedNodes();
        // Only the first selected node counts: if it is not a transaction, the details clear even
        // when later selected nodes are transactions.
        show(nodes.length > 0 && nodes[0] instanceof Transaction ? (Transaction) nodes[0] : null);
    }

    private void show(Transaction t) {
        shown = t;
        if (t != null) {
            overview.update(new ModelNode[]{t});
        } else {
            overview.reset();
        }
        overviewTable.refresh();
        // The overview table is hidden while no transaction is shown.
        overviewTable.setVisible(t != null);
        requestView.show(t);
        responseView.show(t);
    }
}
