package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import java.awt.Desktop;
import java.net.URI;

/** Opens web pages in the user's browser. */
final class URLUtils {
    private static final String SITE = "https://www.proxy-vendor.example/";

    private URLUtils() {
    }

    /** The path is relative to the product's web site. */
    static void openBrowser(String path) {
        try {
            Desktop.getDesktop().browse(URI.create(SITE + path));
        } catch (Exception e) {
            CharlesContext.getInstance().error("无法打开浏览器", SITE + path);
        }
    }
}
