package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * An image body drawn at its size, with its dimensions as tool tip.
 */
public class ImageViewer extends AbstractTransactionViewer {
    /**
     * One label is reused across transactions, and reset clears its icon.
     */
    private final JLabel label = new JLabel();

    public ImageViewer() {
        label.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public String getTitle() {
        return "图像";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.IMAGE;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        String mime = ViewerUtils.getContentType(transaction, type);
        // Any image/ subtype is offered even when ImageIO has no reader for it. That case ends in
        // the unsupported format panel.
        return mime != null && mime.startsWith("image/") && hasBody(transaction, type);
    }

    /** The decoded image, or null when the body is not an image Java can read. */
    public static BufferedImage readImage(byte[] body) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the data.
        return body == null ? null : ImageIO.read(new ByteArrayInputStream(body));
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        BufferedImage image;
        try {
            image = readImage(getBody(transaction, type));
        } catch (IOException | RuntimeException e) {
            return createErrorPanel("无法读取图像: " + e.getMessage());
        }
        if (image == null) {
            return createErrorPanel("无法读取图像 (不支持的格式 " + ViewerUtils.getContentType(transaction, type) + ")");
        }
        label.setIcon(new ImageIcon(image));
        // For example, a tool tip of "640 x 480".
        label.setToolTipText(image.getWidth() + " x " + image.getHeight());
        return new ViewerPanel(label);
    }

    @Override
    public void reset() {
        label.setIcon(null);
    }

    @Override
    public void addViewerMouseListener(MouseListener listener) {
        label.addMouseListener(listener);
    }
}
