package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Shows an image body and replaces it with an image file chosen. */
public final class ImageBodyEditor extends AbstractTransactionViewer {
    private final JLabel image = new JLabel();
    private final JPanel panel = new JPanel(new BorderLayout());
    private Transaction transaction;
    private int type;
    private byte[] replacement;

    public ImageBodyEditor() {
        JButton load = new JButton("从文件载入…");
        load.addActionListener(e -> {
            JFileChooser chooser = FileChooserFactory.createFileChooser();
            if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                try {
                    // A read or decode failure is reported, and the previous replacement stays.
                    byte[] data = Files.readAllBytes(chooser.getSelectedFile().toPath());
                    // The replacement is kept only when the file decodes as an image. Otherwise
                    // the label shows the failure text, and any earlier replacement stays.
                    if (show(data)) {
                        replacement = data;
                    } else {
                        CharlesContext.getInstance().error(getTitle(), "文件不是可识别的图像: " + chooser.getSelectedFile());
                    }
                } catch (IOException ex) {
                    CharlesContext.getInstance().error(getTitle(), ex.getMessage());
                }
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(load);
        panel.add(image, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        image.setHorizontalAlignment(JLabel.CENTER);
    }

    private boolean show(byte[] data) throws IOException {
        // ImageIO.read gives null when no installed reader recognizes the data. That, or a null
        // body, shows the text instead of an icon.
        java.awt.image.BufferedImage img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        image.setIcon(img != null ? new ImageIcon(img) : null);
        image.setText(img != null ? null : "无法显示图像");
        return img != null;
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
    public boolean isEditable(Transaction transaction, int type) {
        return true;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        // A missing content type hides this editor.
        String contentType = ViewerUtils.getContentType(transaction, type);
        return contentType != null && contentType.startsWith("image/");
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        this.transaction = transaction;
        this.type = type;
        // A file chosen for an earlier transaction is dropped, so it is never written into this
        // one.
        replacement = null;
        try {
            show(getBody(transaction, type));
        } catch (IOException e) {
            // An IOException while decoding the body shows the error panel instead of the editor.
            return createErrorPanel(transaction, type, e);
        }
        return new ViewerPanel(panel);
    }

    @Override
    public boolean commitChanges(boolean force) {
        // Only a chosen file is written, so viewing alone never changes the body. The replacement
        // is cleared after writing so a second commit writes nothing.
        if (transaction != null && replacement != null) {
            setBody(transaction, type, replacement);
            replacement = null;
        }
        return true;
    }

    @Override
    public void reset() {
        transaction = null;
        replacement = null;
        image.setIcon(null);
    }
}
