/*
 * Starts the application: parses command-line options into flags, an optional headless subcommand
 * and a list of files, then creates and initialises the shared context and runs any subcommand. It
 * next applies stored registration details, shows a notice, starts the context, applies startup
 * settings and imports the listed files. Subclasses customise this through createContext,
 * onPrepare, onInit and the two notice methods, and main picks the GUI subclass unless the
 * graphics environment is headless. Order in run matters: parseArgs must decide headless before
 * the AWT headless property is set.
 */
package com.xk72.charles;

import com.xk72.charles.command.Command;
import com.xk72.charles.command.ConvertCommand;
import com.xk72.charles.command.SSLCertificateCommand;
import com.xk72.charles.command.VersionCommand;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.config.StartupConfiguration;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Main {

    static final Logger LOG = Logger.getLogger("com.xk72");

    /**
     * Plain arguments collected by parseArgs, imported as files by openFiles once the context has
     * started.
     */
    private List<String> fileArgs;
    /**
     * True when -headless or a subcommand asks for no GUI; run also sets it when the environment
     * itself is headless.
     */
    protected boolean headless;
    /**
     * Set by -throttling; combined by OR with the configured throttling flag in configureStartup.
     */
    private boolean throttling;
    /**
     * Subcommand chosen by -version, convert or ssl; null for a normal launch.
     */
    private Command command;

    protected Main() {
    }

    /**
     * Scans arguments in order, and -version, convert and ssl stop the scan at once. Convert and
     * ssl hand every later argument to their command, so "a.chls convert x y" adds a.chls to
     * fileArgs and gives ["x", "y"] to ConvertCommand. An unknown option, or -config with no
     * value, prints an error and exits with status 1.
     */
    private void parseArgs(String args[]) {
        fileArgs = new ArrayList<>();
        boolean doubleDash = false;

        for (int i = 0; i < args.length; i++) {
            String arg;
            // Once "--" is seen, dash-prefixed words fall to the else branch, where "convert" and
            // "ssl" are still recognised as subcommands.
            if ((arg = args[i]).startsWith("-") && !doubleDash) {
                if ("--".equals(arg)) {
                    doubleDash = true;
                } else if ("-config".equals(arg)) {
                    if (i + 1 < args.length) {
                        // Pre-increment consumes the path so the loop does not treat it as an
                        // argument.
                        System.setProperty("charles.config", args[++i]);
                    } else {
                        System.err.println("无效的命令行参数: -config 必须后面跟配置文件的路径");
                        System.exit(1);
                    }
                } else if ("-headless".equals(arg)) {
                    headless = true;
                } else if ("-throttling".equals(arg)) {
                    throttling = true;
                } else if ("-version".equals(arg) || "-v".equals(arg)) {
                    headless = true;
                    command = new VersionCommand();
                    return;
                } else {
                    System.err.println("不支持的命令行参数: " + arg);
                    System.exit(1);
                }
            } else {
                if ("convert".equals(arg)) {
                    headless = true;
                    command = new ConvertCommand(Arrays.copyOfRange(args, i + 1, args.length));
                    return;
                } else if ("ssl".equals(arg)) {
                    headless = true;
                    command = new SSLCertificateCommand(Arrays.copyOfRange(args, i + 1, args.length));
                    return;
                } else {
                    fileArgs.add(args[i]);
                }
            }
        }
    }

    protected CharlesContext createContext() {
        return new CharlesContext();
    }

    /**
     *
     * @param args 命令行参数
     */
    public static void main(String args[]) {
        Main main = GraphicsEnvironment.isHeadless() ? new Main() : new com.xk72.charles.gui.GuiMain();
        main.run(args);
    }

    protected final void run(String args[]) {
        configureLogging();
        parseArgs(args);
        // An explicit headless request is pushed into the AWT property; otherwise the flag follows
        // what the environment reports.
        if (headless) {
            System.setProperty("java.awt.headless", "true");
        } else {
            headless = GraphicsEnvironment.isHeadless();
        }

        CharlesContext charlesContext = createContext();

        onPrepare();

        charlesContext.init();

        // run does not return after the command, so the remaining startup steps still follow it.
        if (command != null) {
            command.setContext(charlesContext);
            command.run();
        }

        RegistrationConfiguration registrationConfiguration = charlesContext.getConfiguration().getRegistrationConfiguration();
        String userName = registrationConfiguration.getName();
        String serialNumber = registrationConfiguration.getKey();
        // Registration is attempted only when both name and key are non-null and non-empty.
        if (userName != null && serialNumber != null && userName.length() > 0 && serialNumber.length() > 0) {
            LicenseChecker.register(userName, serialNumber);
        }

        onInit(charlesContext);

        // In this class the shareware notice also pauses startup for about ten seconds.
        if (!LicenseChecker.isRegistered()) {
            showSharewareNotice();
        } else {
            showRegistration();
        }

        charlesContext.start();
        configureStartup(charlesContext);
        // Files are imported only after the context has started and startup settings are applied.
        openFiles(charlesContext, fileArgs);
    }

    /**
     * An import failure is printed to stderr and does not stop the remaining files.
     */
    public void openFiles(CharlesContext charlesContext, List<String> fileArgs) {
        for (String filePath : fileArgs) {
            try {
                charlesContext.getFileManager().importFile(new File(filePath));
            } catch (IOException ioe) {
                System.err.println(ioe);
            }
        }
    }

    /**
     * Loads the bundled logging properties only when neither standard java.util.logging config
     * property is set, so user configuration wins. A missing resource is skipped. The stream is
     * closed on both paths, with a close failure added as suppressed to the original error, and an
     * IOException is printed rather than thrown.
     */
    private static void configureLogging() {
        if (System.getProperty("java.util.logging.config.class") == null &&
                System.getProperty("java.util.logging.config.file") == null) {
            try {
                InputStream in = ClassLoader.getSystemResourceAsStream("charles-logging.properties");
                try {
                    if (in != null) {
                        LogManager.getLogManager().readConfiguration(in);
                    }
                } catch (Throwable throwable) {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Throwable t2) {
                        throwable.addSuppressed(t2);
                    }
                    throw throwable;
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hook run after the context is created and before init; empty here.
     */
    protected void onPrepare() {
    }

    /**
     * Hook run after registration is applied and before the notice and start; empty here.
     */
    protected void onInit(CharlesContext charlesContext) {
    }

    /**
     * Applies the stored logging level, then listens so later "loggingLevel" changes reach LOG
     * through LoggingLevelListener. Throttling is turned on if the configuration or -throttling
     * asks for it, and it is never turned off here.
     */
    public void configureStartup(CharlesContext charlesContext) {
        StartupConfiguration startupConfiguration = charlesContext.getConfiguration().getStartupConfiguration();

        if (startupConfiguration.getLoggingLevel() != null) {
            LOG.setLevel(startupConfiguration.getLoggingLevel());
        }
        startupConfiguration.addPropertyChangeListener("loggingLevel", new LoggingLevelListener(this));

        if (startupConfiguration.isThrottling() || throttling) {
            charlesContext.getProxyManager().setThrottling(true);
        }

        if (startupConfiguration.isCheckUpdates()) {
            checkForUpdates(startupConfiguration);
        }
    }

    private static void checkForUpdates(StartupConfiguration startupConfiguration) {
        // four days in milliseconds
        final long frequency = 345600000L;
        // With frequency 345600000 ms (4 × 24 × 3600 × 1000), a last check older than four days
        // ago, or none at all, triggers a check and records the current time.
        Date notBefore = new Date(System.currentTimeMillis() - frequency);
        boolean check = startupConfiguration.getLastCheckUpdates() == null || startupConfiguration.getLastCheckUpdates().before(notBefore);
        if (check) {
            UpdateChecker.check(false);
            startupConfiguration.setLastCheckUpdates(new Date());
        }
    }

    protected void showRegistration() {
        System.out.println("注册给: " + LicenseChecker.getRegisteredName());
    }

    protected void showSharewareNotice() {
        System.out.println("Charles 是共享软件. 如果您继续使用Charles,则必须支付共享软件费用.");
        try {
            // An interrupt cuts the pause short and is ignored.
            Thread.sleep(10123);
        } catch (InterruptedException e) {
        }
    }
}
