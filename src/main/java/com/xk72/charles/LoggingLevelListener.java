package com.xk72.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

/** Keeps the application logger's level in step with the logging level setting. */
final class LoggingLevelListener implements PropertyChangeListener {
    private final Main main;

    LoggingLevelListener(Main main) {
        this.main = main;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        Main.LOG.setLevel((Level) event.getNewValue());
    }
}
