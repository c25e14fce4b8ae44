package com.xk72.charles.gui.find;

import java.util.Objects;

/** What to find, where (bit flags: 1 request header, 2 request body, 4 response header, 8 response body, 16 URL) and in which scope. */
public final class FindOptions {
    /**
     * Immutable, so it can serve as a history entry.
     */
    private final boolean caseSensitive;
    private final boolean wholeWords;
    private final boolean regEx;
    private final int where;
    private final String text;
    private final FindOptions$Scope scope;
    private final String path;

    public FindOptions(boolean caseSensitive, boolean wholeWords, boolean regEx, int where, String text, FindOptions$Scope scope, String path) {
        this.caseSensitive = caseSensitive;
        this.wholeWords = wholeWords;
        this.regEx = regEx;
        this.where = where;
        this.text = text;
        this.scope = scope;
        this.path = path;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isWholeWords() {
        return wholeWords;
    }

    public boolean isRegEx() {
        return regEx;
    }

    public int getWhere() {
        return where;
    }

    public String getText() {
        return text;
    }

    public FindOptions$Scope getScope() {
        return scope;
    }

    public String getPath() {
        return path;
    }

    /**
     * The path counts only with the PATH scope; under the other scopes, options differing only in
     * path are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FindOptions)) {
            return false;
        }
        FindOptions f = (FindOptions) o;
        return caseSensitive == f.caseSensitive && wholeWords == f.wholeWords && regEx == f.regEx && where == f.where
                && Objects.equals(text, f.text) && scope == f.scope && (scope != FindOptions$Scope.PATH || Objects.equals(path, f.path));
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields equals compares, so equal options always hash alike.
        return Objects.hash(text, where, scope);
    }
}
