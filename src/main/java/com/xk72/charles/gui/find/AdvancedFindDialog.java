/*
 * Searches transactions for a literal, case-insensitive text and lists the hits in a tree. find
 * checks the form and builds FindOptions. search then picks the transactions on the calling thread
 * and queues produce on a single worker thread. produce scans each chosen part and hands hits in
 * batches to the SearchSession. searchCompleted puts the finished search at the top of the
 * history. step walks the hits in tree order, and selecting a tree node selects it in its session
 * window. showDialog creates one shared instance and reuses it.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.net.Location;

import java.awt.Cursor;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * The Find dialog: searches the transactions of a session (or the selection, or a URL prefix) for
 * a text and lists the hits under their hosts and paths; choosing a hit selects its transaction.
 */
public final class AdvancedFindDialog extends JDialog
{
  /**
   * The parts in search order. Each is a bit combined into the FindOptions where-mask, and
   * partBoxes and the constructor's names array follow the same index order.
   */
  private static final int[] PARTS = {FindOptions.URL, FindOptions.REQUEST_HEADER, FindOptions.REQUEST_BODY,
          FindOptions.RESPONSE_HEADER, FindOptions.RESPONSE_BODY};
  /**
   * Created by the first showDialog and kept afterwards, so later opens show the same dialog with
   * its last results and history.
   */
  private static AdvancedFindDialog instance;

  final JLabel statusLabel = new JLabel(" ");
  final JButton findButton = new JButton("查找");
  final JButton nextButton = new JButton("下一个");
  final JButton previousButton = new JButton("上一个");
  private final JTextField textField = new JTextField(30);
  private final JRadioButton sessionScope = new JRadioButton("整个会话", true);
  private final JRadioButton selectionScope = new JRadioButton("当前选择");
  private final JRadioButton pathScope = new JRadioButton("路径:");
  private final JTextField pathField = new JTextField(30);
  private final JCheckBox[] partBoxes = new JCheckBox[PARTS.length];
  private final JComboBox<FindSummary> history = new JComboBox<>();
  private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
  /**
   * Tracks the running search: produce polls isFinished to stop early, and dispose cancels an
   * unfinished search.
   */
  private final SearchSession search = new SearchSession(this);
  /**
   * A single worker thread, so queued searches run one after another, never in parallel.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(new SearchThreadFactory());
  /**
   * The current search's tree model. It is null until the first search and replaced by each new
   * one.
   */
  SearchResultTreeModel results;
  private Session session;
  /**
   * Set while searchCompleted inserts into the history, so the combo's action listener does not
   * refill the form from the entry just added.
   */
  private boolean updatingHistory;

