package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.ConfigurableTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeConfig;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The request or the response of a transaction as a set of viewer tabs. Which viewers show is
 * decided per transaction: a viewer shows when it can view the side by itself (its content type
 * from the header); otherwise a viewer of a content type shows when the transaction's own "view
 * as" property, or else a viewer mapping of its location, names that type.
 */
public class TransactionPanel {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.TransactionPanel");
    /**
     * Transaction property keys holding that transaction's own "view as" config for each side.
     * getViewerContentTypeConfig reads them before the viewer mapping.
     */
    static final String REQUEST_PROPERTY = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY";
    static final String RESPONSE_PROPERTY = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY";

    protected final int type;
    protected final boolean editable;
    private final List<TransactionViewer> viewers = new ArrayList<>();
    private final List<TransactionViewer> bodyViewers;
    private final TransactionViewer defaultViewer;
    private final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
    private final List<TransactionViewer> shown = new ArrayList<>();
    private final List<JScrollPane> panes = new ArrayList<>();
    /**
     * One flag per tab index for whether its viewer component has been created. build ignores
     * index 64 and above, so only the first 64 tabs can get content.
     */
    private final boolean[] built = new boolean[64];
    private Transaction transaction;
    private TransactionViewer configured;
    /**
     * -1 while no tab is shown or selected.
     */
    private int current = -1;
    private String selectedTitle;
    /**
     * Set while this class changes tabs itself, such as in removeAll, show's selection or the
     * revert below. The change listener then does not treat those changes as a user switching
     * tabs.
     */
    private boolean updating;

