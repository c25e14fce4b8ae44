package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.general.OverviewTab;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

/**
 * A selected path (or host): its overview with the host and SSL note, summary and charts.
 */
public class PathViewPanel extends SummaryViewPanel {

    public PathViewPanel(SelectionListener selectionListener) {
        super(selectionListener, new OverviewTab());
    }

    public void show(Path path) {
        show(path == null ? null : new ModelNode[]{path});
    }
}
