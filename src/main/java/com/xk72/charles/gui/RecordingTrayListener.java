package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.awt.TrayIcon;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Keeps the tray item and icon in step with recording. */
final class RecordingTrayListener implements PropertyChangeListener {
    private final CheckboxMenuItem item;
    private final TrayIconUtils utils;
    private final TrayIcon icon;

    RecordingTrayListener(CheckboxMenuItem item, TrayIconUtils utils, TrayIcon icon) {
        this.item = item;
        this.utils = utils;
        this.icon = icon;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Any non-null new value, the recording session, counts as recording.
        boolean on = e.getNewValue() != null;
        item.setState(on);
        // Must be set before createIcon, which reads it.
        utils.recording = on;
        java.awt.Image image = utils.createIcon();
        // With no image, the tray keeps its current icon.
        if (image != null) {
            icon.setImage(image);
        }
    }
}
