package com.xk72.charles.tools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Brings a location-selecting tool up to date when its locations or configuration change. */
final class SelectionChangeListener implements PropertyChangeListener {
    private final AbstractLocationSelectingTool tool;

    SelectionChangeListener(AbstractLocationSelectingTool tool) {
        this.tool = tool;
    }

    /**
     * Any change re-runs the tool's whole update; the event itself is not read.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        tool.update();
    }
}
