package com.xk72.charles.model;

/** A transaction being composed or edited before it is sent; it starts as a copy of another. */
public class EditableTransaction extends Transaction {
    private static final long serialVersionUID = 1L;

    /**
     * source is only handed to Transaction's constructor; edits go to this object.
     */
    public EditableTransaction(Transaction source) {
        super(source);
    }
}
