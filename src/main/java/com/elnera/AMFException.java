package com.elnera;

import java.io.IOException;

/**
 * This extends IOException, so decode and encode failures pass through the same throws clauses.
 */
public class AMFException extends IOException {

    public AMFException(String message) {
        super(message);
    }
}
