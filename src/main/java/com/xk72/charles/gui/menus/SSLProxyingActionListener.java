package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Start or stop SSL proxying. */
final class SSLProxyingActionListener implements ActionListener {
    private final ProxyConfiguration configuration;
    private final CharlesContext context;

    SSLProxyingActionListener(ProxyMenu menu, ProxyConfiguration configuration, CharlesContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public void actionPerformed(ActionEvent e) {
        configuration.setDecryptSSL(!configuration.isDecryptSSL());
        context.getProxyManager().applyChanges();
    }
}
