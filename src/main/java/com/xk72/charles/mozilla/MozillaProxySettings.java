package com.xk72.charles.mozilla;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration$IntegrationConfiguration;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Points Firefox at this proxy by writing its proxy preferences into the profile's user.js (read
 * when Firefox starts); disabling removes the lines again, and the values Firefox saved from them
 * in prefs.js. The profile is the one set in the proxy settings, else the default one in
 * profiles.ini.
 */
public final class MozillaProxySettings {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.mozilla.MozillaProxySettings");
    private static final String MARK = " // debugging proxy";
    private static final PropertyChangeSupport support = new PropertyChangeSupport(MozillaProxySettings.class);

    private MozillaProxySettings() {
    }

    private static File firefoxDir() {
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac")) {
            return new File(home, "Library/Application Support/Firefox");
        } else if (os.contains("win")) {
            return new File(System.getenv().getOrDefault("APPDATA", home), "Mozilla/Firefox");
        }
        return new File(home, ".mozilla/firefox");
    }

    /** The profile directory in use, or null when none is found. */
    static File getProfile() {
        String configured = CharlesContext.getInstance() != null && CharlesContext.getInstance().getConfiguration() != null
                ? CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getFirefoxProfilePath() : null;
        if (configured != null && configured.length() > 0) {
            return new File(configured);
        }
        File ini = new File(firefoxDir(), "profiles.ini");
        if (!ini.isFile()) {
            return null;
        }
        try {
            String path = null;
            boolean relative = true;
            String first = null;
            boolean firstRelative = true;
            boolean isDefault = false;
            for (String line : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("[")) {
                    if (path != null && isDefault) {
                        break;
                    }
                    if (first == null && path != null) {
                        first = path;
                        firstRelative = relative;
                    }
                    path = null;
                    relative = true;
                    isDefault = false;
                } else if (line.trim().equals("Default=1")) {
                    isDefault = true;
                } else if (line.startsWith("Path=")) {
                    path = line.substring(5).trim();
                } else if (line.startsWith("IsRelative=")) {
                    relative = !line.endsWith("0");
                }
            }
            if ((!isDefault || path == null) && first != null) {
                path = first;
                relative = firstRelative;
            }
            return path == null ? null : relative ? new File(firefoxDir(), path) : new File(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isAvailable() {
        return getProfile() != null;
    }

    public static boolean isValidProfile(File dir) {
        return dir.isDirectory() && new File(dir, "prefs.js").isFile();
    }

    public static boolean isProxyEnabled() {
        File userJs = userJs();
        try {
            return userJs != null && userJs.isFile() && new String(Files.readAllBytes(userJs.toPath()), StandardCharsets.UTF_8).contains(MARK);
        } catch (IOException e) {
            return false;
        }
    }

    private static File userJs() {
        File profile = getProfile();
        return profile != null ? new File(profile, "user.js") : null;
    }

    public static void enableProxy() {
        CharlesContext context = CharlesContext.getInstance();
        ProxyConfiguration$IntegrationConfiguration choice = context.getConfiguration().getProxyConfiguration().getMozillaFirefoxConfiguration();
        int port = context.getProxyManager().getActualHTTPPort();
        List<String> prefs = new ArrayList<>();
        prefs.add("user_pref(\"network.proxy.type\", 1);" + MARK);
        if (choice.isUseHTTP()) {
            for (String scheme : new String[]{"http", "ssl"}) {
                prefs.add("user_pref(\"network.proxy." + scheme + "\", \"127.0.0.1\");" + MARK);
                prefs.add("user_pref(\"network.proxy." + scheme + "_port\", " + port + ");" + MARK);
            }
        }
        if (choice.isUseSOCKS()) {
            prefs.add("user_pref(\"network.proxy.socks\", \"127.0.0.1\");" + MARK);
            prefs.add("user_pref(\"network.proxy.socks_port\", " + context.getProxyManager().getActualSOCKSPort() + ");" + MARK);
        }
        write(prefs);
    }

    public static void disableProxy() {
        write(new ArrayList<>());
    }

    private static void write(List<String> prefs) {
        File userJs = userJs();
        if (userJs == null) {
            return;
        }
        boolean old = isProxyEnabled();
        try {
            List<String> lines = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            if (userJs.isFile()) {
                for (String line : Files.readAllLines(userJs.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.endsWith(MARK)) {
                        lines.add(line);
                    } else {
                        removed.add(prefName(line));
                    }
                }
            }
            lines.addAll(prefs);
            Files.write(userJs.toPath(), lines, StandardCharsets.UTF_8);
            // Firefox saves the values user.js gave it in prefs.js, so they are removed there too
            File prefsJs = new File(userJs.getParentFile(), "prefs.js");
            if (!removed.isEmpty() && prefsJs.isFile()) {
                List<String> kept = new ArrayList<>();
                for (String line : Files.readAllLines(prefsJs.toPath(), StandardCharsets.UTF_8)) {
                    if (!removed.contains(prefName(line))) {
                        kept.add(line);
                    }
                }
                Files.write(prefsJs.toPath(), kept, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "无法写入火狐浏览器配置 " + userJs, e);
        }
        support.firePropertyChange("proxyEnabled", old, isProxyEnabled());
    }

    /** The line up to the comma after the preference's name, as in {@code user_pref("network.proxy.type",}. */
    private static String prefName(String line) {
        return line.substring(0, line.indexOf(',') + 1);
    }

    public static void addListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public static void removeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
