package com.xk72.charles.gui.session;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.config.CategoryConfiguration$Category;
import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Fields;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Colours transactions by the highlight rules: the first category whose location and conditions
 * all match gives the colour, kept as a node property until the transaction or the rules change.
 */
public class HighlightManager implements ModelDescendantListener {
    /**
     * Node property that caches the colour. When it is absent, the colour has not been worked out
     * yet.
     */
    private static final String KEY = "HighlightManager.color";
    /**
     * Cached for nodes that no rule matches, so their rules are not evaluated again. It is
     * compared by identity and never returned.
     */
    private static final Color NONE = new Color(0, 0, 0, 0);

    private final List<HighlightListener> listeners = new CopyOnWriteArrayList<>();

    /** The highlight colour of the node, or null; worked out when first asked after a change. */
    public static Color getColor(ModelNode node) {
        if (!(node instanceof Transaction)) {
            return null;
        }
        Object color = node.getProperty(KEY);
        if (color == null) {
            color = colorOf((Transaction) node);
            node.putProperty(KEY, color != null ? color : NONE);
        }
        // An identity test: only this instance means no colour, even when a rule's own colour is
        // also fully transparent black.
        return color != NONE ? (Color) color : null;
    }

    public void addHighlightListener(HighlightListener l) {
        listeners.add(l);
    }

    public void removeHighlightListener(HighlightListener l) {
        listeners.remove(l);
    }

    /** Re-reads the rules: every colour is worked out again when next drawn. */
    public void fireHighlightsChanged(ModelNode root) {
        clear(root);
        for (HighlightListener l : listeners) {
            l.highlightsChanged();
        }
    }

    /**
     * Clears the cache on the whole subtree, depth first.
     */
    private static void clear(ModelNode node) {
        if (node != null) {
            node.removeProperty(KEY);
            for (ModelNode child : node.getChildren()) {
                clear(child);
            }
        }
    }

    private static Color colorOf(Transaction t) {
        CategoryConfiguration config = CharlesContext.getInstance().getConfiguration().getCategoryConfiguration();
        if (config == null || config.getCategories() == null) {
            return null;
        }
        for (CategoryConfiguration$Category category : config.getCategories()) {
            // A category without a location applies to every transaction.
            if (category.getLocation() != null && !LocationMatcher.matches(t.toLocation(), category.getLocation())) {
                continue;
            }
            // All conditions must match, and a category with none matches whenever its location
            // does. Every condition is evaluated, with no short circuit.
            boolean all = true;
            if (category.getConditions() != null) {
                for (CategoryConfiguration$CategoryCondition condition : category.getConditions()) {
                    all &= matches(t, condition);
                }
            }
            // Categories are tried in order, and the first one that matches gives the colour.
            if (all) {
                return category.getColor();
            }
        }
        return null;
    }

    private static boolean matches(Transaction t, CategoryConfiguration$CategoryCondition c) {
        // Text stays null for a missing or unknown type or an absent header. The condition then
        // finds nothing, so a negated condition holds.
        String text = null;
        if (c.getType() != null) {
            switch (c.getType()) {
                case REQUEST_HEADER:
                    text = field(t.getRequestHeader(), c.getName());
                    break;
                case RESPONSE_HEADER:
                    text = field(t.getResponseHeader(), c.getName());
                    break;
                case REQUEST_METHOD:
                    text = t.getMethod();
                    break;
                case RESPONSE_CODE:
                    // The status is read only once a response header exists. Until then a response
                    // code condition finds nothing.
                    text = t.getResponseHeader() != null ? String.valueOf(t.getResponseStatus()) : null;
                    break;
                default:
                    text = null;
            }
        }
        boolean found = text != null && c.getValue() != null && find(text, c);
        // Negation flips the result, so a negated condition holds when the value is absent.
        return c.isNegate() != found;
    }

    private static String field(Fields fields, String name) {
        return fields != null && name != null ? fields.getField(name) : null;
    }

    private static boolean find(String text, CategoryConfiguration$CategoryCondition c) {
        if (c.isRegex()) {
            Pattern p = Pattern.compile(c.getValue(), c.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE);
            // Whole value uses matches(), which anchors both ends, while find() accepts a match
            // anywhere. For example, "20" is found in "200" but does not match it whole.
            return c.isMatchWholeValue() ? p.matcher(text).matches() : p.matcher(text).find();
        }
        String value = c.getValue();
        if (!c.isCaseSensitive()) {
            // The root locale keeps lowering independent of the default locale. For example,
            // "TITLE" still becomes "title" under a Turkish locale.
            text = text.toLowerCase(Locale.ROOT);
            value = value.toLowerCase(Locale.ROOT);
        }
        return c.isMatchWholeValue() ? text.equals(value) : text.contains(value);
    }

    public void modelDescendantAdded(ModelEvent event) {
        // A new or changed transaction loses its cached colour so it is worked out again when next
        // drawn.
        event.getSubject().removeProperty(KEY);
    }

    public void modelDescendantRemoved(ModelEvent event) {
    }

    public void modelDescendantChanged(ModelEvent event) {
        event.getSubject().removeProperty(KEY);
    }
}
