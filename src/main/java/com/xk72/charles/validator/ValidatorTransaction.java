package com.xk72.charles.validator;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response sent to the W3C validator service (the Nu checker's JSON interface), shown with the
 * request and response of its source and the service's messages. A failure to validate is kept
 * as the transaction's exception.
 */
public class ValidatorTransaction extends Transaction {
    private static final long serialVersionUID = 1L;
    /** The validator service; here on this machine it is a stand-in reached by name resolution. */
    public static final String SERVICE_URL = "https://validator.w3.org/nu/?out=json";

    private final Transaction source;
    /**
     * Written last in validate, after errors and warnings, so a thread that sees complete also
     * sees both lists.
     */
    private volatile boolean complete;
    /**
     * Empty until validate has run.
     */
    private List<ValidatorMessage> errors = Collections.emptyList();
    private List<ValidatorMessage> warnings = Collections.emptyList();

    public ValidatorTransaction(Transaction source) {
        super(source);
        this.source = source;
        // Starts without an exception, so isFailed reflects only this validation.
        setException(null);
    }

    public Transaction getSource() {
        return source;
    }

    /** HTML, XHTML, XML and CSS responses can be validated. */
    public static boolean canValidate(Transaction t) {
        String type = t.getResponseHeader() != null ? HeaderFormatter.getMimeType(t.getResponseHeader()) : null;
        // A type containing "html" or "xml" qualifies, for example "application/xhtml+xml"; CSS
        // only as exactly "text/css".
        return t.hasResponseBody() && type != null && (type.contains("html") || type.contains("xml") || type.equals("text/css"));
    }

    public void validate() {
        validate(SERVICE_URL);
    }

    /** Posts the decoded response body with its content type and reads the messages. */
    void validate(String service) {
        List<ValidatorMessage> e = new ArrayList<>(), w = new ArrayList<>();
        try {
            // Falls back to text/html when the source has no content type.
            String type = HeaderFormatter.getContentType(source.getResponseHeader(), "text/html");
            HttpURLConnection conn = (HttpURLConnection) new URL(service).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            conn.setRequestProperty("User-Agent", "DebuggingProxy");
            byte[] body = source.getDecodedResponseBody();
            try (OutputStream out = conn.getOutputStream()) {
                // An empty body is posted when there is no decoded body.
                out.write(body != null ? body : new byte[0]);
            }
            int status = conn.getResponseCode();
            // Any status other than 200 fails the validation, with the status in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("验证服务返回 " + status + " " + conn.getResponseMessage());
            }
            String reply;
            try (InputStream in = conn.getInputStream()) {
                reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONArray messages = new JSONObject(reply).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                String kind = m.optString("type");
                // The line comes from lastLine; the column prefers firstColumn, then lastColumn,
                // and is null when both are absent.
                Integer line = m.has("lastLine") ? m.getInt("lastLine") : null;
                Integer col = m.has("firstColumn") ? Integer.valueOf(m.getInt("firstColumn")) : m.has("lastColumn") ? Integer.valueOf(m.getInt("lastColumn")) : null;
                // The service could not check the document, so the validation fails; messages read
                // before this one stay in the lists.
                if ("non-document-error".equals(kind)) {
                    throw new IOException(m.optString("message"));
                } else if ("error".equals(kind)) {
                    e.add(new ValidatorMessage(true, line, col, m.optString("message")));
                } else if ("warning".equals(m.optString("subType"))) {
                    w.add(new ValidatorMessage(false, line, col, m.optString("message")));
                }
            }
        } catch (IOException | JSONException ex) {
            // JSON errors are wrapped, so the kept exception is always an IOException.
            setException(ex instanceof IOException ? ex : new IOException("验证服务的回复无效: " + ex.getMessage(), ex));
        }
        // Also runs after a failure, so a failed transaction still ends up complete.
        errors = e;
        warnings = w;
        complete = true;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isFailed() {
        return getException() != null;
    }

    public boolean isValid() {
        // Warnings never make a transaction invalid; only errors and failure do.
        return complete && !isFailed() && errors.isEmpty();
    }

    public List<ValidatorMessage> getErrors() {
        return errors;
    }

    public List<ValidatorMessage> getWarnings() {
        return warnings;
    }

    public int getErrorCount() {
        return errors.size();
    }

    public int getWarningCount() {
        return warnings.size();
    }

    @Override
    public String toString() {
        return String.valueOf(toURL());
    }
}
