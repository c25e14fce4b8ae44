/*
 * Installs a system tray icon whose image and pop-up menu mirror the proxy's recording,
 * throttling, breakpoint, system-proxy and external-proxy state, and lets the user toggle each
 * from the menu. install builds the menu and listeners and creates a TrayIconUtils instance that
 * holds the recording and throttling flags used to pick the icon image. It stores everything
 * needed for undoing in the static trayState, and uninstall removes those items and clears it.
 * Icons resolve to classpath paths by state, tray width and platform, and are scaled when no image
 * exists for that size. Balloon messages go through trayState and are skipped on macOS.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.macos.AppEventHandler;
import com.xk72.charles.macos.MacOSProvider;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.nativesupport.PlatformDetector;
import com.xk72.charles.win32.WindowsProxySettings;
import com.xk72.charles.gui.lib.HiDpiUtils;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collection of utilities to add and remove the tray icon.
 */
public final class TrayIconUtils {
    private static final String showLabel = "显示 Charles";
    private static final String hideLabel = "隐藏 Charles";
    private static final Logger log = Logger.getLogger("com.xk72.charles.gui.TrayIconUtils");
    /**
     * Current recording and throttling flags read by createIcon; install sets them and passes this
     * instance to the tray property listeners.
     */
    boolean recording;
    boolean throttling;
    /**
     * Width of the tray icon slot in pixels, measured in install; 0 means not measured yet and
     * selects the unsized icon path.
     */
    private int iconWidth;
    /**
     * Non-null exactly while an icon is installed; volatile so that threads calling isInstalled or
     * showWarning see the writes made by install and uninstall.
     */
    private static volatile TrayState trayState;
    private static final int ICON_SIZE = 22;

    private TrayIconUtils() {
    }
    
