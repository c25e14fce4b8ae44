package com.xk72.lib;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pull reader over JSON text with gson-style calls, plus lenient readers for values that may be
 * null. Errors are unchecked ({@link JSONException} or {@link IllegalStateException}).
 */
public class ExtendedJsonReader implements Closeable {
    private final Reader source;
    private final JSONTokener in;
    /** One entry per open array or object: true until its first element is read. */
    private final Deque<Boolean> first = new ArrayDeque<>();
    /**
     * Set by nextName so the value that follows is not taken as a new element that needs a comma.
     */
    private boolean afterName;

    public ExtendedJsonReader(Reader reader) {
        this.source = reader;
        this.in = new JSONTokener(reader);
    }

    public void beginArray() {
        open('[');
    }

    public void endArray() {
        close(']');
    }

    public void beginObject() {
        open('{');
    }

    public void endObject() {
        close('}');
    }

    /** True while the current array or object has another element. */
    public boolean hasNext() {
        // Peeks one non-whitespace character and pushes it back. End of input, read as 0, also
        // counts as no next element.
        char c = in.nextClean();
        in.back();
        return c != ']' && c != '}' && c != 0;
    }

    public String nextName() {
        beforeElement();
        expect('"');
        String name = in.nextString('"');
        expect(':');
        afterName = true;
        return name;
    }

    public String nextString() {
        Object value = nextValue();
        // Numbers are accepted and returned as their text; null and booleans are not.
        if (value instanceof String || value instanceof Number) {
            return value.toString();
        }
        throw new IllegalStateException("应为字符串: " + value);
    }

    public String nextStringOrNull() {
        Object value = nextValue();
        // Any non-null value, even an object or array, comes back as its text.
        return value == JSONObject.NULL ? null : value.toString();
    }

    public boolean nextBoolean() {
        Object value = nextValue();
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new IllegalStateException("应为布尔值: " + value);
    }

    public int nextInt() {
        // Narrowing cast: values outside int range wrap, e.g. 4294967297 gives 1.
        return (int) nextLong();
    }

    /** The number, or the default when the value is null. */
    public int nextInt(int defaultValue) {
        Long value = nextLongOrNull();
        return value != null ? value.intValue() : defaultValue;
    }

    public long nextLong() {
        Long value = nextLongOrNull();
        if (value == null) {
            throw new IllegalStateException("应为数字");
        }
        return value;
    }

    /** A duration in milliseconds, or null. */
    public Long nextDuration() {
        return nextLongOrNull();
    }

    public void skipValue() {
        nextValue();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    /**
     * A quoted number such as "42" is also accepted. A fraction like 1.5 truncates to 1.
     */
    private Long nextLongOrNull() {
        Object value = nextValue();
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("应为数字: " + value);
        }
    }

    private Object nextValue() {
        beforeValue();
        return in.nextValue();
    }

    private void open(char c) {
        // An array or object is itself a value, so it settles its parent's comma or name state
        // before pushing its own frame.
        beforeValue();
        expect(c);
        first.push(Boolean.TRUE);
    }

    private void close(char c) {
        expect(c);
        first.pop();
    }

    private void beforeValue() {
        if (afterName) {
            afterName = false;
        } else {
            beforeElement();
        }
    }

    private void beforeElement() {
        if (first.isEmpty()) {
            return;
        }
        // Pops the flag and pushes false, so every element after the first needs a comma. At top
        // level the stack is empty and no comma is expected.
        if (!first.pop()) {
            expect(',');
        }
        first.push(Boolean.FALSE);
    }

    private void expect(char c) {
        char read = in.nextClean();
        if (read != c) {
            throw in.syntaxError("应为 '" + c + "'");
        }
    }
}
