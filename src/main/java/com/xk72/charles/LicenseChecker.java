package com.xk72.charles;

/**
 * Registration state. Keys are judged by LicenseKeyRule; the tree holds no key rule, so its
 * stand-in refuses every key and the application always runs unregistered.
 */
public final class LicenseChecker {
    private static String registeredName;

    private LicenseChecker() {
    }

    /** Null when the key is accepted, else why it was refused. */
    public static synchronized String checkLicense(String name, String key) {
        if (name == null || name.trim().isEmpty() || key == null || key.trim().isEmpty()) {
            return "请输入注册名和许可证密钥.";
        }
        String error = LicenseKeyRule.check(name.trim(), key.trim());
        if (error == null) {
            registeredName = name.trim();
        }
        return error;
    }

    /** True if the key was accepted. */
    public static boolean register(String name, String key) {
        return checkLicense(name, key) == null;
    }

    public static synchronized void unregister() {
        registeredName = null;
    }

    public static synchronized boolean isRegistered() {
        return registeredName != null;
    }

    public static synchronized String getRegisteredName() {
        return registeredName;
    }
}
