package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.AbstractSyntaxEditor;
import com.xk72.charles.model.Transaction;

import com.xk72.util.lexar.CssSyntaxKit;

import de.sciss.syntaxpane.DefaultSyntaxKit;

import java.awt.event.MouseListener;

import javax.swing.JEditorPane;

/**
 * A body shown as highlighted text (JSON, XML, HTML, CSS, JavaScript): the body text, made
 * readable by {@link #format} where the format allows, in a read-only syntax pane.
 */
public abstract class SyntaxTextViewer extends AbstractTransactionViewer {
    private final String editorContentType;
    private final AbstractSyntaxEditor editor;

    static {
        // The kit is set up before any pane takes one of its content types. CSS is registered here
        // by class name.
        DefaultSyntaxKit.initKit();
        DefaultSyntaxKit.registerContentType("text/css", CssSyntaxKit.class.getName());
    }

    protected SyntaxTextViewer(String editorContentType) {
        this.editorContentType = editorContentType;
        editor = new AbstractSyntaxEditor() {
            @Override
            protected void configureEditor(JEditorPane editorPane) {
                editorPane.setContentType(SyntaxTextViewer.this.editorContentType);
            }

            @Override
            protected void initEditor(JEditorPane editorPane) {
                // The content type is set only when it differs, since setting it replaces the
                // pane's editor kit and document.
                if (!SyntaxTextViewer.this.editorContentType.equals(editorPane.getContentType())) {
                    editorPane.setContentType(SyntaxTextViewer.this.editorContentType);
                }
            }
        };
    }

    /** The text to show for the body; the body text itself by default. */
    protected String format(String text) {
        return text;
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        String text = getBodyText(transaction, type);
        if (text == null) {
            // A side with no body text gets no viewer component.
            return null;
        }
        String shown;
        try {
            // A body the formatter cannot handle is still shown, unformatted, instead of failing
            // the viewer.
            shown = format(text);
        } catch (RuntimeException e) {
            shown = text;
        }
        return editor.setContent(shown);
    }

    @Override
    public void reset() {
        editor.setContent(null);
    }

    public String getText() {
        return editor.getEditorPane().getText();
    }

    @Override
    public void addViewerMouseListener(MouseListener listener) {
        editor.getEditorPane().addMouseListener(listener);
    }

    @Override
    public Integer getHitOffset(ModelNodeHit hit) {
        // Hits of kinds 2 and 8 go to the start of the text; other hits have no offset.
        return hit.getWhere() == 2 || hit.getWhere() == 8 ? 0 : null;
    }

    /** True for a body whose MIME type (no parameters) is one of the given. */
    protected static boolean isMimeType(Transaction transaction, int type, String... types) {
        // Compared with equals, so the given types must be lower case without parameters, as
        // getContentType returns them.
        String mime = ViewerUtils.getContentType(transaction, type);
        if (mime != null) {
            for (String t : types) {
                if (t.equals(mime)) {
                    return true;
                }
            }
        }
        return false;
    }
}
