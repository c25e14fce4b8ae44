package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.DiffAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PublishGistAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.SwitchStructureNavigatorAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.gui.session.trees.StructureTreeModel;
import com.xk72.charles.model.ModelNode;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The popup on several nodes. */
public class MultipleNodePopupMenu extends AbstractModelNodePopupMenu {
    public MultipleNodePopupMenu(ModelNode[] nodes, NavigatorContext<?> navigator, FocusManager focusManager, AdvancedFindDialog findDialog) {
        super(nodes, navigator, focusManager, findDialog);
    }

    protected void prepare(MouseEvent event) {
        add(new CopyURLsAction(nodes));
        add(new SaveTransactionsAction(nodes));
        add(new ExportAction(nodes));
        // Diff needs exactly two nodes.
        if (nodes.length == 2) {
            add(new DiffAction(nodes));
        }
        addSeparator();
        // Offered only when the structure view is not already the navigator.
        if (!(navigator.getModel() instanceof StructureTreeModel)) {
            add(new SwitchStructureNavigatorAction(nodes, navigator));
        }
        addFocus();
        addSeparator();
        add(new AdvancedRepeatAction(nodes));
        add(new ValidateAction(nodes));
        add(new PublishGistAction(nodes));
        PathPopupMenu.addIgnoreAndClear(this);
        addSeparator();
        addReorder();
    }

    /**
     * Several nodes have no single location, so toLocations gives one for each node instead.
     */
    protected Location toLocation() {
        return null;
    }

    @Override
    protected Collection<Location> toLocations() {
        // Nodes without a location are left out, so the list may be shorter than the selection, or
        // empty.
        List<Location> locations = new ArrayList<>();
        for (ModelNode node : nodes) {
            Location location = node.toLocation();
            if (location != null) {
                locations.add(location);
            }
        }
        return locations;
    }
}
