package com.xk72.charles.gui.lib;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;

/**
 * Guesses a file's content type from its name.
 */
public final class MimeTypes {
    private static final MimetypesFileTypeMap MAP = new MimetypesFileTypeMap();

    static {
        // Each line is a MIME type followed by its extensions. These entries are added to the
        // map's defaults.
        MAP.addMimeTypes("image/png png\nimage/jpeg jpg jpeg\nimage/gif gif\nimage/webp webp\nimage/svg+xml svg\n"
                + "application/json json\napplication/xml xml\ntext/html html htm\ntext/css css\n"
                + "application/javascript js\napplication/pdf pdf\napplication/zip zip\ntext/plain txt");
    }

    private MimeTypes() {
    }

    public static FileTypeMap getFileTypeMap() {
        // One shared map. Types added through it affect every caller.
        return MAP;
    }
}
