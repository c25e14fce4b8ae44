package com.xk72.charles.validator;

/** One message of the validator service on a response: an error or a warning, with its place when known. */
public class ValidatorMessage {
    private final boolean error;
    /**
     * Line and column are null when the service gave no place.
     */
    private final Integer line;
    private final Integer col;
    private final String message;

    public ValidatorMessage(boolean error, Integer line, Integer col, String message) {
        this.error = error;
        this.line = line;
        this.col = col;
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public Integer getLine() {
        return line;
    }

    public Integer getCol() {
        return col;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
