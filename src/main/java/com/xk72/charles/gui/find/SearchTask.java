package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

/** Searches the transactions under a node off the event thread, handing hits over in batches. */
final class SearchTask extends SwingWorker<Void, Void> {
    private static final Logger logger = Logger.getLogger(SearchTask.class.getName());
    /**
     * Hits handed over per batch; with 450 hits, batches of 200, 200 and 50.
     */
    private static final int BATCH = 200;

    private final SearchCallback callback;
    private final FindOptions options;
    private final ModelNode root;
    private Pattern pattern;

    SearchTask(SearchCallback callback, FindOptions options, ModelNode root) {
        this.callback = callback;
        this.options = options;
        this.root = root;
    }

    static Pattern compile(FindOptions options) {
        // Without regex, the text is a wildcard pattern.
        String regex = options.isRegEx() ? options.getText() : wildcard(options.getText());
        if (options.isWholeWords()) {
            // For example, "a|b" becomes "\b(?:a|b)\b"; the group keeps the boundaries around
            // every alternative.
            regex = "\\b(?:" + regex + ")\\b";
        }
        // Case-insensitive matching also folds non-ASCII letters.
        return Pattern.compile(regex, options.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** * matches any string, ? any character; a backslash makes the next character literal. */
    private static String wildcard(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing backslash has no next character, so it is matched literally.
            if (c == '\\' && i + 1 < text.length()) {
                sb.append(Pattern.quote(String.valueOf(text.charAt(++i))));
            } else if (c == '*') {
                // Lazy, so a match stops at the earliest end. For example, "a*c" on "abcbc"
                // matches "abc".
                sb.append(".*?");
            } else if (c == '?') {
                sb.append('.');
            } else {
                // Each character is quoted, so regex symbols in the text match literally.
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    @Override
    protected Void doInBackground() {
        // Called before compiling, so an invalid pattern still reaches finishSearch below.
        callback.startSearch(options);
        try {
            pattern = compile(options);
            List<ModelNodeHit> batch = new ArrayList<>();
            // A null root searches nothing, but the search is still marked complete.
            List<Transaction> transactions = root != null ? new NodeCollector().collect(new ModelNode[]{root}) : new ArrayList<>();
            Location scope = options.getScope() == FindOptions$Scope.PATH && options.getPath() != null && options.getPath().length() > 0
                    ? new Location(options.getPath()) : null;
            for (Transaction t : transactions) {
                // Transactions outside the path are skipped before any text is read.
                if (scope != null && !LocationMatcher.matches(t.toLocation(), scope)) {
                    continue;
                }
                search(t, batch);
                if (batch.size() >= BATCH) {
                    send(batch);
                    // The sent list goes to the callback, which may keep it. A new list keeps
                    // later hits out of it.
                    batch = new ArrayList<>();
                }
                // Checked after each transaction. On an early stop, hits not yet sent are dropped
                // and the search is not marked complete.
                if (callback.isIdle()) {
                    return null;
                }
            }
            if (!batch.isEmpty()) {
                send(batch);
            }
            callback.markSearchComplete();
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "搜索失败", e);
            callback.finishSearch();
            com.xk72.charles.CharlesContext.getInstance().error("搜索失败", e.getMessage());
        }
        return null;
    }

    private void send(List<ModelNodeHit> batch) {
        // The batch is counted before it is handed over.
        callback.addExpectedBatch();
        callback.onHitsReceived(batch);
    }

    private void search(Transaction t, List<ModelNodeHit> hits) {
        int where = options.getWhere();
        // Order of the checks sets hit order within a transaction: URL, request header, request
        // body, response header, response body.
        if ((where & 16) != 0) {
            find(t, 16, String.valueOf(t.toURL()), hits);
        }
        if ((where & 1) != 0) {
            find(t, 1, header(t.getRequestHeader()), hits);
        }
        // Bodies are read only when present. Absent headers come back null and are skipped in
        // find.
        if ((where & 2) != 0 && t.hasRequestBody()) {
            find(t, 2, t.getDecodedRequestBodyAsString(), hits);
        }
        if ((where & 4) != 0) {
            find(t, 4, header(t.getResponseHeader()), hits);
        }
        if ((where & 8) != 0 && t.hasResponseBody()) {
            find(t, 8, t.getDecodedResponseBodyAsString(), hits);
        }
    }

    private static String header(Fields fields) {
        return fields != null ? fields.toString() : null;
    }

    private void find(Transaction t, int where, String text, List<ModelNodeHit> hits) {
        if (text == null) {
            return;
        }
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            // An empty match adds no hit. One at the end of the text ends the scan.
            if (m.end() == m.start()) {
                // an empty match would repeat forever
                if (m.end() >= text.length()) {
                    break;
                }
                continue;
            }
            hits.add(new ModelNodeHit(t, where, m.start(), m.end(), text));
        }
    }
}
