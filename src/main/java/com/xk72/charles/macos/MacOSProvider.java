/*
 * Chooses and caches the one MacOSIntegration the program uses: OkjK when it can be built by
 * reflection, otherwise qNIK. isMacOSAvailable goes through getInstance, so its first call may
 * create that instance. checkForUpdates is a separate static entry that runs the auto-updater's
 * check.
 */
package com.xk72.charles.macos;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MacOS集成提供者
 * 核心功能：动态加载MacOS集成实现，优先使用图形界面实现，失败时退回基础实现
 */
public final class MacOSProvider
{
    // 日志记录器，用于记录MacOS集成相关的操作日志
    private static final Logger logger = Logger.getLogger("com.xk72.charles.macos.MacOSManager");
    
    // 单例实例，确保整个应用中只存在一个MacOS集成实例
    private static MacOSIntegration instance;

    /**
     * 检查当前环境是否支持MacOS集成
     * @return true表示支持MacOS集成功能, false表示不支持
     */
    public static boolean isMacOSAvailable()
    {
        // Any Throwable yields false, including the RuntimeException that getInstance throws when
        // neither class can be built.
        try
        {
            // 检查基础MacOS集成实现类是否存在
            Class.forName("com.xk72.charles.macos.qNIK");
            // 检查当前系统是否为MacOS
            return getInstance().isMacOS();
        }
        catch (Throwable e)
        {
            // 如果加载类失败,说明不支持MacOS集成
            return false;
        }
    }

    /**
     * 获取MacOS集成实例(单例模式)
     * @return MacOS集成实例,图形界面实现不可用时返回基础实现
     */
    public static synchronized MacOSIntegration getInstance()
    {
        // Once set under the class lock, instance is never cleared, so the first successful load
        // fixes the implementation for the rest of the run.
        if (instance == null)
        {
            try
            {
                // 首先尝试加载图形界面模式的实现类
                instance = (MacOSIntegration)Class.forName("com.xk72.charles.macos.gui.OkjK").getDeclaredConstructor().newInstance();
            }
            catch (Throwable e)
            {
                logger.log(Level.FINE, "无法加载macOS图形用户界面支持", e);
            }
            
            if (instance == null)
            {
                try
                {
                    // 如果图形界面模式加载失败,则使用基础实现
                    instance = (MacOSIntegration)Class.forName("com.xk72.charles.macos.qNIK").getDeclaredConstructor().newInstance();
                }
                catch (Throwable e)
                {
                    // Only the message is carried into the RuntimeException.
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
        return instance;
    }

    /** The Help menu's update check on macOS: the same check as elsewhere, its failure reported. */
    public static void checkForUpdates()
    {
        try
        {
            com.xk72.charles.CharlesContext.getInstance().getAutoUpdater().checkNow();
        }
        catch (java.io.IOException e)
        {
            // Only IOException is caught and shown; other exceptions from checkNow reach the
            // caller.
            com.xk72.charles.CharlesContext.getInstance().error("检查更新", e.getMessage());
        }
    }
}
