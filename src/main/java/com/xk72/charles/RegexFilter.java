package com.xk72.charles;

import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.model.ModelFilter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.regex.Pattern;

/** Keeps the transactions whose URL matches the regular expression somewhere; a bad pattern throws. */
public class RegexFilter implements ModelFilter {
    private final Pattern pattern;

    public RegexFilter(NavigatorContext<?> navigator, String regex) {
        // Matching is case-insensitive.
        this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    public boolean accept(ModelNode node) {
        // Nodes other than transactions, such as hosts and folders, are always kept. A transaction
        // is kept when its string form contains a match anywhere.
        return !(node instanceof Transaction) || pattern.matcher(String.valueOf(node)).find();
    }
}
