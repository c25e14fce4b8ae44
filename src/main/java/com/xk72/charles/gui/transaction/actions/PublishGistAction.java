package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Publishes the requests and responses as a GitHub Gist with the token of the Gist settings, to
 * github.com or to the GitHub Enterprise location set there; the Gist's URL is shown and, when
 * the settings say so, opened.
 */
public class PublishGistAction extends AbstractAction {
    private static final Logger logger = Logger.getLogger(PublishGistAction.class.getName());
    private final ModelNode[] nodes;

    public PublishGistAction(ModelNode[] nodes) {
        super("发布 Gist");
        this.nodes = nodes;
    }

    public PublishGistAction(ModelNode node) {
        this(new ModelNode[]{node});
    }

    public void actionPerformed(ActionEvent e) {
        GistIntegrationConfiguration config = CharlesContext.getInstance().getConfiguration().getGistIntegrationConfiguration();
        // Without a token nothing is sent; the user is only told where to authorise.
        if (config.getAuthToken() == null) {
            ExtendedJOptionPane.showMessage(CharlesFrame.getInstance(), "发布前请先在 工具 > 发布Gist设置 中授权本程序使用您的 GitHub 帐户.",
                    "发布 Gist", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The transactions are collected here, before the background thread starts.
        List<Transaction> transactions = new NodeCollector().collect(nodes);
        // The upload runs off the event thread so the UI does not wait on the network. The result
        // dialog goes back to the event thread.
        new Thread(() -> {
            try {
                String url = publish(transactions, config);
                SwingUtilities.invokeLater(() -> published(url, config.isOpenGist()));
            } catch (IOException | URISyntaxException ex) {
                logger.log(Level.WARNING, "发布 Gist 失败", ex);
                // On failure the error is logged and reported, and no Gist URL is shown.
                CharlesContext.getInstance().error("发布 Gist 失败", ex.getMessage());
            }
        }, "发布 Gist").start();
    }

    private static void published(String url, boolean open) {
        // A read-only field, so the URL can be selected and copied.
        JTextField field = new JTextField(url, 40);
        field.setEditable(false);
        ExtendedJOptionPane.showMessage(CharlesFrame.getInstance(), new Object[]{"Gist 已发布:", field}, "发布 Gist", JOptionPane.INFORMATION_MESSAGE);
        // Opening is skipped where Desktop is unsupported. A browse failure is reported, but the
        // URL stays in the dialog.
        if (open && Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
                CharlesContext.getInstance().error("无法打开 Gist", e.getMessage());
            }
        }
    }

    /** The API root: api.github.com, or the Enterprise location with its /api/v3. */
    static String apiRoot(GistIntegrationConfiguration config) throws URISyntaxException {
        // With the Enterprise setting off or no URL given, the public API is used.
        if (!config.isEnterpriseGitHub() || config.getEnterpriseURL() == null) {
            return "https://api.github.com";
        }
        URI uri = GistIntegrationConfiguration.parseURL(config.getEnterpriseURL());
        String root = uri.getScheme() + "://" + uri.getAuthority();
        return "api.github.com".equalsIgnoreCase(uri.getHost()) ? root : root + "/api/v3";
    }

    /** Posts one file per request and per response; returns the Gist's html_url. */
    public static String publish(List<Transaction> transactions, GistIntegrationConfiguration config) throws IOException, URISyntaxException {
        JSONObject files = new JSONObject();
        long size = 0;
        int n = 1;
        for (Transaction t : transactions) {
            // Numbering keeps file names unique when there are several transactions:
            // 1-request.txt, 1-response.txt, 2-request.txt and so on. A single transaction gets no
            // prefix.
            String prefix = transactions.size() > 1 ? n++ + "-" : "";
            String request = text(t.getRequestHeader(), t.getDecodedRequestBodyAsString());
            String response = text(t.getResponseHeader(), t.getDecodedResponseBodyAsString());
            files.put(prefix + "request.txt", new JSONObject().put("content", request));
            // The request file is always added; the response file only when it has text.
            if (!response.isEmpty()) {
                files.put(prefix + "response.txt", new JSONObject().put("content", response));
            }
            // The size counts characters, not bytes.
            size += request.length() + response.length();
        }
        // A limit of 0 or below means no limit. 1024L keeps the product in long; for example, a
        // limit of 2 allows 2 × 1024 × 1024 = 2,097,152 characters.
        if (config.getPublishLimit() > 0 && size > config.getPublishLimit() * 1024L * 1024L) {
            throw new IOException("内容超出了发布限制 (" + config.getPublishLimit() + " MB)");
        }
        // Uses the first transaction's method and URL, plus a count of the rest. For example,
        // three transactions give "GET <url> (+2)".
        String description = transactions.isEmpty() ? "HTTP 会话" : "HTTP 会话: " + transactions.get(0).getMethod() + " " + transactions.get(0).toURL()
                + (transactions.size() > 1 ? " (+" + (transactions.size() - 1) + ")" : "");
        // The Gist is public unless the secret setting is on.
        byte[] body = new JSONObject().put("description", description).put("public", !config.isSecret())
                .put("files", files).toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(apiRoot(config) + "/gists").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "token " + config.getAuthToken());
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        int status = conn.getResponseCode();
        // Statuses of 400 and above are read from the error stream. That stream may be null, which
        // is taken as an empty reply.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        String reply = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // Both 201 and 200 count as success. Otherwise the error carries GitHub's "message" when
        // the reply is a JSON object, else the raw reply.
        if (status != HttpURLConnection.HTTP_CREATED && status != HttpURLConnection.HTTP_OK) {
            String message = reply.startsWith("{") ? new JSONObject(reply).optString("message", reply) : reply;
            throw new IOException("GitHub 返回 " + status + ": " + message);
        }
        return new JSONObject(reply).getString("html_url");
    }

    private static String text(Fields head, String body) {
        // A null header or body counts as empty text; the header comes before the body.
        return (head != null ? head.toString() : "") + (body != null ? body : "");
    }
}