  public AdvancedFindDialog(Frame owner)
  {
    super(owner, "查找", false);
    // Two columns, labels and growing fields. The sixth row, which holds the tree, takes the spare
    // height.
    JPanel p = new JPanel(new MigLayout("fill", "[][grow,fill]", "[][][][][][grow,fill][]"));
    p.add(new JLabel("查找:"));
    p.add(textField, "wrap");
    p.add(new JLabel("历史:"));
    p.add(history, "wrap");
    ButtonGroup group = new ButtonGroup();
    JPanel scope = new JPanel(new MigLayout("insets 0", "[][][][grow,fill]"));
    for (JRadioButton b : new JRadioButton[]{sessionScope, selectionScope, pathScope}) {
      group.add(b);
      scope.add(b);
    }
    scope.add(pathField);
    p.add(new JLabel("范围:"));
    p.add(scope, "wrap");
    // Labels follow PARTS by index.
    String[] names = {"URL", "请求头", "请求正文", "响应头", "响应正文"};
    JPanel where = new JPanel(new MigLayout("insets 0"));
    for (int i = 0; i < PARTS.length; i++) {
      partBoxes[i] = new JCheckBox(names[i], true);
      where.add(partBoxes[i]);
    }
    p.add(new JLabel("搜索:"));
    p.add(where, "wrap");
    JPanel buttons = new JPanel(new MigLayout("insets 0"));
    buttons.add(findButton);
    buttons.add(previousButton);
    buttons.add(nextButton);
    // skip leaves the label column empty, so the buttons line up under the fields.
    p.add(buttons, "skip, wrap");
    p.add(new JScrollPane(tree), "span, grow, w 500:650, h 300:400, wrap");
    p.add(statusLabel, "span");
    setContentPane(p);

    nextButton.setEnabled(false);
    previousButton.setEnabled(false);
    findButton.addActionListener(e -> find());
    textField.addActionListener(e -> find());
    nextButton.addActionListener(e -> step(true));
    previousButton.addActionListener(e -> step(false));
    getRootPane().setDefaultButton(findButton);
    // Picking a history entry only refills the form with its options; it does not run the search.
    history.addActionListener(e -> {
      FindSummary s = (FindSummary) history.getSelectedItem();
      if (!updatingHistory && s != null) setOptions(s.getOptions());
    });
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.setCellRenderer(new DefaultTreeCellRenderer() {
      public java.awt.Component getTreeCellRendererComponent(JTree t, Object v, boolean sel, boolean exp, boolean leaf, int row, boolean focus)
      {
        // The result model supplies the display label only while the tree shows that model.
        // Otherwise the node is rendered as it is.
        Object label = results != null && t.getModel() == results ? results.getLabel(v, focus, sel, leaf, row, exp) : v;
        return super.getTreeCellRendererComponent(t, label, sel, exp, leaf, row, focus);
      }
    });
    tree.addTreeSelectionListener(e -> showSelected());
    pack();
    setLocationRelativeTo(owner);
  }

  /** Opens the frame's Find dialog, with the path of the selection as the path scope. */
  public static void showDialog(CharlesFrame frame)
  {
    if (instance == null) instance = new AdvancedFindDialog(frame);
    SessionFrame sf = frame.getSelectedSessionFrame();
    ModelNode[] selection = sf != null ? sf.getSelectedNodes() : null;
    if (selection != null && selection.length > 0 && selection[0] != null) {
      Location location = selection[0].toLocation();
      String url = selection[0] instanceof Transaction ? selection[0].toString() : location != null ? location.toString() : "";
      instance.pathField.setText(url.replaceAll("[?*].*$", ""));
    }
    instance.setVisible(true);
    instance.toFront();
    instance.textField.requestFocusInWindow();
    instance.textField.selectAll();
  }

  /** Find Next / Previous: steps through the hits, or opens the dialog when there are none. */
  public static void step(CharlesFrame frame, boolean forward)
  {
    // With no results model or no hits, Find Next/Previous opens the dialog instead of stepping.
    if (instance == null || instance.results == null || instance.results.getHitTotal() == 0)
      showDialog(frame);
    else
      instance.step(forward);
  }

  private void setOptions(FindOptions o)
  {
    textField.setText(o.getText());
    (o.getScope() == FindOptions.Scope.SELECTION ? selectionScope : o.getScope() == FindOptions.Scope.PATH ? pathScope : sessionScope).setSelected(true);
    // A null scope path leaves the path field's current text in place.
    if (o.getScopePath() != null) pathField.setText(o.getScopePath());
    for (int i = 0; i < PARTS.length; i++) partBoxes[i].setSelected((o.getWhere() & PARTS[i]) != 0);
  }

  private void find()
  {
    // search disables the Find button, so pressing Enter in the text field is ignored while it
    // stays disabled.
    if (!findButton.isEnabled()) return;
    String text = textField.getText();
    int where = 0;
    for (int i = 0; i < PARTS.length; i++) if (partBoxes[i].isSelected()) where |= PARTS[i];
    // The checks run in order: empty text, no part chosen, empty path for the path scope, then no
    // session window. Only the first problem found is shown.
    String problem = text.isEmpty() ? "请输入要查找的文本." : where == 0 ? "请至少选择一个要搜索的部分."
            : pathScope.isSelected() && pathField.getText().isEmpty() ? "请输入要搜索的路径." : null;
    SessionFrame sf = CharlesFrame.getInstance().getSelectedSessionFrame();
    if (problem == null && sf == null) problem = "没有打开的会话.";
    if (problem != null) {
      ExtendedJOptionPane.showMessageDialog(this, problem, "查找", JOptionPane.WARNING_MESSAGE);
      return;
    }
    FindOptions.Scope scope = selectionScope.isSelected() ? FindOptions.Scope.SELECTION : pathScope.isSelected() ? FindOptions.Scope.PATH : FindOptions.Scope.SESSION;
    // Only the path scope keeps the path; other scopes store null.
    search(sf.getSession(), sf.getSelectedNodes(), new FindOptions(text, scope, scope == FindOptions.Scope.PATH ? pathField.getText() : null, where));
  }

