/*
 * Rejects requests whose location the blacklist tool has selected: a matching event is tagged with
 * the tool's name and then stopped by throwing, so unmatched requests pass through untouched.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

final class BlacklistFilter extends ProxyAdapter implements CharlesToolFilter {
    private BlacklistTool blacklistTool;

    private BlacklistFilter(BlacklistTool blacklistTool) {
        this.blacklistTool = blacklistTool;
    }

    public final void update(Configuration configuration) {
    }

    public final void receivedRequestHeader(ProxyEvent event) throws ProxyAbortException, ProxyDenyException {
        if (this.blacklistTool.isSelectedLocation(event.toLocation())) {
            event.addTag(this.blacklistTool.getName());
            // Action 1 raises ProxyDenyException and any other value raises ProxyAbortException;
            // the tag is added first, so the event is labeled either way.
            if (((BlacklistTool$BlacklistConfiguration) this.blacklistTool.getConfiguration()).getAction() == 1) {
                throw new ProxyDenyException("阻止 " + event.toString() + " - 返回错误响应");
            } else {
                throw new ProxyAbortException("阻止 " + event.toString() + " - 连接断开");
            }
        }
    }

    public final int getOrder() {
        return 50;
    }

    /**
     * Package-visible constructor that ignores the byte argument and hands the tool to the private
     * constructor.
     */
    BlacklistFilter(BlacklistTool blacklistTool, byte unused) {
        this(blacklistTool);
    }
}
