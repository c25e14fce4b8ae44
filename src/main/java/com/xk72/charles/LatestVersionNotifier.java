/*
 * Runnable that posts an info message through the shared context, saying the installed version is
 * already the latest.
 */
package com.xk72.charles;

final class LatestVersionNotifier implements Runnable {    
    @Override
    public final void run() {
        CharlesContext context = CharlesContext.getInstance();
        context.info("Charles更新检查", "你拥有最新版本的Charles.");
    }
}
