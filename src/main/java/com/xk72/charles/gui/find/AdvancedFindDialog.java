/*
 * A find window for one session frame. The form's text, match options, scope and where-to-search
 * boxes become a FindOptions. search picks a root node and starts a SearchTask with that root and
 * the shared callback. Hits are held in a HitsTreeModel and shown in the results tree. Next and
 * previous walk that tree depth-first from the current selection, wrapping through the root at
 * most once, and each leaf they reach is selected in the session frame. Session removal events are
 * handed to the Swing event thread, and past searches are kept newest first in the editable
 * history combo.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogPlacer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TreeExpandListener;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.trees.SessionTreeCellRenderer;
import com.xk72.charles.lib.EncodingFactory;
import com.xk72.charles.macos.MacOSProvider;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Listens to the session both for its own changes and for descendant changes, but only removals
 * lead to any work; added and changed events are ignored.
 */
public class AdvancedFindDialog extends JDialog implements ModelListener, ModelDescendantListener {
  /**
   * Most entries the history combo keeps; saveResultsToHistory drops the last entry once an insert
   * pushes the count past this.
   */
  private final static int HISTORY_LIMIT = 50;

  /**
   * Main frame the dialog is positioned against and brought forward through when a hit is
   * revealed.
   */
  private final CharlesFrame owner;
  final AbstractSessionFrame sessionFrame;

  final JButton findButton;
  final JButton nextButton;
  final JButton previousButton;

  /**
   * Items in the list are HistoryItem objects, but the selected item can also be the plain String
   * typed in the editor, so readOptions accepts both.
   */
  final JComboBox<HistoryItem> input;
  final JCheckBox caseSensitive;
  final JCheckBox wholeWords;
  final JCheckBox regEx;
  final JCheckBox whereRequestHeader;
  final JCheckBox whereRequestBody;
  final JCheckBox whereResponseHeader;
  final JCheckBox whereResponseBody;
  final JCheckBox whereURL;
  final JRadioButton scopeSession;
  final JRadioButton scopeSelection;
  final JRadioButton scopePath;
  final JTextField path;

  final JLabel statusLabel;
  final JTree tree;
  final HitsTreeModel hitsTreeModel;

  /**
   * One callback instance is shared by every SearchTask this dialog starts.
   */
  private final SearchCallback callback = new SearchController(this);

