/*
 * qNIK switches the system proxy on and off through MacOSNative futures and first snapshots the
 * prior settings so they can be restored. It notifies listeners of every proxyEnabled change. It
 * also hooks application events through Desktop and adds full-screen support by reflection on
 * com.apple.eawt. Enabling runs in a fixed order: the helper is checked, and installation may be
 * offered. The snapshot is then saved once, and only then are the proxies applied. savedProxies
 * and proxyEnabled are shared between enableProxies and restoreProxies.
 */
package com.xk72.charles.macos;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.StartupConfiguration;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * qNIK - MacOS系统集成实现类
 * 核心功能：
 * 1. 实现系统代理设置
 * 2. 管理代理的启用/禁用状态
 * 3. 保存和恢复原有代理配置
 * 4. 窗口全屏支持
 */
public class qNIK implements MacOSIntegration
{
    // 日志记录器，用于记录MacOS集成相关的操作日志
    static final Logger logger = Logger.getLogger("com.xk72.charles.macos.MacOSImpl");

    // 保存原有的系统代理配置，用于恢复
    private String savedProxies;
    
    // 当前Charles是否已启用系统代理
    private boolean proxyEnabled;

    // 属性变更支持类，用于在代理状态变化时通知监听者
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(qNIK.class);

    /**
     * 添加代理状态变更监听器
     * @param listener 监听器实例
     */
    @Override
    public final synchronized void addPropertyChangeListener(final PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * 添加特定属性的代理状态变更监听器
     * @param propertyName 属性名称
     * @param listener 监听器实例
     */
    @Override
    public final synchronized void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * 检查系统代理是否已启用
     * @return true表示Charles已启用系统代理
     */
    @Override
    public final boolean isProxyEnabled()
    {
        // Reflects only the last setProxyEnabled call; it is not read back from the system
        // settings.
        return proxyEnabled;
    }

    /**
     * 设置代理启用状态并通知监听者
     * @param proxyEnabled 新的代理状态
     */
    private void setProxyEnabled(final boolean proxyEnabled)
    {
        this.proxyEnabled = proxyEnabled;
        // The old value is always the negation of the new one, so an event fires even when the
        // state did not change, for example when an enable fails while already disabled.
        changeSupport.firePropertyChange("proxyEnabled", !proxyEnabled, proxyEnabled);
    }

    /**
     * 检查当前系统是否为MacOS
     * @return true表示当前运行在MacOS系统上
     */
    @Override
    public final boolean isMacOS()
    {
        // Case-insensitive substring test on os.name: "Mac OS X" lowercases to "mac os x", which
        // contains "mac".
        return System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
    }

    /**
     * 添加MacOS特定的应用程序事件监听器
     * @param listener 应用程序事件监听器
     * @return 创建的事件处理器实例
     */
    @Override
    public final AppEventHandler addAppEventListener2(final MacAppMenuListener listener)
    {
        // The returned handler is the handle that removeAppEventListener2 needs, since removal
        // uses the listener object taken from it.
        final AppEventHandler callback = new AppEventHandler(new AppEventCallback(this, listener));
        Desktop.getDesktop().addAppEventListener(callback.getListener());
        return callback;
    }

    /**
     * 移除已注册的MacOS应用程序事件监听器
     * @param callback 要移除的事件处理器
     */
    @Override
    public final void removeAppEventListener2(final AppEventHandler callback)
    {
        Desktop.getDesktop().removeAppEventListener(callback.getListener());
    }

    /**
     * 测试Charles代理助手工具是否可用
     * @return true表示代理助手可用，false表示需要安装或不可用
     * 实现原理：调用MacOSNative检查代理助手状态，最多等待5秒
     */
    private boolean testProxyHelper()
    {
        try
        {
            // Waits at most five seconds; a null or false result goes straight to the install
            // prompt.
            Boolean helperAvailable = MacOSNative.isProxyHelperAvailable().get(5, TimeUnit.SECONDS);
            if (Boolean.TRUE.equals(helperAvailable))
                return true;
            return promptProxyHelperInstall();
        }
        catch (InterruptedException | ExecutionException e)
        {
            logger.log(Level.SEVERE, "macOS testProxyHelper 失败", e);
            return false;
        }
        catch (TimeoutException e)
        {
            // A timeout is treated like an unavailable helper and offers installation, whereas an
            // interrupt or a failed check returns false without asking.
            logger.info("超时测试,代理助手是否可用");
            return promptProxyHelperInstall();
        }
    }

    private static boolean promptProxyHelperInstall()
    {
        // Only YES_OPTION, the first offered choice, installs; any other result falls through to
        // the decline path below.
        final int result = CharlesContext.getInstance().options("自动MacOS代理配置",
            "Charles 可以自动配置您的网络设置, 以便与 Charles 一起使用." +
            "这要求您向Charles代理设置应用程序授予权限." +
            "你只需要做一次." +
            "你想现在就设置吗?", "允许自动MacOS代理配置", JOptionPane.YES_NO_OPTION,
            new String[] { "授予特权", "尚未" }, "授予特权");
        if (result == JOptionPane.YES_OPTION)
        {
            try
            {
                logger.info("正在安装macOS代理助手");
                MacOSNative.installProxyHelper();
                logger.info("已安装macOS代理助手");
                try
                {
                    // Pauses one second after installing before reporting success; an interrupt
                    // during the pause is ignored and true is still returned.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored)
                {}
                return true;
            }
            catch (MacOSNative.MacOSProxyHelperException e)
            {
                // An installer failure is shown to the user and returns false before the startup
                // setting below is touched.
                CharlesContext.getInstance().error("自动MacOS代理配置", e.getMessage());
                return false;
            }
        }
        // Declining turns off the enable-at-startup option if it was on, tells the user, and saves
        // the configuration.
        if (CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getMacOSXConfiguration().isEnableAtStartup())
        {
            CharlesContext.getInstance().info("自动MacOS代理配置", "自动MacOS代理配置现在已关闭.您可以在代理菜单的代理设置中重新启用此功能.");
            CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getMacOSXConfiguration().setEnableAtStartup(false);
            CharlesContext.getInstance().saveConfig();
        }
        return false;
    }


    private static String joinBypassList(final List<String> bypassList)
    {
        // A null or empty list gives an empty string.
        if (bypassList == null || bypassList.isEmpty())
        {
            return "";
        }
        final StringBuffer buff = new StringBuffer();
        for (int i = 0; i < bypassList.size(); i++)
        {
            buff.append(bypassList.get(i));
            buff.append(' ');
        }
        // Entries are joined by single spaces and the trailing space is cut: ["localhost",
        // "*.local"] becomes "localhost *.local".
        return buff.substring(0, buff.length() - 1);
    }

    @Override
    public final void enableProxies(int httpPort, int httpsPort, List<String> bypassList)
    {
        // On every early exit and failure below, proxyEnabled is set false and listeners are
        // notified.
        if (!testProxyHelper())
        {
            logger.log(Level.INFO, "macOS代理助手不可用,因此无法启用macOS代理");
            setProxyEnabled(false);
            return;
        }
        // The snapshot is taken only while none is held, and restoreProxies does not clear it.
        // Later enables therefore keep the settings captured before the first enable, not the
        // proxy settings this class applied.
        if (savedProxies == null)
        {
            boolean ok = saveCurrentProxies();
            if (!ok)
            {
                setProxyEnabled(false);
                return;
            }
        }
        try
        {
            List<String> bypass = addOnePasswordBypass(bypassList);
            final Future<?> future = MacOSNative.enableProxies(httpPort, httpsPort, joinBypassList(bypass));
            // Blocks until the native call completes; an exception from it lands in the catch and
            // leaves the proxy marked disabled.
            future.get();
            setProxyEnabled(true);
        }
        catch (InterruptedException | ExecutionException e)
        {
            logger.log(Level.WARNING, e.toString(), e);
            setProxyEnabled(false);
        }
    }

    /**
     * Builds a fresh list, so the caller's list is never modified, and null is treated as empty.
     * When one of the checked application bundles exists, eleven fixed loopback host:port entries
     * are appended after the caller's entries.
     */
    private List<String> addOnePasswordBypass(List<String> bypassList)
    {
        final List<String> combined = new ArrayList<String>();
        if (bypassList != null)
        {
            combined.addAll(bypassList);
        }
        // 检测到1Password时为其本地端口添加绕过规则
        if (isOnePasswordInstalled())
        {
            logger.info("找到1Password,添加代理绕过规则以避免干扰1Password浏览器扩展");
            combined.add("127.0.0.1:6258");
            combined.add("127.0.0.1:6263");
            combined.add("127.0.0.1:10191");
            combined.add("127.0.0.1:14821");
            combined.add("127.0.0.1:24861");
            combined.add("127.0.0.1:25007");
            combined.add("127.0.0.1:38151");
            combined.add("127.0.0.1:46360");
            combined.add("127.0.0.1:49801");
            combined.add("127.0.0.1:55730");
            combined.add("127.0.0.1:59483");
        }
        return combined;
    }

    private static boolean isOnePasswordInstalled()
    {
        // True as soon as any of ten bundle paths exists, checked first under /Applications and
        // then under the Applications folder in the user's home directory.
        return new File("/Applications/1Password 7.app").exists() ||
        new File("/Applications/1Password 6.app").exists() ||
        new File("/Applications/1Password 5.app").exists() ||
        new File("/Applications/1Password 4.app").exists() ||
        new File("/Applications/1Password.app").exists() ||
        new File(System.getProperty("user.home") + "/Applications/1Password 7.app").exists() ||
        new File(System.getProperty("user.home") + "/Applications/1Password 6.app").exists() ||
        new File(System.getProperty("user.home") + "/Applications/1Password 5.app").exists() ||
        new File(System.getProperty("user.home") + "/Applications/1Password 4.app").exists() ||
        new File(System.getProperty("user.home") + "/Applications/1Password.app").exists();
    }

    private boolean saveCurrentProxies()
    {
        try
        {
            // Blocks without a timeout; a null snapshot counts as failure and leaves savedProxies
            // unset, so enableProxies stops before changing anything.
            String state = MacOSNative.dumpProxies().get();
            if (state != null)
            {
                savedProxies = state;
                return true;
            }
            logger.severe("无法保存macOS代理");
            return false;
        }
        catch (InterruptedException | ExecutionException e)
        {
            logger.log(Level.SEVERE, "MaOS保存代理失败", e);
            return false;
        }
    }

    @Override
    public final void restoreProxies()
    {
        // Does nothing unless a snapshot exists and proxyEnabled is set. The state flips to
        // disabled only when the native restore reports TRUE; failures are only logged.
        if (savedProxies != null && proxyEnabled)
        {
            try
            {
                logger.info("恢复代理设置");
                Boolean result = MacOSNative.restoreProxies(savedProxies).get();
                if (Boolean.TRUE.equals(result))
                    setProxyEnabled(false);
                else
                    logger.log(Level.WARNING, "恢复macOS代理失败");
            }
            catch (InterruptedException | ExecutionException e)
            {
                logger.log(Level.WARNING, e.toString(), e);
            }
        }
    }

    @Override
    public final void enableFullScreen(final Window window, final StartupConfiguration config)
    {
        try
        {
            // If a com.apple.eawt class is missing or any reflective call fails, the catch below
            // logs a warning and the window gets no full-screen support.
            final Class<?> utils = Class.forName("com.apple.eawt.FullScreenUtilities");
            Method setWindowCanFullScreen = utils.getMethod("setWindowCanFullScreen", new Class[]{ Window.class, Boolean.TYPE });
            setWindowCanFullScreen.invoke(utils, new Object[]{ window, Boolean.TRUE });

            final Class<?> fullscreenlistener = Class.forName("com.apple.eawt.FullScreenListener");
            // The dynamic proxy records enter and exit events in the startup configuration; every
            // other method called on it returns null.
            InvocationHandler handler = (proxy, method, args) -> {
                switch (method.getName()) {
                    case "windowEnteredFullScreen":
                        config.setFullscreen(true);
                        return null;
                    case "windowExitedFullScreen":
                        config.setFullscreen(false);
                        return null;
                    default:
                        return null;
                }
            };
            Object listener = Proxy.newProxyInstance(fullscreenlistener.getClassLoader(), new Class[]{ fullscreenlistener }, handler);

            Method addFullScreenListenerTo = utils.getMethod("addFullScreenListenerTo", new Class[]{ Window.class, fullscreenlistener });
            addFullScreenListenerTo.invoke(utils, new Object[]{ window, listener });

            // 恢复上次保存的全屏状态,在事件队列中稍后执行
            if (config.isFullscreen())
            {
                SwingUtilities.invokeLater(new FullScreenEnterTask(this, window));
            }
        }
        catch (Throwable e)
        {
            logger.log(Level.WARNING, "无法启用全屏模式", e);
        }
    }

    @Override
    public final Action createFullScreenAction(final Window window)
    {
        // Each call makes a new action bound to the given window; it toggles through the
        // Application object, not through the listener registered in enableFullScreen.
        return new AbstractAction("切换全屏")
        {
            public void actionPerformed(final ActionEvent e)
            {
                toggleFullScreen(window);
            }
        };
    }

    private static void toggleFullScreen(final Window window)
    {
        try
        {
            final Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
            // getApplication is static, so it is invoked with a null receiver;
            // requestToggleFullScreen is looked up on the runtime class of the returned object.
            final Object macInstance = applicationClass.getMethod("getApplication").invoke(null);
            final Method requestToggleFullScreen = macInstance.getClass().getMethod("requestToggleFullScreen", Window.class);
            requestToggleFullScreen.invoke(macInstance, window);
        }
        catch (Throwable e)
        {
            // Failures are logged and swallowed, so the action does nothing visible where these
            // classes are unavailable.
            logger.log(Level.WARNING, "切换全屏模式失败", e);
        }
    }
}
