package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.model.Transaction;

import javax.swing.JEditorPane;

/**
 * A protobuf body as text format (several messages of a delimited list one after the other).
 */
public class ProtobufBodyEditorBase extends AbstractProtocolBuffersViewer {
    protected final TextEditor textEditor;

    public ProtobufBodyEditorBase() {
        // Read-only unless asked otherwise.
        this(false);
    }

    public ProtobufBodyEditorBase(boolean editable) {
        textEditor = new TextEditor(editable);
    }

    /** The text pane of the view. */
    protected static final class TextEditor {
        private final JEditorPane editor = new JEditorPane("text/plain", "");

        TextEditor(boolean editable) {
            editor.setEditable(editable);
            UIUtils.setupTextComponent(editor);
        }

        public JEditorPane getEditor() {
            return editor;
        }
    }

    @Override
    public String getTitle() {
        return "协议缓冲区文本";
    }

    @Override
    public int getPosition() {
        return 13;
    }

    @Override
    protected ViewerPanel createMessagePanel(ParsedProtobufMessage m, Transaction t) {
        // The same pane is reused, and each message replaces its text.
        textEditor.getEditor().setText(m.toText());
        // The caret goes back to the start so long text opens at its top.
        textEditor.getEditor().setCaretPosition(0);
        return new ViewerPanel(textEditor.getEditor());
    }
}