    public static void install(final CharlesFrame frame) {
        // Returns without effect when an icon is already installed or the platform has no system
        // tray, so repeated calls add only one icon.
        if (trayState == null && SystemTray.isSupported()) {
            final CharlesContext instance = CharlesContext.getInstance();
            final TrayActionListener actionListener = new TrayActionListener(frame);
            try {
                final PopupMenu menu = new PopupMenu();
                final MenuItem showHideItem;
                (showHideItem = new MenuItem()).addActionListener(new ShowHideAction(frame, actionListener));
                // "Hide" is offered only if the window is both visible and not minimised.
                if (frame.isShowing() && frame.getState() == Frame.NORMAL) {
                    showHideItem.setLabel(hideLabel);
                }
                else {
                    showHideItem.setLabel(showLabel);
                }
                // Both listeners keep the Show/Hide label matched to the window, and they are
                // stored in trayState so uninstall can detach them from the frame.
                final TrayMenuWindowListener windowListener = new TrayMenuWindowListener(showHideItem);
                frame.addWindowListener(windowListener);
                final MenuLabelVisibilityAdapter componentListener = new MenuLabelVisibilityAdapter(showHideItem);
                frame.addComponentListener(componentListener);
                AppEventHandler appEventHandler;
                if (MacOSProvider.isMacOSAvailable()) {
                    // On macOS an app-event listener also updates the label. Its handler is kept
                    // for removal and is null on other platforms.
                    appEventHandler = MacOSProvider.getInstance().addAppEventListener2(new MacMenuLabelToggle(showHideItem));
                }
                else {
                    appEventHandler = null;
                }
                menu.add(showHideItem);
                menu.addSeparator();
                final TrayIconUtils utils;
                (utils = new TrayIconUtils()).recording = (instance.getProxyManager().getRecordingSession() != null);
                utils.throttling = instance.getProxyManager().isThrottling();
                // This first image is built while iconWidth is still 0, giving the unsized icon.
                // It only serves to create a TrayIcon whose size reveals the tray's icon width.
                final Image image = utils.createIcon();
                utils.iconWidth = new TrayIcon(image).getSize().width;
                final TrayIcon trayIcon;
                (trayIcon = new TrayIcon(utils.createIcon())).setImageAutoSize(true);
                trayIcon.setToolTip("Charles Web Debugging Proxy");
                trayIcon.addActionListener(actionListener);
                final CheckboxMenuItem recordingItem;
                (recordingItem = new CheckboxMenuItem("记录中")).addItemListener(new RecordingCheckboxListener(instance, recordingItem, frame));
                // In AWT, setState on a CheckboxMenuItem fires no item event, so setting it after
                // the listener is attached does not toggle recording.
                recordingItem.setState(utils.recording);
                menu.add(recordingItem);
                final CheckboxMenuItem throttlingItem;
                (throttlingItem = new CheckboxMenuItem("节流中")).addItemListener(new ThrottlingCheckboxListener(instance, throttlingItem));
                throttlingItem.setState(utils.throttling);
                menu.add(throttlingItem);
                // Passing utils and trayIcon lets these listeners update both the checkbox and the
                // tray image when the proxy state changes.
                instance.getProxyManager().addPropertyChangeListener("recordingSession", new RecordingTrayListener(recordingItem, utils, trayIcon));
                instance.getProxyManager().addPropertyChangeListener("throttling", new ThrottlingTrayListener(throttlingItem, utils, trayIcon));

                final IBreakpointsTool tool = instance.getTool(IBreakpointsTool.class);
                final CheckboxMenuItem breakpointsItem = new CheckboxMenuItem("断点");
                breakpointsItem.addItemListener(new BreakpointsCheckboxListener(tool, breakpointsItem));
                breakpointsItem.setState(tool.isActive());
                menu.add(breakpointsItem);
                tool.addToolListener(new BreakpointsTrayListener(breakpointsItem));

                menu.addSeparator();
                boolean proxyItemAdded = false;
                if (WindowsProxySettings.isAvailable()) {
                    final CheckboxMenuItem windowsItem;
                    (windowsItem = new CheckboxMenuItem("Windows 代理")).setState(WindowsProxySettings.isProxyEnabled());
                    windowsItem.addItemListener(new WindowsProxyItemListener(windowsItem));
                    WindowsProxySettings.addListener(new WindowsProxyCallback(windowsItem));
                    menu.add(windowsItem);
                    proxyItemAdded = true;
                }
                if (MacOSProvider.isMacOSAvailable()) {
                    final CheckboxMenuItem macItem;
                    (macItem = new CheckboxMenuItem("macOS 代理")).setState(MacOSProvider.getInstance().isProxyEnabled());
                    macItem.addItemListener(new MacOsProxyItemListener(macItem));
                    MacOSProvider.getInstance().addPropertyChangeListener(new MacOsProxyCallback(macItem));
                    menu.add(macItem);
                    proxyItemAdded = true;
                }
                if (MozillaProxySettings.isAvailable()) {
                    final CheckboxMenuItem mozillaItem;
                    (mozillaItem = new CheckboxMenuItem("火狐浏览器代理")).setState(MozillaProxySettings.isProxyEnabled());
                    mozillaItem.addItemListener(new MozillaProxyItemListener(mozillaItem));
                    MozillaProxySettings.addListener(new MozillaProxyCallback(mozillaItem));
                    menu.add(mozillaItem);
                    proxyItemAdded = true;
                }
                // A separator follows the system-proxy items only when at least one platform
                // offered them.
                if (proxyItemAdded) {
                    menu.addSeparator();
                }

                final ExternalProxyConfiguration externalProxyConfiguration = CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration();
                final CheckboxMenuItem externalItem;
                (externalItem = new CheckboxMenuItem("外部代理服务器")).setState(externalProxyConfiguration.isEnabled());
                externalItem.addItemListener(new ExternalProxyItemListener(externalProxyConfiguration));
                externalProxyConfiguration.addPropertyChangeListener(new ExternalProxyPropertyListener(externalItem));
                menu.add(externalItem);
                menu.addSeparator();

                final MenuItem quitItem;
                (quitItem = new MenuItem(MacOSProvider.isMacOSAvailable() ? "退出 Charles" : "退出 Charles")).addActionListener(frame.quitAction);
                menu.add(quitItem);
                trayIcon.setPopupMenu(menu);
                // trayState is assigned only after the icon is in the tray. If add throws
                // AWTException, the warning is logged and trayState stays null, so isInstalled
                // reports false.
                SystemTray.getSystemTray().add(trayIcon);
                trayState = new TrayState(trayIcon, windowListener, componentListener, appEventHandler);
            }
            catch (AWTException ex) {
                log.log(Level.WARNING, ex.toString(), ex);
            }
        }
    }
    
