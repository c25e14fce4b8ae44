/*
 * Turns a transaction's request into a curl command line and hands it over as clipboard text. It
 * walks the request headers once, dropping hop-by-hop and encoding headers, and notes two things
 * along the way: whether the body is URL-encoded form data and whether compression was accepted.
 * These choose between --data and --data-binary and add --compressed. Each header, the body, the
 * method and the URL are single-quoted after shellEscape.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http2.Http2Fields;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class CopyToClipboardAction$CurlCommand extends CopyToClipboardAction
{
  /**
   * Held in lower case and matched against the lower-cased header name.
   */
  private static final Set<String> IGNORED_HEADERS = new HashSet<>();
  private final Transaction transaction;

  public CopyToClipboardAction$CurlCommand(Transaction transaction)
  {
    super("复制 cURL 请求");
    IGNORED_HEADERS.add("Content-Length".toLowerCase());
    IGNORED_HEADERS.add("Transfer-Encoding".toLowerCase());
    IGNORED_HEADERS.add("Connection".toLowerCase());
    IGNORED_HEADERS.add("Content-Encoding".toLowerCase());
    IGNORED_HEADERS.add("Accept-Encoding".toLowerCase());
    this.transaction = transaction;
  }

  protected Transferable getBody() throws IOException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("curl ");
    boolean isFormData = false;
    boolean compressed = false;
    Fields fields = transaction.getRequestHeader();
    // HTTP/2 carries the host and cookies outside ordinary fields, so they are emitted here from
    // getHost and getCookies. The loop skips them to avoid duplicates.
    if (fields instanceof Http2Fields) {
      sb.append("--http2 ");
      sb.append("-H 'Host").append(": ").append(shellEscape(fields.getHost())).append("' ");
      String cookies = fields.getCookies();
      if (cookies != null)
        sb.append("-H 'Cookie").append(": ").append(shellEscape(cookies)).append("' ");
    }
    for (int i = 0; i < fields.getFieldCount(); i++) {
      String fieldName = fields.getFieldName(i);
      // Ignored headers are never copied. Accept-Encoding containing gzip or deflate becomes
      // --compressed instead.
      if (IGNORED_HEADERS.contains(fieldName.toLowerCase())) {
        if (fieldName.equalsIgnoreCase("Accept-Encoding")) {
          String value = fields.getFieldValue(i);
          if (value.contains("gzip") || value.contains("deflate"))
            compressed = true;
        }
        continue;
      }
      // HTTP/2 pseudo-headers such as :method start with a colon and are skipped along with Host
      // and Cookie.
      if (fields instanceof Http2Fields && (fieldName.startsWith(":") || fieldName.equalsIgnoreCase("Host") || fieldName.equalsIgnoreCase("Cookie")))
        continue;

      // This needs an exact name and an exact value. "content-type", or a value with a charset
      // suffix, is copied as a normal header and the body goes out with --data-binary.
      if (transaction.hasRequestBody() && "Content-Type".equals(fieldName) && "application/x-www-form-urlencoded".equals(fields.getFieldValue(i)))
        isFormData = true;
      else {
        sb.append("-H '").append(shellEscape(fieldName));
        String fieldValue = fields.getFieldValue(i);
        // A header with no value is written as Name; with no colon.
        if (fieldValue == null) {
          sb.append(";");
        } else
          sb.append(": ").append(shellEscape(fieldValue));
        sb.append("' ");
      }
    }
    // Form bodies use --data and all others use --data-binary. Either way the decoded body is
    // quoted as one argument.
    if (transaction.hasRequestBody()) {
      if (isFormData)
        sb.append("--data ");
      else {
        sb.append("--data-binary ");
      }
      appendQuoted(sb, transaction.getDecodedRequestBodyAsString());
      sb.append(' ');
      // curl sends POST for a --data body by default, so -X is added only for other methods.
      if (!"POST".equals(transaction.getMethod()))
        sb.append("-X '").append(shellEscape(transaction.getMethod())).append("' ");
    }
    else if (!"GET".equals(transaction.getMethod())) {
      // Without a body curl defaults to GET, so only other methods need -X.
      sb.append("-X '").append(shellEscape(transaction.getMethod())).append("' ");
    }
    if (compressed)
      sb.append("--compressed ");
    // The URL comes last, quoted and escaped like every other argument.
    String url = transaction.toURL().toExternalForm();
    sb.append("'");
    sb.append(shellEscape(url));
    sb.append("'");
    return new StringSelection(sb.toString());
  }

  private static void appendQuoted(StringBuilder sb, String str)
  {
    // single quotes keep the shell from expanding $, ` and \ in the body
    sb.append('\'').append(shellEscape(str)).append('\'');
  }

  /** Escapes single quotes for use inside a single-quoted shell argument. */
  private static String shellEscape(String str)
  {
    // Each quote becomes '\'' (close, escaped quote, reopen), so it's becomes it'\''s. Null passes
    // through unchanged.
    return str == null ? null : str.replace("'", "'\\''");
  }
}
