package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.LineNumberMargin;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits a body as text. Subclasses choose which bodies they take, how the body reads as text, how
 * the text is checked and how it is written back; only an edited text is written.
 */
public class TextBodyEditor extends AbstractTransactionViewer {
    protected final BetterTextArea textArea = new BetterTextArea();
    private final LineNumberMargin lineNumbers = new LineNumberMargin(textArea);
    private Transaction transaction;
    private int type;
    private boolean loading, changed;

    public TextBodyEditor() {
        UIUtils.setupTextComponent(textArea);
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // Text set by load does not count; only the user's typing marks the body changed.
                changed |= !loading;
            }

            public void removeUpdate(DocumentEvent e) {
                changed |= !loading;
            }

            // Attribute changes leave the text as it is, so they are ignored.
            public void changedUpdate(DocumentEvent e) {
            }
        });
        textArea.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            private void popup(MouseEvent e) {
                // There is no menu once reset has cleared the transaction.
                if (e.isPopupTrigger() && transaction != null) {
                    new TransactionViewerPopupMenu(transaction).show(e);
                }
            }
        });
    }

    @Override
    public String getTitle() {
        return "文本";
    }

    @Override
    public boolean isEditable(Transaction transaction, int type) {
        return true;
    }

    /** Offered for every side that has a head, so an empty body can be written. */
    @Override
    public boolean isViewable(Transaction transaction, int type) {
        return ViewerUtils.getHeaders(transaction, type) != null && accepts(transaction, type);
    }

    protected boolean accepts(Transaction transaction, int type) {
        return true;
    }

    protected String read(Transaction transaction, int type) {
        String text = getBodyText(transaction, type);
        // A body with no text loads as empty text.
        return text != null ? text : "";
    }

    /** The fault in the text, or null when it can be written. */
    protected String check(String text) {
        return null;
    }

    protected void write(Transaction transaction, int type, String text) {
        setBodyText(transaction, type, text);
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        this.transaction = transaction;
        this.type = type;
        load(read(transaction, type));
        // The line number margin follows the setting in effect when the panel is created.
        return new ViewerPanel(textArea, CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isShowLineNumbers() ? lineNumbers : null);
    }

    private void load(String text) {
        loading = true;
        try {
            textArea.setText(text);
            // Caret at the start, so a long body opens at its top.
            textArea.setCaretPosition(0);
        } finally {
            loading = false;
        }
        // The edited flag is reset after the load's own document events have fired.
        changed = false;
    }

    @Override
    public boolean commitChanges(boolean force) {
        if (transaction == null || !changed) {
            return true;
        }
        String text = textArea.getText();
        String fault = check(text);
        // An unforced commit shows the fault and returns false, leaving the edit pending. A forced
        // one writes the text anyway.
        if (fault != null && !force) {
            CharlesContext.getInstance().error(getTitle(), fault);
            return false;
        }
        try {
            write(transaction, type, text);
        } catch (RuntimeException e) {
            if (!force) {
                CharlesContext.getInstance().error(getTitle(), e.getMessage());
            }
            return false;
        }
        changed = false;
        return true;
    }

    @Override
    public void reset() {
        transaction = null;
        load("");
    }
}
