package com.xk72.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Opens a URL or file with the desktop's handler; where there is none the target is logged. */
public final class FileOpener {
    private static final Logger LOG = Logger.getLogger(FileOpener.class.getName());

    private FileOpener() {
    }

    public static void open(String url) {
        try {
            // Any failure, such as a malformed URL, is logged and falls through to logging the
            // target.
            if (desktopSupports(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "无法打开 " + url, e);
        }
        LOG.info("请在浏览器中打开: " + url);
    }

    public static void open(File file) {
        try {
            if (desktopSupports(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
                return;
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "无法打开 " + file, e);
        }
        LOG.info("请打开文件: " + file.getAbsolutePath());
    }

    private static boolean desktopSupports(Desktop.Action action) {
        // Headless is checked first because Desktop.getDesktop() throws HeadlessException there.
        return !java.awt.GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(action);
    }
}
