/*
 * Installs a hook for each of the TERM and INT signals, each through its own SignalHookInstaller
 * wrapping the same handler.
 */
package com.xk72.charles;

import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.Signal;

/**
 * 为 TERM 和 INT 信号注册应用程序终止时要运行的任务。
 */
public class TerminationImpl {

    private static final Logger LOG = Logger.getLogger(TerminationImpl.class.getName());

    /**
     * 注册应用程序终止时要运行的新 TerminationHandler。
     * 
     * @param handler 应用程序终止时要运行的任务。
     */
    public static void registerTerminateHook(final TerminateHook handler) {
        try {
            // If installing for TERM throws, INT is never attempted. Any failure is logged as
            // SEVERE and not rethrown.
            new SignalHookInstaller(handler).install(new Signal("TERM"));
            new SignalHookInstaller(handler).install(new Signal("INT"));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "无法安装终止挂钩: " + t, t);
        }
    }
}