    final Image createIcon() {
        Image image;
        // Scaling applies only when the measured width has no image of its own, the unsized image
        // exists, and the width differs from ICON_SIZE (22). The width is doubled on HiDPI, -1
        // keeps the aspect ratio and 4 is Image.SCALE_SMOOTH; for example, width 16 on a HiDPI
        // screen scales to 32. With width 0, the first load result is returned as it is, even if
        // null.
        if ((image = loadIcon(recording, throttling, iconWidth)) == null && iconWidth != 0 && (image = loadIcon(recording, throttling, 0)) != null && iconWidth != 0 && 22 != iconWidth) {
            image = image.getScaledInstance(HiDpiUtils.isHiDpi() ? (iconWidth << 1) : iconWidth, -1, 4);
        }
        return image;
    }
    
    /**
     * Tries the platform-specific path first and falls back to the generic one; both can yield
     * null.
     */
    private static Image loadIcon(final boolean recording, final boolean throttling, final int size) {
        final Image loadImage;
        if ((loadImage = HiDpiUtils.loadImage(iconPath(recording, throttling, size, true))) != null) {
            return loadImage;
        }
        return HiDpiUtils.loadImage(iconPath(recording, throttling, size, false));
    }
    
    private static String iconPath(final boolean recording, final boolean throttling, final int size, final boolean platformSpecific) {
        // For example, recording without throttling at size 16 on Windows gives
        // "/icons/menubarwin16/recording.png" and then "/icons/menubar16/recording.png". On other
        // platforms both attempts use the second path.
        final String sizeSuffix = (size != 0) ? ("" + size) : "";
        final String platformPrefix = platformSpecific ? (PlatformDetector.isWindows() ? "win" : "") : "";
        if (recording) {
            if (throttling) {
                return "/icons/menubar" + platformPrefix + sizeSuffix + "/recording_throttling.png";
            }
            return "/icons/menubar" + platformPrefix + sizeSuffix + "/recording.png";
        }
        else {
            if (throttling) {
                return "/icons/menubar" + platformPrefix + sizeSuffix + "/recording_off_throttling.png";
            }
            return "/icons/menubar" + platformPrefix + sizeSuffix + "/recording_off.png";
        }
    }

    /**
     * Undoes install using the references saved in trayState, and does nothing when no icon is
     * installed.
     */
    public static void uninstall(final CharlesFrame frame) {
        if (trayState != null) {
            SystemTray.getSystemTray().remove(trayState.icon);
            frame.removeWindowListener(trayState.windowListener);
            frame.removeComponentListener(trayState.componentListener);
            if (MacOSProvider.isMacOSAvailable()) {
                // Uses the same platform check as install, so the null handler stored on other
                // platforms is never passed here.
                MacOSProvider.getInstance().removeAppEventListener2(trayState.appEventHandler);
            }
            trayState = null;
        }
    }

    public static boolean isInstalled() {
        return (trayState != null) ? true : false;
    }
    
    private static void showError(final String title, final String message) {
        showMessage(title, message, TrayIcon.MessageType.ERROR);
    }
    
    public static void showWarning(final String title, final String message) {
        showMessage(title, message, TrayIcon.MessageType.WARNING);
    }
    
    private static void showInfo(final String title, final String message) {
        showMessage(title, message, TrayIcon.MessageType.INFO);
    }
    
    /**
     * Does nothing when no icon is installed or when running on macOS.
     */
    private static void showMessage(final String title, final String message, final TrayIcon.MessageType messageType) {
        if (trayState != null && !MacOSProvider.isMacOSAvailable()) {
            trayState.icon.displayMessage(title, message, messageType);
        }
    }
}