  public AdvancedFindDialog(final CharlesFrame owner, AbstractSessionFrame sessionFrame) {
    // A null Frame leaves the dialog without an owner window, so owner is used only for
    // positioning and for bringing hits forward.
    super((Frame) null, "查找在 " + sessionFrame.getName());

    this.owner = owner;
    this.sessionFrame = sessionFrame;

    owner.addComponentListener(new OwnerComponentListener(this));

    Session session = sessionFrame.getSession();
    // Registering for both kinds of event means removals directly under the session and deeper
    // down both reach modelDescendantRemoved.
    session.addModelDescendantListener(this);
    session.addModelListener(this);

    input = new JComboBox();
    input.setEditable(true);
    input.setEditor(new HistoryEditor(this));
    input.addItemListener(new HistoryItemListener(this));

    caseSensitive = new AdvancedFindDialog$MyCompactCheckBox("区分大小写");
    wholeWords = new AdvancedFindDialog$MyCompactCheckBox("全字匹配");
    regEx = new AdvancedFindDialog$MyCompactCheckBox("正则表达式");

    ButtonGroup scopeGroup = new ButtonGroup();
    scopeSession = new JRadioButton("会话");
    scopeSelection = new JRadioButton("选择");
    scopePath = new JRadioButton("路径");
    path = new JTextField(20);
    // Starts disabled because session scope is selected by default just below.
    path.setEnabled(false);

    scopeGroup.add(scopeSession);
    scopeGroup.add(scopeSelection);
    scopeGroup.add(scopePath);

    scopeSession.setSelected(true);
    scopePath.addItemListener(new ScopeItemListener(this));

    whereRequestHeader = new JCheckBox("请求头");
    whereRequestBody = new JCheckBox("请求体");
    whereResponseHeader = new JCheckBox("响应头");
    whereResponseBody = new JCheckBox("响应体");
    whereURL = new JCheckBox("请求URL");

    // All five boxes start ticked, so a fresh form gives where = 1|2|4|8|16 = 31.
    whereRequestHeader.setSelected(true);
    whereRequestBody.setSelected(true);
    whereResponseHeader.setSelected(true);
    whereResponseBody.setSelected(true);
    whereURL.setSelected(true);

    Container contentPane = getContentPane();

    contentPane.setLayout(new MigLayout("wrap,fill", "[]"));

    contentPane.add(new JLabel("查找文本:"), "aligny top,label,split 3");
    JPanel inputPanel = new JPanel(new GridLayout(2, 1));
    inputPanel.add(input);
    inputPanel.add(FormUtils.createHelpText("*匹配任何字符串,?匹配任何字符,逃逸模式*?"));
    contentPane.add(inputPanel, "aligny top,growx");

    JPanel optionsPanel = new JPanel(new MigLayout("wrap,ins 0", "[]"));
    optionsPanel.add(regEx);
    optionsPanel.add(caseSensitive);
    optionsPanel.add(wholeWords);
    contentPane.add(optionsPanel, "aligny top");

    JPanel scopePanel = new JPanel(new MigLayout("ins r", "[][][][fill,grow]"));
    scopePanel.setBorder(FormUtils.createTitledBorder("范围"));
    scopePanel.add(scopeSession);
    scopePanel.add(scopeSelection);
    scopePanel.add(scopePath);
    scopePanel.add(path);
    contentPane.add(scopePanel, "growx");

    JPanel wherePanel = new JPanel(new MigLayout("ins r", "[fill,grow]"));
    wherePanel.setBorder(FormUtils.createTitledBorder("在...搜"));
    wherePanel.add(whereURL);
    wherePanel.add(whereRequestHeader);
    wherePanel.add(whereRequestBody);
    wherePanel.add(whereResponseHeader);
    wherePanel.add(whereResponseBody);
    contentPane.add(wherePanel, "growx");

    // The menu shortcut mask is Command on macOS and Control elsewhere; the same modifier and key
    // text are used to build the button tooltip.
    final KeyStroke nextKeystroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    final Action nextAction = new FindNextAction(this, "下一个", null,
        "下一个 (" + InputEvent.getModifiersExText(nextKeystroke.getModifiers())
        + KeyEvent.getKeyText(nextKeystroke.getKeyCode()) + ")");

    // Same key as next with Shift added, so Shift plus the shortcut steps backwards.
    final KeyStroke previousKeystroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
    final Action previousAction = new FindPreviousAction(this, "上一个", null,
        "上一个 (" + InputEvent.getModifiersExText(previousKeystroke.getModifiers())
        + KeyEvent.getKeyText(previousKeystroke.getKeyCode()) + ")");

    statusLabel = new JLabel("");
    nextButton = new JButton(nextAction);
    previousButton = new JButton(previousAction);
    // Both start disabled; search() disables them again each time a new search begins.
    nextButton.setEnabled(false);
    previousButton.setEnabled(false);

    findButton = new JButton("查找");
    JButton cancelButton = new JButton("取消");

    contentPane.add(statusLabel, "split 5,growx");
    contentPane.add(nextButton, "wmin button");
    contentPane.add(previousButton, "wmin button");
    contentPane.add(cancelButton, "tag cancel");
    // findButton is made the root pane's default button below, so Enter in the form runs a search.
    contentPane.add(findButton, "tag ok,gaptop u,gapbottom u");

    nextButton.addActionListener(new NextActionListener(this));
    previousButton.addActionListener(new PreviousActionListener(this));
    cancelButton.addActionListener(new CancelActionListener(this));
    findButton.addActionListener(new FindActionListener(this));

    hitsTreeModel = new HitsTreeModel(session);

    tree = new ResultsTree(this, hitsTreeModel);

    tree.setShowsRootHandles(true);
    tree.setRootVisible(false);
    tree.setCellRenderer(new SessionTreeCellRenderer());
    tree.addTreeExpansionListener(new TreeExpandListener());
    tree.addMouseListener(new ResultsMouseListener(this));

    contentPane.add(new JScrollPane(tree), "push,grow");
    getRootPane().setDefaultButton(findButton);
    // Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcut works
    // wherever focus sits inside the dialog; the same Action objects back the buttons.
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(nextKeystroke, "next");
    getRootPane().getActionMap().put("next", nextAction);
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(previousKeystroke, "previous");
    getRootPane().getActionMap().put("previous", previousAction);

    final KeyStroke escapeKeystroke = KeyStroke.getKeyStroke("ESCAPE");

    final Action closeAction = new CloseAction(this);

    // On macOS the menu shortcut plus W also closes the dialog, alongside Escape.
    if (MacOSProvider.isMacOSAvailable()) {
      getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "close");
    }

    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKeystroke, "close");
    getRootPane().getActionMap().put("close", closeAction);
    // Escape is bound on the tree as well, so it still closes the dialog while the tree has focus.
    tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKeystroke, "escape");
    tree.getActionMap().put("escape", closeAction);
    // Enter opens the selected result only while the tree itself has focus.
    tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
    tree.getActionMap().put("open", new OpenResultAction(this, owner));

    // Packs to the preferred size and adds 100 by 30 pixels of room; setLocation at the end then
    // overrides the placement to 20 pixels right of and below the owner's top-left corner.
    pack();
    setSize(getWidth() + 100, getHeight() + 30);
    DialogPlacer.place(this);
    setResizable(true);

    setLocation((int) owner.getLocation().getX() + 20, (int) owner.getLocation().getY() + 20);
  }

  /**
   * Reads the form into a FindOptions; the where flags are OR-ed together, so ticking only URL and
   * response body gives 16|8 = 24.
   */
  private FindOptions readOptions() {
    Object o = input.getSelectedItem();
    // A null selection yields null text, which searchFromForm checks before searching.
    String text = o instanceof HistoryItem ? ((HistoryItem) o).getText() : (String) o;

    // bit flags: 1 request header, 2 request body, 4 response header, 8 response body, 16 URL
    int where = 0;
    where |= whereRequestHeader.isSelected() ? 1 : 0;
    where |= whereRequestBody.isSelected() ? 2 : 0;
    where |= whereResponseHeader.isSelected() ? 4 : 0;
    where |= whereResponseBody.isSelected() ? 8 : 0;
    where |= whereURL.isSelected() ? 16 : 0;

    // If neither session nor selection is selected, the scope falls through to PATH.
    FindOptions$Scope scope = scopeSession.isSelected() ? FindOptions$Scope.SESSION : scopeSelection.isSelected() ? FindOptions$Scope.SELECTION : FindOptions$Scope.PATH;

    return new FindOptions(caseSensitive.isSelected(), wholeWords.isSelected(), regEx.isSelected(), where, text, scope, path.getText());
  }

  /**
   * Inverse of readOptions using the same bit layout, where 0x10 is the URL bit, so a history
   * entry's options reappear exactly in the form.
   */
  private void writeOptions(FindOptions findOptions) {
    regEx.setSelected(findOptions.isRegEx());
    caseSensitive.setSelected(findOptions.isCaseSensitive());
    wholeWords.setSelected(findOptions.isWholeWords());

    whereRequestHeader.setSelected((findOptions.getWhere() & 1) != 0);
    whereRequestBody.setSelected((findOptions.getWhere() & 2) != 0);
    whereResponseHeader.setSelected((findOptions.getWhere() & 4) != 0);
    whereResponseBody.setSelected((findOptions.getWhere() & 8) != 0);
    whereURL.setSelected((findOptions.getWhere() & 0x10) != 0);

    switch (findOptions.getScope()) {
      case SELECTION:
        scopeSelection.setSelected(true);
        break;
      case SESSION:
        scopeSession.setSelected(true);
        break;
      case PATH:
        scopePath.setSelected(true);
        break;
    }

    path.setText(findOptions.getPath());
  }

  /**
   * Showing the dialog selects the whole editor text, so typing replaces the previous query.
   */
  @Override
  public void setVisible(boolean b) {
    super.setVisible(b);

    if (b) {
      input.getEditor().selectAll();
    }
  }

  /**
   * Switches scope to the given path and clears the old hits and status, since they came from
   * another query.
   */
  public void setPath(String path) {
    scopePath.setSelected(true);
    this.path.setText(path);

    hitsTreeModel.clear();
    statusLabel.setText("");
  }

  /**
   * Clears old hits, then picks the search root: the whole session for SESSION and PATH scope, the
   * session frame's selected node for SELECTION. Find, next and previous are disabled and a wait
   * cursor is set before the SearchTask starts.
   */
  public void search(FindOptions findOptions) {
    hitsTreeModel.clear();
    ModelNode root = null;

    if (findOptions.getScope() == FindOptions$Scope.SESSION) {
      root = sessionFrame.getSession();
    } else if (findOptions.getScope() == FindOptions$Scope.PATH) {
      root = sessionFrame.getSession();
    } else {
      root = sessionFrame.getSelectedModelNode();
    }

    statusLabel.setText("搜索…");
    nextButton.setEnabled(false);
    previousButton.setEnabled(false);
    findButton.setEnabled(false);

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    try {
      new SearchTask(callback, findOptions, root).execute();
    } catch (RuntimeException e) {
      CharlesContext.getInstance().error(e.getMessage());
    }
  }

  /**
   * Moves this search to the top of the history. An equal entry already at index 0 means no
   * change. Other equal entries are removed, and i is decremented so the item that shifts into the
   * freed slot is still checked. For example, history [A, B, C] with C matching becomes [C', A, B]
   * after the insert.
   */
  void saveResultsToHistory(FindOptions findOptions, int hits) {
    for (int i = 0; i < input.getItemCount(); i++) {
      HistoryItem historyItem = input.getItemAt(i);

      if (historyItem.getOptions().equals(findOptions)) {
        if (i == 0) {
          return;
        } else if (input.getSelectedIndex() == i) {
          // When the removed entry is the selected one, its text is set as a plain String first so
          // the editor keeps showing the query.
          input.setSelectedItem(historyItem.getText());
        }

        input.removeItemAt(i);
        i--;
      }
    }

    input.insertItemAt(new HistoryItem(findOptions, hits), 0);

    if (input.getItemCount() > HISTORY_LIMIT) {
      input.removeItemAt(input.getItemCount() - 1);
    }
  }

  /**
   * Shows the main frame, brings the session frame forward and selects the hit there.
   */
  private void revealHit(ModelNodeHit hit) {
    if (sessionFrame != null) {
      owner.setVisible(true);
      owner.bringToFront(sessionFrame);
      sessionFrame.select(hit);
    }
  }

  public void toggleVisible() {
    setVisible(!isVisible());
  }

  /**
   * One-shot flag set by toggleDirection and consumed by the next findInDirection.
   */
  private boolean reverseOnce;

  /** The next find-next action searches backwards, once. */
  public void toggleDirection() {
    // A toggle, so two calls before a find cancel each other out.
    reverseOnce = !reverseOnce;
  }

  /** Runs find next, or find previous after toggleDirection. */
  public void findInDirection() {
    // Cleared before searching, so the reversal applies to just this one call.
    boolean reverse = reverseOnce;
    reverseOnce = false;
    if (reverse) {
      findPrevious();
    } else {
      findNext();
    }
  }

  void showRelatedViewer(ModelNodeHit hit) {
    revealHit(hit);
  }

  /** Searches with what the dialog shows. */
  void searchFromForm() {
    FindOptions options = readOptions();
    if (options.getText() != null && options.getText().length() > 0) {
      search(options);
    }
  }

  /** Shows the options of a history entry. */
  void restore(FindOptions options) {
    writeOptions(options);
  }

  public void findNext() {
    ModelNodeHit modelNodeHit = nextHit();

    if (modelNodeHit != null) {
      revealHit(modelNodeHit);
    }
  }

  /**
   * Walks the results tree forward in pre-order from the selection, or from the root when nothing
   * is selected, stopping at the first path whose last node the model reports as a leaf.
   * rootPasses counts visits to the root path. The first visit is the starting point or the wrap
   * after the last hit; a second visit means a full circuit found no leaf, so null is returned.
   */
  final ModelNodeHit nextHit() {
    TreeModel treeModel = tree.getModel();
    TreePath nextTreePath = tree.getSelectionPath();

    if (nextTreePath == null) {
      nextTreePath = new TreePath(treeModel.getRoot());
    }

    int rootPasses = 0;

    while (true) {
      if (nextTreePath.getParentPath() == null) {
        rootPasses++;
      }

      if (rootPasses > 1) {
        return null;
      }

      nextTreePath = nextPath(treeModel, nextTreePath);

      // The found leaf is selected, scrolled into view and given focus, so the next call continues
      // from it. It is cast to ModelNodeHit, so leaves of this model must be hits.
      if (treeModel.isLeaf(nextTreePath.getLastPathComponent())) {
        tree.setSelectionPath(nextTreePath);
        tree.scrollPathToVisible(nextTreePath);
        tree.requestFocusInWindow();

        return (ModelNodeHit) nextTreePath.getLastPathComponent();
      }
    }
  }

  /**
   * Pre-order successor: the first child if there is one; otherwise climb until some ancestor has
   * a following sibling; past the top, the root. For example, with root [A[h1, h2], B], from
   * root/A/h2 the walk finds no sibling after h2 (index 1 of 2), climbs to A (index 0 of 2 under
   * root) and returns root/B.
   */
  private static TreePath nextPath(TreeModel treeModel, TreePath selectionPath) {
    Object lastComponent = selectionPath.getLastPathComponent();

    if (treeModel.getChildCount(lastComponent) > 0) {
      return selectionPath.pathByAddingChild(treeModel.getChild(lastComponent, 0));
    }

    TreePath parentPath = selectionPath.getParentPath();
    Object child = lastComponent;

    while (parentPath != null) {
      Object parentLastComponent = parentPath.getLastPathComponent();
      int childIndex = treeModel.getIndexOfChild(parentLastComponent, child);

      if (childIndex + 1 < treeModel.getChildCount(parentLastComponent)) {
        return parentPath.pathByAddingChild(treeModel.getChild(parentLastComponent, childIndex + 1));
      }

      child = parentLastComponent;
      parentPath = parentPath.getParentPath();
    }

    // got to the root
    return new TreePath(treeModel.getRoot());
  }

  public void findPrevious() {
    ModelNodeHit modelNodeHit = previousHit();

    if (modelNodeHit != null) {
      revealHit(modelNodeHit);
    }
  }

  /**
   * Mirror of nextHit using previousPath, with the same single-wrap limit through the root.
   */
  final ModelNodeHit previousHit() {
    TreeModel treeModel = tree.getModel();
    TreePath previousTreePath = tree.getSelectionPath();

    if (previousTreePath == null) {
      previousTreePath = new TreePath(treeModel.getRoot());
    }

    int rootPasses = 0;

    while (true) {
      if (previousTreePath.getParentPath() == null) {
        rootPasses++;
      }

      if (rootPasses > 1) {
        return null;
      }

      previousTreePath = previousPath(treeModel, previousTreePath);

      if (treeModel.isLeaf(previousTreePath.getLastPathComponent())) {
        tree.setSelectionPath(previousTreePath);
        tree.scrollPathToVisible(previousTreePath);
        tree.requestFocusInWindow();

        return (ModelNodeHit) previousTreePath.getLastPathComponent();
      }
    }
  }

  /**
   * Steps backwards: a node with children goes to its last child; otherwise it moves to the
   * previous sibling, climbing while the node is a first child. With root [A[h1, h2], B[h3, h4]],
   * from h3 this returns root/A, which is not a leaf, so the next step descends to h2. From h1 it
   * reaches the root and then wraps to B, and from there to h4.
   */
  private static TreePath previousPath(TreeModel treeModel, TreePath selectionPath) {
    Object lastComponent = selectionPath.getLastPathComponent();

    if (treeModel.getChildCount(lastComponent) > 0) {
      return selectionPath.pathByAddingChild(treeModel.getChild(lastComponent, treeModel.getChildCount(lastComponent) - 1));
    }

    TreePath parentPath = selectionPath.getParentPath();
    Object child = lastComponent;

    while (parentPath != null) {
      Object parentLastComponent = parentPath.getLastPathComponent();
      int childIndex = treeModel.getIndexOfChild(parentLastComponent, child);

      if (childIndex > 0) {
        return parentPath.pathByAddingChild(treeModel.getChild(parentLastComponent, childIndex - 1));
      }

      child = parentLastComponent;
      parentPath = parentPath.getParentPath();
    }

    // got to the root
    return new TreePath(treeModel.getRoot());
  }

  // these handle add/remove/changes of ModelNodes

  @Override
  public void modelDescendantAdded(ModelEvent e) {
    // do nothing
  }

  /**
   * Source and subject are captured now; ModelEventRunnable runs later on the Swing event dispatch
   * thread, whichever thread delivered the event.
   */
  @Override
  public void modelDescendantRemoved(final ModelEvent e) {
    final ModelNode modelNode = (ModelNode) e.getSource();
    final ModelNode subject = e.getSubject();

    SwingUtilities.invokeLater(new ModelEventRunnable(this, modelNode, subject));
  }

  @Override
  public void modelDescendantChanged(ModelEvent e) {
    // do nothing
  }

  /**
   * Direct child events go through the descendant handlers, so both kinds are treated the same
   * way.
   */
  @Override
  public void modelChildAdded(ModelEvent e) {
    modelDescendantAdded(e);
  }

  @Override
  public void modelChildRemoved(ModelEvent modelEvent) {
    modelDescendantRemoved(modelEvent);
  }

  @Override
  public void modelChanged(ModelEvent e) {
    modelDescendantChanged(e);
  }

  /**
   * Shared by the next button and the keyboard binding; SHORT_DESCRIPTION becomes the button
   * tooltip that shows the shortcut.
   */
  private static final class FindNextAction extends AbstractAction {
    private final AdvancedFindDialog dialog;

    FindNextAction(AdvancedFindDialog dialog, String name, Icon icon, String description) {
      super(name, icon);
      this.dialog = dialog;
      putValue(SHORT_DESCRIPTION, description);
    }

    public void actionPerformed(ActionEvent e) {
      dialog.findNext();
    }
  }

  private static final class FindPreviousAction extends AbstractAction {
    private final AdvancedFindDialog dialog;

    FindPreviousAction(AdvancedFindDialog dialog, String name, Icon icon, String description) {
      super(name, icon);
      this.dialog = dialog;
      putValue(SHORT_DESCRIPTION, description);
    }

    public void actionPerformed(ActionEvent e) {
      dialog.findPrevious();
    }
  }

  /** The results tree; a hit shows its HTML context as its tooltip too. */
  private static final class ResultsTree extends JTree {
    ResultsTree(AdvancedFindDialog dialog, TreeModel model) {
      super(model);
      // An empty tooltip text registers the tree with the ToolTipManager, so the per-location
      // override below is consulted.
      setToolTipText("");
    }

    @Override
    public String getToolTipText(java.awt.event.MouseEvent e) {
      javax.swing.tree.TreePath path = getPathForLocation(e.getX(), e.getY());
      // Only hit nodes get a tooltip, their toString; null means no tooltip over group nodes or
      // empty space.
      return path != null && path.getLastPathComponent() instanceof ModelNodeHit ? path.getLastPathComponent().toString() : null;
    }
  }

  /**
   * Removes every selected result from the hits model and updates the status label with the
   * remaining count, formatted with the shared number format.
   */
  static class RemoveResultsAction extends AbstractAction {
    final ResultsMouseListener listener;

    RemoveResultsAction(ResultsMouseListener listener, String name) {
      super(name);
      this.listener = listener;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      TreePath[] selectionPaths;
      TreePath[] paths = selectionPaths = this.listener.dialog.tree.getSelectionPaths();
      int length = selectionPaths.length;

      for (int i = 0; i < length; ++i) {
        TreePath path = paths[i];
        // The root is hidden, so each selected path has a parent path whose last node is the hit's
        // group.
        ModelNode parent = (ModelNode) path.getParentPath().getLastPathComponent();
        ModelNode node = (ModelNode) path.getLastPathComponent();
        this.listener.dialog.hitsTreeModel.remove(parent, node);
        long hitCount = this.listener.dialog.hitsTreeModel.getHitCount();
        this.listener.dialog.statusLabel.setText("显示 " + EncodingFactory.getNumberFormat().format(hitCount) + " 个结果");
      }

    }
  }

  /** Closes (hides) the dialog. */
  private static final class CloseAction extends AbstractAction {
    private final AdvancedFindDialog dialog;

    CloseAction(AdvancedFindDialog dialog) {
      this.dialog = dialog;
    }

    /**
     * Only hides the dialog, so its results, history and session listeners remain for the next
     * time it is shown.
     */
    public void actionPerformed(ActionEvent e) {
      dialog.setVisible(false);
    }
  }

  /** Enter on a result shows it in its session. */
  private static final class OpenResultAction extends AbstractAction {
    private final AdvancedFindDialog dialog;

    OpenResultAction(AdvancedFindDialog dialog, CharlesFrame owner) {
      this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
      TreePath path = dialog.tree.getSelectionPath();
      // Group nodes and an empty selection are ignored; only a ModelNodeHit is revealed.
      if (path != null && path.getLastPathComponent() instanceof ModelNodeHit) {
        dialog.showRelatedViewer((ModelNodeHit) path.getLastPathComponent());
      }
    }
  }
}
