/*
 * Reports the running version, together with the Java and OS properties, as a form posted to one
 * of two endpoints chosen by whether the check is automatic, then reads one line of reply. A reply
 * that starts with a digit goes to UpdateChecker.versionReceived, an empty or missing line goes to
 * noVersionReceived, and anything else is logged as a warning. An IOException ends the check with
 * no report.
 */
package com.xk72.charles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

final class VersionCheckTask implements Runnable {
  private final boolean automatic;
  
  public VersionCheckTask(boolean automatic) {
    this.automatic = automatic;
  }
  
  @Override
  public final void run() {
    try {
      // The int field carries automatic as the text true or false.
      String form = MessageFormat.format("v={0}&jv={1}&jvn={2}&os={3}&osv={4}&int={5}",
              CharlesContext.getInstance().getVersionName(),
              com.xk72.charles.lib.UrlCodec.encode(System.getProperty("java.version")),
              com.xk72.charles.lib.UrlCodec.encode(System.getProperty("java.vendor")),
              com.xk72.charles.lib.UrlCodec.encode(System.getProperty("os.name")),
              com.xk72.charles.lib.UrlCodec.encode(System.getProperty("os.version")),
              automatic + "");
      URLConnection connection = new URL(automatic ? "https://www.vendor.example/latest-auto.do" : "https://www.vendor.example/latest.do").openConnection();
      connection.setDoInput(true);
      // Enabling output makes an HTTP connection send the form as a POST body.
      connection.setDoOutput(true);
      // Closing the writer before reading completes the request body.
      try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
        writer.write(form);
      }
      String version;
      if ((version = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine()) != null && version.length() > 0) {
        // For example, a reply of 4.6.2 is passed on, while a reply such as an HTML page starting
        // with < is only logged.
        if (Character.isDigit(version.charAt(0))) UpdateChecker.versionReceived(version, automatic);
        else UpdateChecker.logger.warning("来自版本检查器的无效响应: " + version);
      } else UpdateChecker.noVersionReceived(automatic);
    } catch (IOException e) {
      // a failed version check is silently ignored
    }
  }
}
