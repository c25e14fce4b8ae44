package com.xk72.charles.gui.lib;

import java.awt.Image;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons from the class path, /icons/&lt;folder&gt;/&lt;name&gt;.png.
 */
public final class IconUtils {
    private IconUtils() {
    }

    /** The icon, or null when there is no such resource. */
    public static ImageIcon loadIcon(String name, String folder) {
        // Example: ("save", "toolbar") loads "/icons/toolbar/save.png".
        URL url = IconUtils.class.getResource("/icons/" + folder + "/" + name + ".png");
        return url != null ? new ImageIcon(url) : null;
    }

    public static Icon disabledIcon(ImageIcon icon) {
        // Null passes through, so a missing icon yields no disabled icon.
        if (icon == null) {
            return null;
        }
        Image grey = GrayFilter.createDisabledImage(icon.getImage());
        return new ImageIcon(grey);
    }
}
