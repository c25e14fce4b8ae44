package com.xk72.charles.gui.find;

/** A past search in the history list: its options and how many hits it found. */
final class HistoryItem {
    private final FindOptions options;
    private final int hits;

    HistoryItem(FindOptions options, int hits) {
        this.options = options;
        this.hits = hits;
    }

    FindOptions getOptions() {
        return options;
    }

    String getText() {
        return options.getText();
    }

    @Override
    public String toString() {
        // For example "token (12)".
        return options.getText() + " (" + hits + ")";
    }
}
