package com.xk72.charles.gui.lib;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Images for high-density screens: "name@2x.png" is preferred when the screen scales by 2.
 */
public final class HiDpiUtils {
    private HiDpiUtils() {
    }

    public static boolean isHiDpi() {
        // In a headless environment there is no screen device to query.
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        // Only a scale of 2 or more counts; at 1.5 the normal image is used.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform().getScaleX() >= 2.0;
    }

    /** The image at the class-path resource path (a @2x variant first on high-density screens), or null. */
    public static Image loadImage(String path) {
        URL url = null;
        if (isHiDpi() && path.endsWith(".png")) {
            url = HiDpiUtils.class.getResource(path.substring(0, path.length() - 4) + "@2x.png");
        }
        if (url == null) {
            url = HiDpiUtils.class.getResource(path);
        }
        return url != null ? Toolkit.getDefaultToolkit().getImage(url) : null;
    }
}
