package com.xk72.charles;

import java.util.TimerTask;

/** The licence timer's task: an unregistered session ends after its 30 minutes. */
final class RuleMatch extends TimerTask {
    private final CharlesContext context;

    RuleMatch(CharlesContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        context.info("Charles", "未注册的Charles会话已达到30分钟的限制, Charles将退出. 请注册Charles以继续使用.");
        context.exit(0, false);
    }
}
