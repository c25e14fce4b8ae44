package com.xk72.charles;

import com.xk72.util.BackgroundTasks;

import java.awt.GraphicsEnvironment;
import java.util.logging.Logger;
import javax.swing.SwingUtilities;

/**
 * Asks the update server for the latest version in the background. manual is true when the user
 * asked: then "no newer version" is reported too, and a version the user chose to ignore is
 * offered again.
 */
final class UpdateChecker {
    static final Logger logger = Logger.getLogger("com.xk72.charles.UpdateChecker");

    private UpdateChecker() {
    }

    static void check(boolean manual) {
        BackgroundTasks.run(new VersionCheckTask(manual));
    }

    static void versionReceived(String version, boolean manual) {
        CharlesContext context = CharlesContext.getInstance();
        // Only a version newer than the running one is offered.
        if (compareVersions(version, context.getVersionName()) > 0) {
            // A version already warned about is offered again only on a manual check.
            if (manual || !context.getConfiguration().getUserInterfaceConfiguration().alreadyWarned("charles.update." + version)) {
                show(new UpdatePromptTask(version));
            }
        } else if (manual) {
            show(new LatestVersionNotifier());
        }
    }

    /** An empty reply means there is nothing newer. */
    static void noVersionReceived(boolean manual) {
        if (manual) {
            show(new LatestVersionNotifier());
        }
    }

    private static void show(Runnable task) {
        // With no display there is no event thread, so the task runs at once on the calling
        // thread.
        if (GraphicsEnvironment.isHeadless()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Compares dotted versions number by number; a "b" (beta) part comes before the release it
     * leads to, so 4.6b2 &lt; 4.6 &lt; 4.6.1.
     */
    static int compareVersions(String a, String b) {
        // With no running version known, any received version counts as newer.
        if (b == null) {
            return 1;
        }
        // Splits at the first "b": "4.6b2" gives ["4.6", "2"], while "4.6" gives ["4.6"].
        String[] pa = a.trim().split("b", 2);
        String[] pb = b.trim().split("b", 2);
        int c = compareNumbers(pa[0], pb[0]);
        if (c != 0) {
            return c;
        }
        if (pa.length != pb.length) {
            // Equal numbers with only one side having a beta part: the release is later.
            return pa.length < pb.length ? 1 : -1;
        }
        return pa.length == 2 ? compareNumbers(pa[1], pb[1]) : 0;
    }

    private static int compareNumbers(String a, String b) {
        // Parts are split at non-digits. Missing or empty parts count as 0, so "4.6" equals
        // "4.6.0".
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }
}
