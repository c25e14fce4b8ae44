/*
 * Registers a terminate hook by looking up `TerminationImpl` by name at runtime and calling its
 * static registration method through reflection. Any failure, including a class that cannot be
 * found, is logged at SEVERE and swallowed, so callers such as `CharlesContext` continue.
 */
package com.xk72.charles;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 通过反射向TerminationImpl注册终止钩子。
 */
public final class TerminationHookRegistrar {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.Termination");

    /**
     * 尝试注册终止钩子，失败时记录日志。
     *
     * @param hook 要注册的钩子实例。
     */
    public static void registerTerminationHook(TerminateHook hook) {
        try {
            Class<?> cls = Class.forName("com.xk72.charles.TerminationImpl");
            Method method = cls.getMethod("registerTerminateHook", TerminateHook.class);
            // A null receiver works because `registerTerminateHook` is looked up as a static
            // method taking one `TerminateHook`.
            method.invoke(null, hook);
        } catch (Throwable e) {
            // `Throwable` is caught, so errors as well as exceptions are logged here rather than
            // thrown to the caller.
            logger.log(Level.SEVERE, "无法注册终止挂钩: " + e.getMessage());
        }
    }
}
