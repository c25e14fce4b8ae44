package com.xk72.charles.probe;

import java.util.logging.Logger;

/** The probe package's logger. */
final class Log {
    /**
     * Shared by classes in this package; the logger is named after the package.
     */
    static final Logger logger = Logger.getLogger("com.xk72.charles.probe");

    private Log() {
    }
}