    /** type 1 shows the request, 2 the response. */
    public TransactionPanel(int type, List<? extends TransactionViewer> viewers, List<? extends TransactionViewer> bodyViewers,
                            TransactionViewer defaultViewer, boolean editable) {
        this.type = type;
        this.viewers.addAll(viewers);
        this.bodyViewers = new ArrayList<>(bodyViewers);
        this.defaultViewer = defaultViewer;
        this.editable = editable;
        UIUtils.applyStyle(tabbedPane);
        // Lets code that holds only the tabbed pane get back to this panel.
        tabbedPane.putClientProperty("myClientProperty", this);
        tabbedPane.addChangeListener(e -> {
            if (!updating) {
                int index = tabbedPane.getSelectedIndex();
                // Edits are only committed when an editable panel switches to a different tab. The
                // first selection after show has nothing to commit.
                if (index >= 0 && editable && current >= 0 && current != index) {
                    // the left tab's edits go to the transaction, and the other tabs show them anew
                    if (!shown.get(current).commitChanges(false)) {
                        // Switch back to the left tab while updating is set, so the revert is not
                        // handled as another switch.
                        updating = true;
                        tabbedPane.setSelectedIndex(current);
                        updating = false;
                        return;
                    }
                    java.util.Arrays.fill(built, false);
                }
                if (index >= 0) {
                    // Remembered so the next transaction reopens the tab with the same title.
                    selectedTitle = tabbedPane.getTitleAt(index);
                    current = index;
                    build(index);
                }
            }
        });
        MouseAdapter popup = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }
        };
        // The popup listener is added once, to every viewer instance, whether or not it is shown
        // later.
        List<TransactionViewer> all = new ArrayList<>(this.viewers);
        all.addAll(this.bodyViewers);
        for (TransactionViewer viewer : all) {
            viewer.addViewerMouseListener(popup);
        }
    }

    public Component getComponent() {
        return tabbedPane;
    }

    public String getTitle() {
        return ViewerUtils.isRequest(type) ? "请求" : "响应";
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /** The viewers shown for the current transaction, in tab order. */
    public List<TransactionViewer> getShownViewers() {
        // A copy, so callers cannot change the tab order.
        return new ArrayList<>(shown);
    }

    public TransactionViewer getSelectedViewer() {
        int index = tabbedPane.getSelectedIndex();
        // Null when no tab is selected.
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }

    /** The "view as" config for this side: the transaction's own, else the viewer mapping's. */
    public static TransactionViewerContentTypeManager$ViewerContentTypeConfig getViewerContentTypeConfig(Transaction transaction, int type) {
        Object config = transaction.getProperty(ViewerUtils.isRequest(type) ? REQUEST_PROPERTY : RESPONSE_PROPERTY);
        if (config instanceof TransactionViewerContentTypeManager$ViewerContentTypeConfig) {
            return (TransactionViewerContentTypeManager$ViewerContentTypeConfig) config;
        }
        // Null here means only the header decides which viewers show.
        try {
            return new TransactionViewerContentTypeManager().getContentTypeConfig(transaction, type);
        } catch (RuntimeException e) {
            // no configuration loaded (e.g. in a bare test context)
            return null;
        }
    }

    /**
     * Picks the viewers for a side of a transaction, in tab order, and gives the configurable ones
     * their config (null when the header decides). The first viewer the config chose is
     * returned in {@code configuredOut[0]}.
     */
    public static List<TransactionViewer> selectViewers(List<TransactionViewer> viewers, List<TransactionViewer> bodyViewers,
                                                        Transaction transaction, int type, TransactionViewer[] configuredOut) {
        TransactionViewerContentTypeManager$ViewerContentTypeConfig config = getViewerContentTypeConfig(transaction, type);
        byte[] body = ViewerUtils.getBody(transaction, type);
        // An empty body counts as no body, so a "view as" config adds no viewer.
        boolean hasBody = body != null && body.length > 0;
        List<TransactionViewer> result = new ArrayList<>();
        List<TransactionViewer> all = new ArrayList<>(viewers);
        all.addAll(bodyViewers);
        for (TransactionViewer viewer : all) {
            // Viewer instances are reused between transactions, so a config from the last one is
            // cleared first.
            if (viewer instanceof ConfigurableTransactionViewer) {
                ((ConfigurableTransactionViewer) viewer).setViewerContentTypeConfig(null);
            }
            boolean viewable;
            try {
                // A failing check counts as not viewable, so one viewer cannot stop the others
                // from showing.
                viewable = viewer.isViewable(transaction, type);
            } catch (RuntimeException e) {
                logger.log(Level.FINE, "viewer check failed: " + viewer.getTitle(), e);
                viewable = false;
            }
            // The config only adds body viewers that the header did not already select. Content
            // types are compared by reference, not with equals.
            if (!viewable && config != null && hasBody && bodyViewers.contains(viewer)
                    && viewer.getContentType() != null && viewer.getContentType() == config.getType()) {
                if (viewer instanceof ConfigurableTransactionViewer) {
                    ((ConfigurableTransactionViewer) viewer).setViewerContentTypeConfig(config);
                }
                viewable = true;
                // The first match in list order (viewers, then bodyViewers), taken before sorting,
                // so it need not be the first tab.
                if (configuredOut != null && configuredOut[0] == null) {
                    configuredOut[0] = viewer;
                }
            }
            if (viewable) {
                result.add(viewer);
            }
        }
        // List.sort is stable, so viewers with equal positions keep their list order.
        result.sort(Comparator.comparingInt(TransactionViewer::getPosition));
        return result;
    }

    public void show(Transaction transaction) {
        // Stops the change listener from committing or rebuilding while the tabs are replaced.
        updating = true;
        try {
            clearTabs();
            this.transaction = transaction;
            // A null transaction leaves the panel with no tabs.
            if (transaction == null) {
                return;
            }
            TransactionViewer[] configuredOut = new TransactionViewer[1];
            shown.addAll(selectViewers(viewers, bodyViewers, transaction, type, configuredOut));
            configured = configuredOut[0];
            for (TransactionViewer viewer : shown) {
                // Each tab starts as an empty scroll pane. Its viewer component is created by
                // build only when the tab is first selected.
                JScrollPane pane = new JScrollPane();
                UIUtils.applyStyle(pane);
                panes.add(pane);
                tabbedPane.addTab(viewer.getTitle(), pane);
            }
            int select = indexToSelect();
            current = select;
            if (select >= 0) {
                tabbedPane.setSelectedIndex(select);
                build(select);
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Order of choice: the viewer picked by the "view as" config, then the last selected title,
     * then the default viewer, then the first tab. Returns -1 when no viewer shows.
     */
    private int indexToSelect() {
        if (shown.isEmpty()) {
            return -1;
        }
        if (configured != null) {
            // A configured viewer is always in shown, because selectViewers adds it.
            return shown.indexOf(configured);
        }
        for (int i = 0; i < shown.size(); i++) {
            // selectedTitle is null until a tab has been selected, and no title equals null.
            if (shown.get(i).getTitle().equals(selectedTitle)) {
                return i;
            }
        }
        int index = shown.indexOf(defaultViewer);
        return index >= 0 ? index : 0;
    }

    private void build(int index) {
        if (index >= shown.size() || index >= built.length || built[index] || transaction == null) {
            return;
        }
        // Marked before creating the component, so a viewer that fails is not retried. Its tab
        // shows the error label instead.
        built[index] = true;
        TransactionViewer viewer = shown.get(index);
        ViewerPanel viewerPanel;
        try {
            viewerPanel = viewer.createViewerComponent(transaction, type);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "查看器失败: " + viewer.getTitle() + ": " + e, e);
            viewerPanel = new ViewerPanel(new javax.swing.JLabel("无法显示: " + e));
        }
        // A null component leaves the tab's pane empty.
        if (viewerPanel != null) {
            viewerPanel.install(panes.get(index));
        }
    }

    private void clearTabs() {
        // Viewers are reused for the next transaction, so each one is reset before it is dropped.
        for (TransactionViewer viewer : shown) {
            viewer.reset();
        }
        shown.clear();
        panes.clear();
        configured = null;
        current = -1;
        // Every tab of the next transaction must be built anew.
        java.util.Arrays.fill(built, false);
        tabbedPane.removeAll();
    }

    public void clear() {
        updating = true;
        try {
            clearTabs();
            transaction = null;
        } finally {
            updating = false;
        }
    }

    /** Selects the viewer that shows the hit best and marks the hit in it. */
    public void showHit(ModelNodeHit hit) {
        // Picks the viewer with the highest search priority among those that can locate the hit.
        // On equal priority the earlier tab wins.
        int best = -1;
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getHitOffset(hit) != null
                    && (best < 0 || shown.get(i).getSearchPriority() > shown.get(best).getSearchPriority())) {
                best = i;
            }
        }
        if (best >= 0) {
            // This selection runs the change listener, which may commit the left tab's edits and
            // build the new tab. In that case build below does nothing.
            tabbedPane.setSelectedIndex(best);
            build(best);
            shown.get(best).selectHit(hit);
        }
    }

    /** Lets the selected viewer write its edits back (a tab left earlier wrote its own); false when it refuses. */
    public boolean commitChanges(boolean force) {
        TransactionViewer viewer = getSelectedViewer();
        // With no selected tab there is nothing to commit, so the commit counts as done.
        return viewer == null || viewer.commitChanges(force);
    }

    private void maybeShowPopup(MouseEvent e) {
        // Called on both press and release because platforms differ on which of the two is the
        // popup trigger.
        if (!e.isPopupTrigger() || transaction == null) {
            return;
        }
        new TransactionViewerPopupMenu(transaction).show(e);
    }
}
