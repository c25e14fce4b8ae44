/*
 * Lets through only requests whose location the whitelist tool has selected: every other request
 * is tagged with the tool's name and stopped by throwing.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

final class WhitelistFilter extends ProxyAdapter implements CharlesToolFilter {
    private WhitelistTool whitelistTool;

    private WhitelistFilter(WhitelistTool whitelistTool) {
        this.whitelistTool = whitelistTool;
    }

    public final void update(Configuration configuration) {
    }

    public final void receivedRequestHeader(ProxyEvent proxyEvent) throws ProxyAbortException, ProxyDenyException {
        if (!whitelistTool.isSelectedLocation(proxyEvent.toLocation())) {
            proxyEvent.addTag(this.whitelistTool.getName());
            // Action 1, the settings panel's "return 403 response" choice, raises
            // ProxyDenyException; 0 ("disconnect") and any other value raise ProxyAbortException.
            if (((WhitelistTool$WhitelistConfiguration) this.whitelistTool.getConfiguration()).getAction() == 1) {
                throw new ProxyDenyException("不允许 " + proxyEvent.toString() + " - 返回错误响应");
            } else {
                throw new ProxyAbortException("不允许 " + proxyEvent.toString() + " - 连接断开");
            }
        }
    }

    public final int getOrder() {
        return 60;
    }

    /**
     * Package-visible constructor that ignores the byte argument and hands the tool to the private
     * constructor.
     */
    WhitelistFilter(WhitelistTool whitelistTool, byte unused) {
        this(whitelistTool);
    }
}
