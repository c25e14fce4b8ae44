package com.xk72.charles;

import com.xk72.charles.config.ProxyConfiguration$IntegrationConfiguration;
import com.xk72.charles.mozilla.MozillaProxySettings;

/**
 * 浏览器代理集成: 按代理设置把火狐浏览器指向本代理
 */
public final class ProxyIntegration {

    private ProxyIntegration() {
    }

    /**
     * @param startup 启动时只应用设置为"启动时启用"的集成
     */
    public static void apply(boolean startup) {
        ProxyConfiguration$IntegrationConfiguration firefox = CharlesContext.getInstance().getConfiguration()
                .getProxyConfiguration().getMozillaFirefoxConfiguration();
        if ((!startup || firefox.isEnableAtStartup()) && MozillaProxySettings.isAvailable()) {
            MozillaProxySettings.enableProxy();
        }
    }
}
