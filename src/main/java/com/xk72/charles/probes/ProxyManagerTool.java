package com.xk72.charles.probes;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

/** Notes on each exchange that went through an external proxy which one it was. */
public class ProxyManagerTool extends ProxyAdapter {
    @Override
    public void connectedToRemote(ProxyEvent event) {
        if (event.getExternalProxyProtocol() != null) {
            // TransactionUtils reads this same key as the notes, so this text shows in the
            // transaction's notes.
            event.addToListAttribute("com.xk72.charles.NOTES", "通过外部 " + event.getExternalProxyProtocol().toUpperCase() + " 代理 "
                    + event.getProxyAddress().getHostAddress() + ":" + event.getProxyPort());
        }
    }
}
