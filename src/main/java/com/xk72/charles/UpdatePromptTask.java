/*
 * Asks the user whether to fetch a newly announced version. The first button opens a download
 * page, and the third records that version as ignored and saves the configuration.
 */
package com.xk72.charles;

final class UpdatePromptTask implements Runnable {
  private String version;
  
  UpdatePromptTask(String s) {
    version = s;
  }
  
  @Override
  public final void run() {
    int i;
    // The returned index follows the button array: 0 downloads, 1 does nothing, and 2 ignores.
    if ((i = CharlesContext.getInstance().options("新的Charles版本", "Charles v" + version + " 已发布.\n你现在想去网站下载吗?", "新的Charles版本已可用", 1, new String[]{"下载", "尚未", "忽略"}, "下载")) == 0) {
      // A version string that contains b anywhere, such as 4.2b1, selects the beta download page.
      if (version.indexOf("b") == -1) com.xk72.util.FileOpener.open("https://www.vendor.example/download/");
      else com.xk72.util.FileOpener.open("https://www.vendor.example/download/beta/");
    } else if (i == 2) {
      // The key includes the version, so each release gets its own ignored flag.
      CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("charles.update." + version, true);
      CharlesContext.getInstance().saveConfig();
    }
  }
}
