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
        context.info("调试代理", "未注册的会话已达到30分钟的限制, 本程序将退出. 请注册以继续使用.");
        // exit is refused while another is under way (a Quit prompt open); that one may be cancelled
        while (!context.exit(0, false)) {
            try {
                // Tries again once a second until an exit is accepted.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // When interrupted, it gives up without exiting.
                return;
            }
        }
    }
}
