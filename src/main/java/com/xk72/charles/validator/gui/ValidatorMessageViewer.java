/*
 * Shows a validator summary in a tree table and maps validator messages to positions in the
 * response text. The constructor styles the table and attaches a mouse listener that receives this
 * viewer and the selection listener. updateNodes refills the rows through the superclass and then
 * expands the tree. hitForMessage walks the decoded response body with indexOfAny over the shared
 * lineBreaks list and returns a hit with location code 8, which ValidatorTransactionViewer.showHit
 * sends to the response panel.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.general.SummaryBase;
import com.xk72.charles.gui.transaction.general.SummaryTreeTablePanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;

public final class ValidatorMessageViewer extends SummaryTreeTablePanel {

    /**
     * Ties in indexOfAny keep the earlier entry, so "\r\n" must come before "\r" for a CRLF to
     * count as one two-character break.
     */
    static final String[] lineBreaks;

    public ValidatorMessageViewer(final SummaryBase base, final SelectionListener selectionListener) {
        super(base);
        TableUtils.configureTable(this.treeTable);
        this.treeTable.addMouseListener(new ValidatorMessageMouseListener(this, selectionListener));
    }

    @Override
    public final void updateNodes(final ModelNode[] nodes) {
        super.updateNodes(nodes);
        TreePathUtils.expand(this.treeTable.getTree(), true, 1);
    }

    @Override
    public final String getTitle() {
        return "验证";
    }

    static ModelNodeHit hitForMessage(final ValidatorTransaction transaction, final ValidatorMessage message) {
        final Transaction source = transaction.getSource();
        final String decodedResponseBodyAsString = source.getDecodedResponseBodyAsString();
        final int line = (message.getLine() != null) ? message.getLine() : 0;
        final int column = (message.getCol() != null) ? message.getCol() : -1;
        int currentLine = 1;
        int lineStart = 0;
        // walk forward line by line until the message's line is reached or the text ends
        for (int nextLineStart = indexOfAny(decodedResponseBodyAsString, ValidatorMessageViewer.lineBreaks, 0); line > currentLine && nextLineStart != -1; nextLineStart = indexOfAny(decodedResponseBodyAsString, ValidatorMessageViewer.lineBreaks, lineStart)) {
            currentLine++;
            lineStart = nextLineStart;
        }
        if (line <= currentLine) {
            if (column != -1) {
                // The column is a zero-based offset from lineStart. If it reaches past the text,
                // the hit falls back to the line's first character.
                if (lineStart + column < decodedResponseBodyAsString.length()) {
                    return new ModelNodeHit(transaction, 8, lineStart + column, lineStart + column + 1, decodedResponseBodyAsString);
                }
                return new ModelNodeHit(transaction, 8, lineStart, lineStart + 1, decodedResponseBodyAsString);
            }
            else {
                final int lineEnd;
                if ((lineEnd = indexOfAny(decodedResponseBodyAsString, ValidatorMessageViewer.lineBreaks, lineStart)) != -1) {
                    return new ModelNodeHit(transaction, 8, lineStart, lineEnd, decodedResponseBodyAsString);
                }
                return new ModelNodeHit(transaction, 8, lineStart, decodedResponseBodyAsString.length(), decodedResponseBodyAsString);
            }
        }
        else {
            return new ModelNodeHit(transaction, 8, 0, 0, decodedResponseBodyAsString);
        }
    }

    // Returns the index just past the earliest separator found from fromIndex on, or -1 if there is none.
    static int indexOfAny(final String text, final String[] separators, final int fromIndex) {
        // Example: "ab\r\nc" from 0. "\n" is found at 3 and "\r\n" at 2 replaces it. "\r", also at
        // 2, does not, since only a strictly smaller index wins. The result is 2 + 2 = 4. With no
        // match, the result is -1 + 0 = -1.
        int bestIndex = -1;
        String bestSeparator = null;
        for (int length = separators.length, i = 0; i < length; ++i) {
            final String separator = separators[i];
            final int index;
            if ((index = text.indexOf(separator, fromIndex)) != -1 && (bestIndex == -1 || index < bestIndex)) {
                bestIndex = index;
                bestSeparator = separator;
            }
        }
        return bestIndex + ((bestSeparator != null) ? bestSeparator.length() : 0);
    }

    static {
        lineBreaks = new String[] { "\n", "\r\n", "\r" };
    }
}