  /** Starts a search; the hits arrive on the event thread and StatusUpdater reports the end. */
  void search(Session session, ModelNode[] selection, FindOptions options)
  {
    this.session = session;
    // A fresh model replaces the old one before any hit arrives, so the previous results are
    // dropped from the tree.
    results = new SearchResultTreeModel(session);
    tree.setModel(results);
    // All three buttons are disabled here, and nothing in this method re-enables them.
    findButton.setEnabled(false);
    nextButton.setEnabled(false);
    previousButton.setEnabled(false);
    statusLabel.setText("正在搜索…");
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    List<Transaction> transactions;
    // The transaction list is fixed on the calling thread before the worker starts, so produce
    // only reads it.
    if (options.getScope() == FindOptions.Scope.SELECTION) {
      TransactionCollector c = new TransactionCollector();
      // A null selection is treated as empty and yields no transactions.
      c.collect(selection == null ? new ModelNode[0] : selection);
      transactions = c.getTransactions();
    } else {
      transactions = new ArrayList<>();
      for (Object t : session.getTransactions()) {
        if (options.getScope() != FindOptions.Scope.PATH || t.toString().startsWith(options.getScopePath())) transactions.add((Transaction) t);
      }
    }
    // start runs before the task is queued, so the session holds these options before produce can
    // call it.
    search.start(options);
    executor.execute(() -> produce(transactions, options));
  }

