package com.xk72.csv;

import java.io.PrintWriter;

/**
 * Writes comma-separated rows (RFC 4180): fields holding a comma, quote or line break are quoted,
 * quotes doubled; a null field is empty; rows end with CRLF.
 */
public class CsvWriter {
    private final PrintWriter out;
    private boolean rowStarted;

    public CsvWriter(PrintWriter out) {
        this.out = out;
    }

    public void writeField(Object value) {
        // A comma goes before every field except the first in a row.
        if (rowStarted) {
            out.print(',');
        }
        rowStarted = true;
        // A null field leaves nothing between the commas: a, null, b gives "a,,b".
        if (value == null) {
            return;
        }
        String text = value.toString();
        if (text.indexOf(',') != -1 || text.indexOf('"') != -1 || text.indexOf('\n') != -1 || text.indexOf('\r') != -1) {
            out.print('"');
            // Quotes are doubled inside the quoted field: say "hi" becomes "say ""hi""".
            out.print(text.replace("\"", "\"\""));
            out.print('"');
        } else {
            out.print(text);
        }
    }

    public void writeEmptyField() {
        writeField(null);
    }

    public void endRow() {
        // Resets rowStarted, so the next row starts without a comma.
        out.print("\r\n");
        rowStarted = false;
    }

    /** Flushes the rows written; the stream stays open. */
    public void finish() {
        out.flush();
    }
}
