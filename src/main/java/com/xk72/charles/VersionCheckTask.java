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
  
  public VersionCheckTask(boolean flag) {
    automatic = flag;
  }
  
  @Override
  public final void run() {
    try {
      String s = MessageFormat.format("v={0}&jv={1}&jvn={2}&os={3}&osv={4}&int={5}",
              CharlesContext.getInstance().getVersionName(),
              com.xk72.charles.lib.UrlCodec.encode(System.getProperty("java.version")),
              com.xk72.charles.lib.UrlCodec.encode(System.getProperty("java.vendor")),
              com.xk72.charles.lib.UrlCodec.encode(System.getProperty("os.name")),
              com.xk72.charles.lib.UrlCodec.encode(System.getProperty("os.version")),
              automatic + "");
      URLConnection urlconnection = new URL(automatic ? "https://www.vendor.example/latest-auto.do" : "https://www.vendor.example/latest.do").openConnection();
      urlconnection.setDoInput(true);
      urlconnection.setDoOutput(true);
      try (OutputStreamWriter outputstreamwriter = new OutputStreamWriter(urlconnection.getOutputStream())) {
        outputstreamwriter.write(s);
      }
      String s1;
      if ((s1 = new BufferedReader(new InputStreamReader(urlconnection.getInputStream())).readLine()) != null && s1.length() > 0) {
        if (Character.isDigit(s1.charAt(0))) UpdateChecker.versionReceived(s1, automatic);
        else UpdateChecker.logger.warning("来自版本检查器的无效响应: " + s1);
      } else UpdateChecker.noVersionReceived(automatic);
    } catch (IOException ioexception) {
      // a failed version check is silently ignored
    }
  }
}