  private void produce(List<Transaction> transactions, FindOptions options)
  {
    // The quoted text matches literally, so . or * match only themselves. Case is ignored,
    // including for non-ASCII letters.
    Pattern pattern = Pattern.compile(Pattern.quote(options.getText()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    List<ModelNodeHit> batch = new ArrayList<>();
    try {
      for (Transaction t : transactions) {
        // Checked once per transaction, so a cancelled search stops before the next transaction.
        if (search.isFinished()) return;
        for (int part : PARTS) {
          // Unchosen parts, and parts the transaction lacks, give null and are skipped.
          String text = (options.getWhere() & part) != 0 ? partText(t, part) : null;
          if (text == null) continue;
          // Each occurrence becomes its own hit, so a word that appears three times in one body
          // adds three hits.
          Matcher m = pattern.matcher(text);
          while (m.find()) batch.add(new ModelNodeHit(t, part, m.start(), excerpt(text, m.start(), m.end())));
        }
        // Batches are flushed only between transactions, so a batch can exceed 200. For example,
        // 190 pending hits plus 50 from the next transaction send 240.
        if (batch.size() >= 200) {
          search.expectBatch();
          search.addHits(batch);
          // The sent list now belongs to the session, so a new list replaces it rather than being
          // cleared.
          batch = new ArrayList<>();
        }
      }
      // The remainder below 200 is sent at the end; an empty remainder sends nothing.
      if (!batch.isEmpty()) {
        search.expectBatch();
        search.addHits(batch);
      }
      // Reached only when the loop runs to the end. The early return on isFinished skips it, as
      // does the cancellation exception.
      search.finishProducing();
    } catch (IllegalStateException cancelled) {
      // the search was cancelled
    }
  }

  /**
   * Returns the searchable text of one part, or null when the transaction has no such part. Bodies
   * are searched in decoded form.
   */
  private static String partText(Transaction t, int part)
  {
    switch (part) {
      case FindOptions.URL:
        return t.toString();
      case FindOptions.REQUEST_HEADER:
        return t.getRequestHeader() == null ? null : t.getRequestHeader().toString();
      case FindOptions.REQUEST_BODY:
        return t.hasRequestBody() ? t.getDecodedRequestBodyAsString() : null;
      case FindOptions.RESPONSE_HEADER:
        return t.getResponseHeader() == null ? null : t.getResponseHeader().toString();
      // RESPONSE_BODY takes this branch, as does any other value.
      default:
        return t.hasResponseBody() ? t.getDecodedResponseBodyAsString() : null;
    }
  }

  /**
   * Builds the hit's context: up to 30 characters either side of the match, with … where text was
   * cut and whitespace runs collapsed to one space. For example, a match at 100–105 in 500
   * characters keeps characters 70 to 135, with … at both ends.
   */
  private static String excerpt(String text, int start, int end)
  {
    int from = Math.max(0, start - 30), to = Math.min(text.length(), end + 30);
    return ((from > 0 ? "…" : "") + text.substring(from, to) + (to < text.length() ? "…" : "")).replaceAll("\\s+", " ");
  }

  void appendHits(List<ModelNodeHit> hits)
  {
    // Adds one batch of hits to the current tree model.
    results.addHits(hits);
  }

  /**
   * Static and given the dialog. It records the finished search at the top of the history and
   * expands the tree when it is small.
   */
  static void searchCompleted(AdvancedFindDialog dialog, FindOptions options, int count)
  {
    // Null options record nothing and leave the tree as it is.
    if (options == null) return;
    dialog.updatingHistory = true;
    dialog.history.insertItemAt(new FindSummary(options, count), 0);
    dialog.history.setSelectedIndex(0);
    dialog.updatingHistory = false;
    // With more than 1000 hits the tree stays collapsed.
    if (count <= 1000) {
      // getRowCount grows as rows expand, so the loop also reaches the children revealed by
      // earlier expansions and opens the whole tree.
      for (int row = 0; row < dialog.tree.getRowCount(); row++) dialog.tree.expandRow(row);
    }
  }

  /**
   * Rebuilds the hit list in tree order on each call, locates the selected hit and moves one
   * place, wrapping at both ends.
   */
  private void step(boolean forward)
  {
    List<ModelNodeHit> hits = new ArrayList<>();
    collectHits(results.getRoot(), hits);
    if (hits.isEmpty()) return;
    // indexOf gives -1 when no hit is selected, for example when a host or path node is selected.
    // Forward then goes to the first hit and backward to the last.
    int i = hits.indexOf(tree.getLastSelectedPathComponent());
    // With 5 hits, forward from index 4 gives 0, and backward from index 0 gives 4.
    i = forward ? (i + 1) % hits.size() : (i <= 0 ? hits.size() - 1 : i - 1);
    TreePath path = results.getTreePath(hits.get(i));
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  private void collectHits(Object node, List<ModelNodeHit> hits)
  {
    if (node instanceof ModelNodeHit) hits.add((ModelNodeHit) node);
    // Depth-first in child order, so the list matches the order the tree shows.
    for (int i = 0; i < results.getChildCount(node); i++) collectHits(results.getChild(node, i), hits);
  }

  /** Selects the chosen hit's transaction (or the chosen host or path) in its session window. */
  private void showSelected()
  {
    Object value = tree.getLastSelectedPathComponent();
    if (!(value instanceof ModelNode) || session == null) return;
    // For a hit, the node's parent is selected instead of the hit itself.
    ModelNode node = value instanceof ModelNodeHit ? ((ModelNode) value).getParent() : (ModelNode) value;
    SessionFrame sf = CharlesFrame.getInstance().findSessionFrame(session);
    // Keeps the navigator kind: a table navigator switches to the sequence view, any other to the
    // structure view, each with the node selected. Nothing happens if the session has no open
    // window.
    if (sf != null) sf.switchNavigator(sf.getNavigator() instanceof JTable ? SessionFrame.SEQUENCE : SessionFrame.STRUCTURE, new ModelNode[]{node});
  }

  @Override
  public void dispose()
  {
    // Cancels an unfinished search, so the worker stops at its next isFinished check.
    if (!search.isFinished()) search.cancel();
    super.dispose();
  }
}
