/*
 * Runnable that shows an information dialog over the owner's parentComponent, saying the saved
 * GitHub token is valid only for the current server.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JOptionPane;

final class GitHubTokenWarning implements Runnable {
   private GitHubSettingsPanel owner;

   GitHubTokenWarning(GitHubSettingsPanel owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      ExtendedJOptionPane.showMessage(this.owner.parentComponent, "您有一个已保存的当前GitHub服务器的授权令牌.此令牌对其他GitHub安装无效", "GitHub授权", JOptionPane.INFORMATION_MESSAGE);
   }
}
