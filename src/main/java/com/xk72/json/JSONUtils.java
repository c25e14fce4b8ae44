package com.xk72.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON keeping the order of object keys (objects become JSONObjectImpl), and small edits.
 */
public final class JSONUtils {
    private JSONUtils() {
    }

    /** Parses a JSON text: a JSONObjectImpl, a JSONArray, a String, Number, Boolean or JSONObject.NULL. */
    public static Object parse(String text) throws JSONException {
        Parser p = new Parser(text);
        Object value = p.value();
        p.skipWhitespace();
        // The whole text must be one value. Anything but whitespace after it is an error, e.g. "1
        // 2".
        if (p.pos < text.length()) {
            throw new JSONException("JSON 结尾有多余的内容, 位置 " + p.pos);
        }
        return value;
    }

    /** A value typed in an editor: JSON when it parses, otherwise the text as a string. */
    public static Object parseValue(String text) {
        // Text that is not one complete JSON value, empty text included, comes back unchanged as a
        // String, e.g. abc or {"a".
        try {
            return parse(text);
        } catch (JSONException e) {
            return text;
        }
    }

    /** Renames a key keeping its place. */
    public static void renameKey(JSONObject object, String oldKey, String newKey) {
        // The index is taken before the remove, so set puts the new key where the old one was. If
        // oldKey is absent, index is -1 and value null, so newKey goes first holding
        // JSONObject.NULL.
        Object value = object.opt(oldKey);
        if (object instanceof JSONObjectImpl) {
            int index = ((JSONObjectImpl) object).indexOf(oldKey);
            object.remove(oldKey);
            ((JSONObjectImpl) object).set(newKey, index, value);
        } else {
            object.remove(oldKey);
            object.put(newKey, value);
        }
    }

    /** Indented text of a parsed value. */
    public static String format(Object value) {
        // Objects and arrays indent by two spaces. A scalar goes through valueToString, so a
        // String comes back quoted.
        if (value instanceof JSONObject) {
            return ((JSONObject) value).toString(2);
        } else if (value instanceof JSONArray) {
            return ((JSONArray) value).toString(2);
        }
        return JSONObject.valueToString(value);
    }

    /**
     * Recursive-descent parser. pos is the index of the next unread character, and error messages
     * report it.
     */
    private static final class Parser {
        private final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skipWhitespace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private JSONException error(String what) {
            return new JSONException(what + ", 位置 " + pos);
        }

        /**
         * Skips whitespace and peeks without consuming; the caller advances pos.
         */
        private char next() {
            skipWhitespace();
            if (pos >= s.length()) {
                throw error("JSON 意外结束");
            }
            return s.charAt(pos);
        }

        private void expect(char c) {
            if (next() != c) {
                throw error("应为 '" + c + "'");
            }
            pos++;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                pos++;
                JSONObjectImpl object = new JSONObjectImpl();
                if (next() == '}') {
                    pos++;
                    return object;
                }
                while (true) {
                    // Keys must be quoted, so a trailing comma as in {"a":1,} fails here.
                    if (next() != '"') {
                        throw error("应为键");
                    }
                    String key = string();
                    expect(':');
                    // A repeated key keeps the place of its first occurrence and takes the last
                    // value.
                    object.put(key, value());
                    char d = next();
                    // The separator is consumed before it is checked. At end of text, next() has
                    // already thrown.
                    pos++;
                    if (d == '}') {
                        return object;
                    } else if (d != ',') {
                        throw error("应为 ',' 或 '}'");
                    }
                }
            } else if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                if (next() == ']') {
                    pos++;
                    return new JSONArray();
                }
                while (true) {
                    // After a comma another value is required, so [1,] fails: the ']' reads as an
                    // empty bare word.
                    list.add(value());
                    char d = next();
                    pos++;
                    if (d == ']') {
                        JSONArray array = new JSONArray();
                        for (Object o : list) {
                            array.put(o);
                        }
                        return array;
                    } else if (d != ',') {
                        throw error("应为 ',' 或 ']'");
                    }
                }
            } else if (c == '"') {
                return string();
            }
            // A bare word runs up to a separator or whitespace, so "tru e" fails on "tru".
            int start = pos;
            while (pos < s.length() && ",:]} \t\r\n".indexOf(s.charAt(pos)) < 0) {
                pos++;
            }
            String word = s.substring(start, pos);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return JSONObject.NULL;
                default:
                    try {
                        // A word counts only if org.json reads it as a Number. Words it keeps as
                        // text, like abc, are rejected with pos reset to the word's start.
                        return JSONObject.stringToValue(word) instanceof Number ? JSONObject.stringToValue(word) : fail(word, start);
                    } catch (NumberFormatException e) {
                        return fail(word, start);
                    }
            }
        }

        /**
         * Never returns normally. The Object return type lets it stand in an expression.
         */
        private Object fail(String word, int start) {
            pos = start;
            throw error("无效的值 '" + word + "'");
        }

        /**
         * Called with pos on the opening quote. It returns with pos just past the closing quote.
         */
        String string() {
            pos++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) {
                    throw error("字符串未结束");
                }
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                } else if (c == '\\') {
                    if (pos >= s.length()) {
                        throw error("字符串未结束");
                    }
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            if (pos + 4 > s.length()) {
                                throw error("无效的 unicode 转义");
                            }
                            try {
                                sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            } catch (NumberFormatException x) {
                                throw error("无效的 unicode 转义");
                            }
                            pos += 4; break;
                        // Any other escaped character stands for itself, which covers \", \\ and
                        // \/.
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }
    }
}
