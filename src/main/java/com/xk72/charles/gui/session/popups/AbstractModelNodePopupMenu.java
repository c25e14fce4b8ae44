/*
 * Builds the right-click popup menu for one or more selected session nodes, with subclasses
 * filling it in through prepare by calling the protected add helpers. show clears the menu on each
 * call, lets prepare add items, trims trailing separators and displays the menu only if anything
 * remains. The helpers share the node array, the navigator whose view decides which sort and clear
 * items apply, and the focus manager. Every location-based item goes through the subclass's
 * toLocation, which toLocations and getIgnoreKey widen into a collection.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.lib.actions.CollapsePathAction;
import com.xk72.charles.gui.lib.actions.ExpandPathAction;
import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.session.actions.ClearAction;
import com.xk72.charles.gui.session.actions.ClearOthersAction;
import com.xk72.charles.gui.session.actions.ClearOthersSequenceAction;
import com.xk72.charles.gui.session.trees.ModelTree;
import com.xk72.charles.gui.session.trees.SequenceTree;
import com.xk72.charles.gui.session.trees.SortableTree;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeComparator;
import com.xk72.charles.ssl.SslProxyingSelector;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.charles.tools.LocationUsingTool;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public abstract class AbstractModelNodePopupMenu extends JPopupMenu {
    /**
     * The selection the menu acts on; the single-node constructor wraps its node in a one-element
     * array.
     */
    protected ModelNode[] nodes;
    /**
     * May be null, in which case addReorder offers nothing.
     */
    protected NavigatorContext<?> navigator;
    /**
     * When null, addFocus adds no item and returns false.
     */
    final FocusManager focusManager;
    protected final AdvancedFindDialog findDialog;

    public AbstractModelNodePopupMenu(final ModelNode node, final NavigatorContext<?> navigator,
                                      final FocusManager focusManager, final AdvancedFindDialog findDialog) {
        this(new ModelNode[] { node }, navigator, focusManager, findDialog);
    }

    public AbstractModelNodePopupMenu(final ModelNode[] nodes, final NavigatorContext<?> navigator,
               final FocusManager focusManager, final AdvancedFindDialog findDialog) {
        this.nodes = nodes;
        this.navigator = navigator;
        this.focusManager = focusManager;
        this.findDialog = findDialog;
    }

    public void show(final MouseEvent event) {
        // The same menu object may be shown again, so items from the earlier showing are removed
        // before prepare rebuilds them.
        if (this.getComponentCount() != 0) {
            this.removeAll();
        }

        this.prepare(event);

        // drop trailing separators
        Component component;
        // Loops rather than removing once, so that a run of separators at the end, for example two
        // in a row, is removed entirely.
        while (this.getComponentCount() > 0 && (component = this.getComponent(this.getComponentCount() - 1)) instanceof JPopupMenu.Separator) {
            this.remove(component);
        }

        // An empty menu is never shown; otherwise it opens on the event's source component at the
        // click coordinates.
        if (this.getComponentCount() != 0) {
            this.show((Component) event.getSource(), event.getX(), event.getY());
        }
    }

    protected abstract void prepare(MouseEvent event);

    /**
     * Collects the distinct Host ancestors of the nodes. The checkbox is ticked only when every
     * one of them is focused, so with two hosts of which one is focused it starts unticked.
     * Returns false and adds nothing when no node has a Host ancestor.
     */
    protected boolean addFocus() {
        if (this.focusManager != null) {
            final Set set = new HashSet();

            Host host;
            for (final ModelNode node : this.nodes) {
                host = this.findHost(node);
                if (host != null) {
                    set.add(host);
                }
            }

            final Host[] hosts;
            // An empty set becomes null, which skips the item.
            Host[] objects = hosts = (set.isEmpty() ? null : (Host[]) set.toArray(new Host[set.size()]));
            if (hosts != null) {
                boolean all = true;

                Host[] array = objects;
                for (int length = objects.length, i = 0; i < length; i++) {
                    host = array[i];
                    all = (all && this.focusManager.isFocused(host));
                }

                final JCheckBoxMenuItem focus;
                (focus = new JCheckBoxMenuItem("重点")).setSelected(all);
                focus.addItemListener(new RewriteTool(this, objects));
                this.add(focus);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same collection logic as addFocus and returns null rather than an empty array when
     * no node lies under a Host.
     */
    private Host[] getHosts() {
        final Set set = new HashSet();
        Host host;
        for (final ModelNode node : this.nodes) {
            host = this.findHost(node);
            if (host != null) {
                set.add(host);
            }
        }

        if (set.isEmpty()) {
            return null;
        }
        return (Host[]) set.toArray(new Host[set.size()]);
    }

    /**
     * Starts at the node itself, so a Host node returns itself; otherwise it walks up the parents
     * and returns the nearest Host, or null once the chain ends.
     */
    private Host findHost(ModelNode node) {
        while (node != null) {
            if (node instanceof Host) {
                return (Host)node;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Works only for a sortable tree view. Returns true if either the sort submenu or the expand
     * and collapse actions were added.
     */
    protected boolean addReorder() {
        if (this.navigator != null && this.navigator.getView() instanceof SortableTree) {
            final JTree tree = (JTree)this.navigator.getComponent();
            boolean added = false;

            // sorting is only offered when all nodes share the same parent
            ModelNode modelNode = (this.nodes.length != 0) ? this.nodes[0].getParent() : null;
            for (int i = 1; i < this.nodes.length; ++i) {
                if (this.nodes[i].getParent() != modelNode) {
                    modelNode = null;
                    break;
                }
            }

            if (modelNode != null) {
                final SortableTree sortableTree;
                // An item is ticked only when its comparator is the same object the tree currently
                // uses for that parent.
                final Comparator<?> comparator = (sortableTree = (SortableTree)this.navigator.getView()).getComparator(modelNode);

                final JMenu menu = new JMenu("排序方式");
                ModelNodeComparator[] values;
                for (int length = (values = ModelNodeComparator.values()).length, j = 0; j < length; ++j) {
                    final ModelNodeComparator modelNodeComparator = values[j];

                    final JCheckBoxMenuItem comparatorScheme;
                    (comparatorScheme = new JCheckBoxMenuItem(modelNodeComparator.getName())).setSelected(comparator == modelNodeComparator.getComparator());
                    comparatorScheme.addItemListener(new ReorderListener(this, sortableTree, modelNode, modelNodeComparator));
                    menu.add(comparatorScheme);
                }
                this.add(menu);

                added = true;
            }

            final TreePath[] selectionPaths;
            // Checked independently of the sort menu: expand and collapse appear whenever the
            // selection holds at least one non-leaf path.
            if ((selectionPaths = tree.getSelectionPaths()) != null && ExpandPathAction.containsNonLeaf(tree, selectionPaths)) {
                this.add(new ExpandPathAction(tree, selectionPaths));
                this.add(new CollapsePathAction(tree, selectionPaths));
                added = true;
            }

            return added;
        }
        return false;
    }

    /**
     * The checkbox's initial state comes from isIgnored, and IgnoreListener receives this menu.
     */
    protected void addIgnore() {
        final JCheckBoxMenuItem menuItem;
        (menuItem = new JCheckBoxMenuItem("忽略")).setSelected(this.isIgnored());
        menuItem.addItemListener(new IgnoreListener(this));
        this.add(menuItem);
    }

    protected void addClear() {
        this.add(new ClearAction(this.nodes));
    }

    protected void addClearOthers() {
        // Sequence views get the sequence variant of clear-others and a model tree gets the plain
        // one; any other navigator gets no item.
        if (this.navigator instanceof com.xk72.charles.gui.session.tables.SequenceTable || this.navigator instanceof SequenceTree) {
            this.add(new ClearOthersSequenceAction(this.nodes));
        }
        else if (this.navigator instanceof ModelTree) {
            this.add(new ClearOthersAction(this.nodes));
        }
    }

    protected abstract Location toLocation();

    /**
     * When toLocation returns null the result is empty, so isIgnored then returns false.
     */
    protected Collection<Location> toLocations() {
        Location location;
        if ((location = this.toLocation()) != null) {
            return Collections.singleton(location);
        }
        return Collections.emptyList();
    }

    /**
     * Returns true as soon as any key location matches one of the ignore-host patterns in the
     * recording configuration.
     */
    protected boolean isIgnored() {
        final LocationPatternConfiguration ignoreHosts = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
        for (final Location location : this.getIgnoreKey()) {
            if (LocationMatcher.matches(location, ignoreHosts.getLocationPatterns())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overridable hook that defaults to the same locations used everywhere else.
     */
    protected Collection<Location> getIgnoreKey() {
        return this.toLocations();
    }

    /**
     * This method and the four below pass toLocation straight to the tool without checking it for
     * null.
     */
    protected boolean isSelectedLocation(final LocationSelectingTool locationSelectingTool) {
        return locationSelectingTool.isSelectedLocation(this.toLocation());
    }

    protected void selectLocation(final LocationSelectingTool locationSelectingTool) {
        locationSelectingTool.selectLocation(this.toLocation());
    }

    protected void deselectLocation(final LocationSelectingTool locationSelectingTool) {
        locationSelectingTool.deselectLocation(this.toLocation());
    }

    protected void useLocation(final LocationUsingTool locationUsingTool) {
        locationUsingTool.useLocation(this.toLocation());
    }

    protected boolean isUsingLocation(final LocationUsingTool locationUsingTool) {
        return locationUsingTool.isUsingLocation(this.toLocation());
    }

    /**
     * Adds one checkbox per LocationSelectingTool, in the order getAllTools lists them, each
     * ticked if the tool already selects this location.
     */
    protected void addSelectingTools() {
        final List allTools = CharlesContext.getInstance().getAllTools();
        for (int i = 0; i < allTools.size(); ++i) {
            final CharlesTool charlesTool;
            if ((charlesTool = (CharlesTool) allTools.get(i)) instanceof LocationSelectingTool) {
                final LocationSelectingTool locationSelectingTool = (LocationSelectingTool)charlesTool;
                final JCheckBoxMenuItem menuItem;
                (menuItem = new JCheckBoxMenuItem(locationSelectingTool.getName())).setSelected(this.isSelectedLocation(locationSelectingTool));
                menuItem.addItemListener(new RuleMatch(this, locationSelectingTool));
                this.add(menuItem);
            }
        }
    }

    /**
     * Adds nothing when there are no nodes. Otherwise it adds a disabled status line and a toggle
     * item for one shared selector, and passes both items to the listener so it can relabel them.
     * The toggle is enabled only while SSL decryption is on in the proxy configuration.
     */
    protected void addSSLProxyingSelector() {
        if (this.nodes.length > 0) {
            final Location location = this.toLocation();
            final SslProxyingSelector sslSelector;
            final boolean selectedLocation = (sslSelector = new SslProxyingSelector()).isSelectedLocation(location);

            final JMenuItem menuItem3;
            (menuItem3 = new JMenuItem(selectedLocation ? "SSL代理: 启用" : "SSL代理: 禁用")).setEnabled(false);
            this.add(menuItem3);

            final JMenuItem menuItem2;
            (menuItem2 = new JMenuItem(selectedLocation ? "禁用SSL代理" : "启用SSL代理")).addActionListener(new SslProxyToggleListener(this, sslSelector, location, menuItem2, menuItem3));
            this.add(menuItem2);
            menuItem2.setEnabled(CharlesContext.getInstance().getConfiguration().getProxyConfiguration().isDecryptSSL());
        }
    }

    protected void addUsingTools() {
        final List allTools = CharlesContext.getInstance().getAllTools();
        for (int i = 0; i < allTools.size(); ++i) {
            final CharlesTool charlesTool;
            if ((charlesTool = (CharlesTool) allTools.get(i)) instanceof LocationUsingTool) {
                this.addLocationUsingTool((LocationUsingTool)charlesTool);
            }
        }
    }

    /**
     * The tool name gets an ellipsis appended, and the checkbox is ticked if the tool already uses
     * this location.
     */
    protected void addLocationUsingTool(final LocationUsingTool locationUsingTool) {
        final JCheckBoxMenuItem menuItem;
        (menuItem = new JCheckBoxMenuItem(locationUsingTool.getName() + "…")).setSelected(this.isUsingLocation(locationUsingTool));
        menuItem.addItemListener(new UsingToolListener(this, locationUsingTool));
        this.add(menuItem);
    }
}
