package com.xk72.charles.gui.transaction.actions;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** A body on the clipboard: as an image when it is one, and always as its bytes. */
final class BinaryTransferable implements Transferable {
    private static final DataFlavor BYTES = new DataFlavor("application/octet-stream; class=java.io.InputStream", "二进制数据");
    private final byte[] data;
    private final BufferedImage image;

    BinaryTransferable(byte[] data) throws IOException {
        this.data = data;
        // ImageIO.read returns null when no reader recognises the bytes; only then is the image
        // flavor left out. A read failure is passed on as an IOException.
        this.image = ImageIO.read(new ByteArrayInputStream(data));
    }

    public DataFlavor[] getTransferDataFlavors() {
        // The image flavor is listed first, as the preferred one.
        return image != null ? new DataFlavor[]{DataFlavor.imageFlavor, BYTES} : new DataFlavor[]{BYTES};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return BYTES.equals(flavor) || image != null && DataFlavor.imageFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (BYTES.equals(flavor)) {
            // A new stream on each call, so every read starts at the first byte.
            return new ByteArrayInputStream(data);
        }
        if (image != null && DataFlavor.imageFlavor.equals(flavor)) {
            return image;
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
