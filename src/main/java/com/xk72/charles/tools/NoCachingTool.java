package com.xk72.charles.tools;

import com.xk72.proxy.ProxyEvent;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/** Takes the cache headers out of requests and responses so every exchange reaches the server. */
public class NoCachingTool extends AbstractSimpleFilterTool {

    public NoCachingTool() {
        super("禁用缓存");
    }

    @Override
    public KeyStroke getAccelerator() {
        // The menu shortcut key plus Alt plus N.
        return KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new NoCachingTool$NoCachingFilter(getName()) {
            @Override
            public boolean isActiveFor(ProxyEvent event) {
                // The filter acts only on events for which matches returns true.
                return matches(event);
            }
        };
    }

    @Override
    protected String getBlurb() {
        return "禁止缓存下列位置的响应.";
    }

    @Override
    protected String getHelp() {
        return "从请求中删除 If-Modified-Since 和 If-None-Match, 添加 Pragma: no-cache 和 Cache-Control: no-cache; 从响应中删除 Expires, Last-Modified 和 ETag.";
    }
}
