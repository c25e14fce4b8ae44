package com.xk72.charles.gui.lib;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputEvent;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

/** Alt (Option) with a click on a handle expands or collapses the whole subtree. */
public class TreeExpandListener implements TreeExpansionListener {
    /**
     * Set while a subtree is being changed, so the expansion events that change raises are not
     * handled again.
     */
    private boolean busy;

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        apply(event, true);
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
        apply(event, false);
    }

    private void apply(TreeExpansionEvent event, boolean expand) {
        AWTEvent current = EventQueue.getCurrentEvent();
        // Only a user input event with Alt held counts; programmatic expansion has no current
        // input event and is ignored.
        if (busy || !(current instanceof InputEvent) || !((InputEvent) current).isAltDown() || !(event.getSource() instanceof JTree)) {
            return;
        }
        busy = true;
        try {
            TreePathUtils.setExpanded((JTree) event.getSource(), event.getPath(), expand);
        } finally {
            busy = false;
        }
    }
}
