package com.xk72.charles.validator;

import com.xk72.charles.model.Session;

/** A session holding the transactions sent for validation, filed like recorded ones. */
public class ValidatorSession extends Session {
    /**
     * Fixed so that saved sessions stay readable.
     */
    private static final long serialVersionUID = 1L;
}
