package com.xk72.charles;

import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.Locale;

/** Keeps the transactions whose URL contains the keyword, ignoring case. */
public class KeywordFilter implements com.xk72.charles.model.ModelFilter {
    private final String keyword;

    public KeywordFilter(NavigatorContext<?> navigator, String keyword) {
        this.keyword = keyword.toLowerCase(Locale.ROOT);
    }

    public boolean accept(ModelNode node) {
        return !(node instanceof Transaction) || String.valueOf(node).toLowerCase(Locale.ROOT).contains(keyword);
    }
}
