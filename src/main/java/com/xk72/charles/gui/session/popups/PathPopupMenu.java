package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.Path;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

/** The popup on a path (a folder of the structure tree). */
public class PathPopupMenu extends AbstractModelNodePopupMenu {
    protected final Path path;

    public PathPopupMenu(Path path, NavigatorContext<?> navigator, FocusManager focusManager, AdvancedFindDialog findDialog) {
        super(path, navigator, focusManager, findDialog);
        this.path = path;
    }

    /**
     * Entries appear in the order added, with separators splitting the groups.
     * SaveTransactionsAction gets nodes from the base class, while the other actions get the path.
     */
    protected void prepare(MouseEvent event) {
        add(new CopyURLAction(path));
        add(new CopyURLsAction(path));
        add(new SaveTransactionsAction(nodes));
        add(new ExportAction(path));
        addSeparator();
        add(new FindInNodesAction(findDialog, path));
        addSeparator();
        addFocus();
        addSSLProxyingSelector();
        addSeparator();
        add(new AdvancedRepeatAction(path));
        add(new ValidateAction(path));
        addSeparator();
        addSelectingTools();
        addUsingTools();
        addIgnoreAndClear(this);
        addSeparator();
        addReorder();
    }

    /** The ignore toggle and the clear actions that end the session popups. */
    static void addIgnoreAndClear(AbstractModelNodePopupMenu menu) {
        // Starts with its own separator, so callers end their previous group without adding one.
        // TransactionPopupMenu shares this tail.
        menu.addSeparator();
        menu.addIgnore();
        menu.addSeparator();
        menu.addClear();
        menu.addClearOthers();
    }

    protected Location toLocation() {
        Location location = path.toLocation();
        // a folder stands for everything below it
        return location == null ? null : new Location(location.getProtocol(), location.getHost(), location.getPort(),
                location.getPath() == null ? "/*" : location.getPath() + (location.getPath().endsWith("/") ? "*" : "/*"), null);
    }
}
