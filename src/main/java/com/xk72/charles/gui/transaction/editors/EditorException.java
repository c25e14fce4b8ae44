package com.xk72.charles.gui.transaction.editors;

/** An edit that cannot be applied, e.g. a value that does not convert to the node's type. */
public class EditorException extends RuntimeException {
    /**
     * Unchecked, so TextBodyEditor.commitChanges reports it as a RuntimeException.
     */
    public EditorException(String message, Throwable cause) {
        super(message, cause);
    }
}
