/*
 * Builds the main frame's help menu out of Swing actions. The constructor reads the license state
 * once to choose the registration entries. It then adds a Java version message, a table of local
 * IP addresses and an SSL proxy submenu for the root certificate, and ends with update and website
 * entries. Handlers run only when clicked. Unregistering asks the frame to rebuild this menu, so
 * the entries switch to the unregistered set. getListeningAddress supplies the host and port text
 * used in the mobile-device certificate instructions.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.LicenseChecker;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.HelpJDialog;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.macos.MacOSProvider;
import com.xk72.charles.net.AddressComparator;
import com.xk72.proxy.ssl.SSLContextFactory;
import com.xk72.util.FileOpener;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class HelpMenu extends JMenu {
    
    static final Logger logger = Logger.getLogger(HelpMenu.class.getName());
    
    /**
     * Kept as one static action so the same instance can be added to the menu when unregistered
     * and also invoked directly from the registration loop below.
     */
    public static Action buyLicenseAction = new AbstractAction("购买许可证…") {
        @Override
        public void actionPerformed(ActionEvent e) {
            String msg = CharlesContext.getInstance().getBundle().getString("licensing.buy") + "\n\n" +
                CharlesContext.getInstance().getBundle().getString("licensing.howto");
            JOptionPane pane = new JOptionPane(
                msg,
                JOptionPane.INFORMATION_MESSAGE
            ) {
                // JOptionPane wraps message lines longer than this count, so the two bundle texts
                // wrap at 70 characters instead of forming one very wide line.
                @Override
                public int getMaxCharactersPerLineCount() {
                    return 70;
                }
            };
            
            // The product-name prefix is used only while the main frame is visible. With the frame
            // hidden, as on a splash-time registration, the title is just the registration word.
            String title = (CharlesFrame.getInstance().isVisible() ? "Charles " : "") + "注册";
            
            JDialog dialog = pane.createDialog(CharlesFrame.getInstance(), title);
            // Being modal, the dialog blocks until dismissed, so a caller such as the registration
            // loop continues only after the user closes it.
            dialog.setModal(true);
            dialog.setVisible(true);
        }
    };
    
    public HelpMenu(String title, final CharlesFrame frame) {
        super(title);
        // Checked once at construction, so the menu does not follow later license changes until it
        // is rebuilt, as the unregister handler does.
        if (LicenseChecker.isRegistered()) {
            add(new AbstractAction("注册给 " + LicenseChecker.getRegisteredName()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ExtendedJOptionPane.showMessage(
                        frame,
                        "感谢您注册 Charles. " +
                        "我们真的很感激.\n\n" +
                        "请访问 https://www.proxy-vendor.example/ 了解更多信息\n" +
                        "在Charles上或者如果您需要购买额外的许可证.",
                        "注册 Charles",
                        JOptionPane.INFORMATION_MESSAGE
                    );
                }
            });
            add(new AbstractAction("取消注册Charles…") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int result = ExtendedJOptionPane.showConfirm(
                                                frame,
                                                "你确定要从这个Charles移除你的注册信息？",
                                                "注销Charles",
                                                JOptionPane.WARNING_MESSAGE,
                                                JOptionPane.OK_CANCEL_OPTION
                                            );

                    // The confirm uses OK_CANCEL_OPTION, and JOptionPane defines YES_OPTION and
                    // OK_OPTION as the same value 0, so this test matches the OK button.
                    if (result == JOptionPane.YES_OPTION) {
                        CharlesContext context = CharlesContext.getInstance();
                        // The stored name and key are cleared before LicenseChecker.unregister, so
                        // the configuration no longer holds them once the license is dropped.
                        context.getConfiguration().getRegistrationConfiguration().setName(null);
                        context.getConfiguration().getRegistrationConfiguration().setKey(null);
                        LicenseChecker.unregister();
                        // Rebuilding swaps these two entries for the register and buy entries,
                        // because the constructor chooses them from the current license state.
                        frame.recreateHelpMenu();
                    }
                }
            });
        } else {
            add(new AbstractAction("注册 Charles…") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A hidden frame means registration is requested before the main window is
                    // shown, and RegisterFrame is told so through this flag.
                    boolean isSplash = !frame.isVisible();
                    boolean success = false;
                    // Reopens a fresh dialog after each failed attempt that was neither a cancel
                    // nor a buy request, for example a rejected key. The loop ends on success, on
                    // cancel, or after the buy dialog is shown.
                    while (!success) {
                        com.xk72.charles.gui.frames.RegisterFrame dialog = new com.xk72.charles.gui.frames.RegisterFrame(frame, isSplash);
                        dialog.pack();
                        dialog.setLocationRelativeTo(frame);
                        dialog.setVisible(true);
                        success = dialog.isSuccess();
                        if (!success) {
                            if (dialog.showBuyLicenseOption()) {
                                // The event only carries this menu as its source with id 0; the
                                // buy action never reads it.
                                buyLicenseAction.actionPerformed(new ActionEvent(HelpMenu.this, 0, ""));
                                break;
                            }
                            if (dialog.isCancelled())
                                break;
                        }
                    }
                }
            });
            add(buyLicenseAction);
        }

        addSeparator();

        add(new AbstractAction("关于 Java") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ExtendedJOptionPane.showMessage(
                    frame,
                    System.getProperty("java.vendor") + " " + System.getProperty("java.version") + "\n" +
                    System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"),
                    "Java版本",
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
        });

        add(new CharlesShowDialogAction("本地IP地址") {
            @Override
            public Window createDialog(ActionEvent e) {
                // build our table if we can...
                try {
                    // Collections.sort reorders the list in place, so the list returned here must
                    // be modifiable; an unmodifiable list would throw
                    // UnsupportedOperationException.
                    final List addresses = com.xk72.charles.gui.lib.TableUtils.getAddresses();
                    Collections.sort(addresses, new AddressComparator());

                    // The model reads the captured sorted list on every call, so rows follow its
                    // order and count; an empty list gives a table with headers only.
                    final JTable table = new JTable(new AbstractTableModel() {
                        public int getColumnCount() {
                            return 2;
                        }

                        public int getRowCount() {
                            return addresses.size();
                        }

                        public String getColumnName(int column) {
                            switch (column) {
                                case 0:
                                    return "网络接口";
                                case 1:
                                    return "IP地址";
                            }
                            // Reached only for a column index other than 0 or 1, which a
                            // two-column model is not asked for.
                            return null;
                        }

                        public Class<?> getColumnClass(int columnIndex) {
                            return String.class;
                        }

                        public Object getValueAt(int rowIndex, int columnIndex) {
                            // Each list element is cast to TableUtils, so an element of another
                            // type would fail with ClassCastException when the row is rendered.
                            com.xk72.charles.gui.lib.TableUtils info = (com.xk72.charles.gui.lib.TableUtils) addresses.get(rowIndex);
                            switch (columnIndex) {
                                case 0:
                                    return info.getNetworkInterface().getDisplayName();
                                case 1:
                                    return info.getAddress().getHostAddress();
                            }
                            return null;
                        }
                    });
                    com.xk72.charles.gui.lib.TableUtils.configureColumns(table, new int[] { 0, 1 }, 10);
                    com.xk72.charles.gui.lib.TableUtils.configureTable(table);
                    table.setColumnSelectionAllowed(true);

                    JPanel panel = new JPanel();
                    panel.setLayout(FormUtils.createFormLayout());
                    // The label's wrapping width is taken from the table's preferred width, so the
                    // text lines up with the table under it.
                    panel.add(FormUtils.createLabel(
                        "下面列出了可用的本地网络接口及其IP地址.  " +
                        "此列表中不包括任何环回或链接本地地址.",
                        table.getPreferredSize().width
                    ));
                    JScrollPane scrollPane = new JScrollPane(table);
                    // Keeps the scroll pane's preferred width but fixes its height at 200 pixels,
                    // so a long address list scrolls instead of growing the dialog.
                    Dimension size = scrollPane.getPreferredSize();
                    size.height = 200;
                    scrollPane.setPreferredSize(size);
                    panel.add(scrollPane, "push");

                    InformationJDialog dialog = new InformationJDialog("本地IP地址", true, panel);
                    return dialog;
                } catch (SocketException e2) {
                    return null;
                }
            }
        });

        addSeparator();

        JMenu menu = new JMenu("SSL 代理");
        com.xk72.charles.gui.lib.UIUtils.applyStyle(menu);
        add(menu);

        menu.add(new AbstractAction("Charles根证书帮助") {
            @Override
            public void actionPerformed(ActionEvent e) {
                HelpJDialog dialog = new HelpJDialog(CharlesFrame.getInstance(), "Charles根证书帮助");
                dialog.setBody(CharlesContext.getInstance().getBundle().getString("ssl.help"));
                dialog.setVisible(true);
            }
        });

        menu.addSeparator();

        menu.add(new AbstractAction("安装Charles根证书") {
            @Override
            public void actionPerformed(ActionEvent e) {
                File file = CharlesContext.getInstance().getSSLManager().getCACertificateFile();
                // Hands an existing certificate file to FileOpener; a missing file is reported
                // through the context's error message instead.
                if (file.exists()) {
                    FileOpener.open(file);
                } else {
                    CharlesContext.getInstance().error("找不到证书文件.");
                }
            }
        });

        if (MacOSProvider.isMacOSAvailable()) {
            menu.add(new AbstractAction("在iOS模拟器中安装Charles根证书") {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });
            menu.add(new AbstractAction("在Java VM中安装Charles根证书") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // If the charles.home property is unset, getProperty returns null and the path
                    // becomes "null/Resources/add-to-java-cacerts.command". The exists check then
                    // fails, and only a warning is logged.
                    File javaInstallScript = new File(System.getProperty("charles.home") + "/Resources/add-to-java-cacerts.command");
                    // The script is opened only when it both exists and is executable; otherwise
                    // its absolute path is logged so the missing or non-executable file can be
                    // found.
                    if (javaInstallScript.exists() && javaInstallScript.canExecute()) {
                        FileOpener.open(javaInstallScript);
                    } else {
                        logger.warning("找不到脚本或脚本不可执行: " + javaInstallScript.getAbsolutePath());
                    }
                }
            });
        }

        menu.add(
            new AbstractAction("在移动设备或远程浏览器上安装Charles根证书") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The proxy address in this text comes from getListeningAddress, so it reads
                    // either host:port or "port N" when no primary address is found.
                    CharlesContext.getInstance().info(
                        "将设备配置为使用Charles作为其HTTP代理 " + getListeningAddress() + ", 然后浏览 certs.example/ssl 下载并安装证书.\n\n" +
                        "请注意,在iOS 10及更高版本上,您必须进入设置 > 通用 > 关于 > 证书信任设置,并使Charles证书受信任."
                    );
                }
            }
        );

        menu.add(new SaveSSLCACertificateAction());

        menu.addSeparator();

        menu.add(new ExportSSLCACertificateAction());
        menu.add(new AbstractAction("查看生成的SSL证书密钥库密码") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The password is passed as the initial value of an input dialog, which shows it
                // in an editable field the user can select and copy. Whatever the dialog returns
                // is ignored.
                JOptionPane.showInputDialog(
                    frame,
                    "Charles在生成SSL证书时创建的密钥存储文件上使用的密码是:",
                    SSLContextFactory.getKeyStorePassword()
                );
            }
        });

        menu.addSeparator();
        menu.add(new AbstractAction("重置 Charles 根证书…") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // options returns the index of the chosen button within the given array, so 0 is
                // the first label.
                int result = CharlesContext.getInstance().options(
                    "重置 Charles 根证书", 
                    "您确定要为此安装的Charles重置Charles Root证书吗？" +
                    "每次安装Charles都会生成自己独特的Charles Root证书," +
                    "如果重置,您将需要在macOS和您的设备上安装并信任此Charles安装的新Charles Root证书.",
                    "重置 Charles 根证书", 
                    JOptionPane.YES_NO_OPTION, 
                    new String[] { "重置", "取消" }, 
                    "取消"
                );
                // Only index 0, "重置", resets the root certificate; "取消" or closing the dialog keeps it.
                if (result != 0)
                    return;

                CharlesContext.getInstance().getSSLManager().resetRootCertificate();
            }
        });

        addSeparator();

        add(
            new AbstractAction("检查更新") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // On macOS the update check goes through MacOSProvider; elsewhere the
                    // auto-updater runs at once, and an IOException is shown to the user with its
                    // message.
                    if (MacOSProvider.isMacOSAvailable())
                        MacOSProvider.checkForUpdates();
                    else {
                        try {
                            CharlesContext.getInstance().getAutoUpdater().checkNow();
                        } catch (IOException e2) {
                            CharlesContext.getInstance().error("检查更新失败: " + e2.getMessage() + ".");
                        }
                    }
                }
            }
        );

        add(
            new AbstractAction("访问网站") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    URLUtils.openBrowser("");
                }
            }
        );

        // The about entry is added here only when MacOSProvider reports macOS is unavailable.
        if (!MacOSProvider.isMacOSAvailable())
            add(frame.aboutCharlesAction);
    }

    static String getListeningAddress() {
        try {
            com.xk72.charles.gui.lib.TableUtils tableUtils = com.xk72.charles.gui.lib.TableUtils.getPrimaryAddress();
            if (tableUtils != null)
                return tableUtils.getAddress().getHostAddress() + ":" + CharlesContext.getInstance().getProxyManager().getActualHTTPPort();
        } catch (SocketException e) {
            // ignore
        }
        return "port " + CharlesContext.getInstance().getProxyManager().getActualHTTPPort();
    }

}
