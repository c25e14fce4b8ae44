/*
 * Holds the single process-wide context that wires the proxy together and answers to
 * `getInstance`. `init` must run before `start`: `init` reads the bundled properties and the saved
 * configuration, then builds the password store, file store, SSL manager and the proxy manager
 * with its probes. `start` then starts the proxy, loads the tools and applies the system proxy
 * settings. `exit` lets the registered listeners veto, then `stop` disables the system proxy and
 * saves the settings. Profile methods act through `ConfigurationManager` on the startup
 * configuration's current profile, and the info, error and option methods write to the console or
 * log so subclasses can replace them.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.tools.CharlesToolProvider;
import com.xk72.charles.tools.lib.CharlesTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CharlesContext {

    /**
     * Receives `status` messages at FINE level plus warnings from the password store, options and
     * deployment-file code.
     */
    private static final Logger logger = Logger.getLogger("com.xk72.charles.CharlesContext");

    //包名
    private static final String protocolsPackage = "com.xk72.charles.protocols";

    //Charles配置文件信息
    private CharlesConfiguration configuration;
    //版本名
    private String versionName;

    //用户工具名
    private String userToolNames;
    //代理工具名
    private String proxyToolNames;
    //所有工具
    private List<CharlesTool> allTools;
    //用户工具
    private List<CharlesTool> userTools;
    //代理工具
    private List<CharlesTool> proxyTools;

    //代理管理器
    private ProxyManager proxyManager;

    //文件管理器
    private final SessionFileManager fileManager;

    /**
     * Set once by the constructor and read by `getInstance`, which returns null until a context
     * has been built.
     */
    protected static CharlesContext instance;
    protected CharlesContext() {
        // `createFileManager` runs before the singleton check, so a subclass override is called
        // before the subclass's own field initializers have run.
        this.fileManager = createFileManager();
        if (instance != null) {
            throw new IllegalStateException("Charlescontext 已被构造");
        } else {
            instance = this;
        }
    }

    /**
     * 创建文件管理器
     * @return SessionImporter
     */
    protected SessionFileManager createFileManager() {
        return new SessionImporter();
    }

    /**
     * 代理服务器启动，初始化关键配置
     */
    public void init() {
        //加载配置资源信息
        status("加载配置");
        // The tool class lists and version come from here, and `start` later relies on them, so
        // this step must stay first.
        loadProperties();
        //加载Charles配置文件
        status("加载首选项");
        loadConfiguration();
        //密码存储
        initPasswordStore();
        //文件存储
        initFileStore();
        //SSL证书管理
        initSslManager();
        //创建代理管理器
        initProxyManager();
    }

    /**
     * 停止代理服务，保存配置
     */
    public void stop() {
        //关闭系统代理设置
        status("禁用系统代理配置");
        // Stop order is system proxy off, then settings saved, then background tasks finished;
        // `BackgroundTasks.start` is called in `start`.
        SystemProxySettings.disableSystemProxy(this);
        //保存配置文件
        status("保存首选项");
        saveConfig();
        //完成后台任务
        status("完成后台任务");
        com.xk72.util.BackgroundTasks.finish();
    }

    /**
     * 终止退出代理服务
     * @param statusCode     状态码
     * @param promptConfirm  是否需要确认
     * @return boolean
     */
    public boolean exit(int statusCode, boolean promptConfirm) {
        // The `exiting` flag stops a second `exit` call from running while one is in progress.
        if (exiting) {
            return false;
        }
        exiting = true;
        if (!confirmExit(promptConfirm)) {
            // If a listener vetoes, the flag is cleared so a later `exit` call can try again.
            exiting = false;
            return false;
        }
        stop();
        status("退出状态 " + statusCode);
        // `System.exit` runs the JVM shutdown hooks, including the one added in
        // `registerShutdownHook`.
        System.exit(statusCode);
        return true;
    }

    /**
     * 保存配置文件
     */
    public void saveConfig() {
        try {
            //保存配置信息
            ConfigurationManager.saveConfiguration(configuration);
            //保存当前配置文件
            ConfigurationManager.saveProfile(configuration, configuration.getStartupConfiguration().getCurrentProfile(), true);
        } catch (Exception e) {
            // Any exception from either save is reduced to this message and not rethrown, so
            // callers such as `stop` carry on.
            error("无法保存Charles配置文件.请检查错误日志.");
        }
    }

    /**
     * 恢复备份配置
     * @param profileName  配置名
     * @throws IOException IO异常
     */
    public void restoreProfile(String profileName) throws IOException{
        //保存将离开的配置
        ConfigurationManager.saveProfile(configuration, configuration.getStartupConfiguration().getCurrentProfile(), true);
        //导入配置信息
        ConfigurationManager.importProfile(profileName, configuration);
        //设置为当前配置
        configuration.getStartupConfiguration().setCurrentProfile(profileName);
        //重新保存配置信息
        ConfigurationManager.saveConfiguration(configuration);
    }

    /**
     * 创建备份配置
     * @param profileName 配置名
     * @throws IOException IO异常
     */
    public void createProfile(String profileName) throws IOException {
        ConfigurationManager.saveProfile(configuration, profileName, false);
    }

    /**
     * 删除备份配置信息
     * @param profileName 配置名
     * @throws IOException IO异常
     */
    public void deleteProfile(String profileName) throws IOException {
        // When the startup configuration has no current profile, `equals` is false and any named
        // profile may be deleted.
        if(profileName.equals(configuration.getStartupConfiguration().getCurrentProfile())){
            throw new IOException("不允许删除当前配置文件,请先切换到另一个配置文件.");
        }
        ConfigurationManager.deleteProfile(profileName);
    }

    /**
     * 重命名配置文件
     * @param oldProfileName 老配置名
     * @param newProfileName 新配置名
     * @throws IOException  IO异常
     */
    public void renameProfile(String oldProfileName, String newProfileName) throws IOException {
        //更改配置名
        ConfigurationManager.renameProfile(oldProfileName, newProfileName);
        //如果老配置是当前启动配置，配置更新
        if(oldProfileName.equals(configuration.getStartupConfiguration().getCurrentProfile())){
            //将新的配置名设置为启动配置
            configuration.getStartupConfiguration().setCurrentProfile(newProfileName);
            //保存配置信息
            ConfigurationManager.saveConfiguration(configuration);
        }
    }

    /**
     * 查看备份配置列表
     * @return List
     */
    public List<String> getProfiles() {
        // Only delegates to `ConfigurationManager`; this class does not cache or filter the list.
        return ConfigurationManager.listProfiles();
    }

    /**
     * 获取当前配置文件名
     * @return String
     */
    public String getCurrentProfile() {
        String profileName = configuration.getStartupConfiguration().getCurrentProfile();
        // A null current profile is reported as "default", but the stored value stays null.
        if (profileName == null) {
            return "default";
        }
        return profileName;
    }

    /**
     * 代理启动方法
     */
    public void start() {
        //读取包信息
        String pkgs = System.getProperty("java.protocol.handler.pkgs");
        //添加包信息
        System.setProperty("java.protocol.handler.pkgs", (pkgs == null ? "com.xk72.charles.protocols" : pkgs + "|" + "com.xk72.charles.protocols"));
        //清除SOCKS代理属性
        System.getProperties().remove("socksProxyHost");
        // Removing these keeps the JVM's own sockets from being routed through a SOCKS proxy set
        // in system properties.
        System.getProperties().remove("socksProxyPort");

        //不缓存DNS解析结果，解析失败的结果缓存2秒
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "2");
        // Background tasks start before the proxy, and `stop` finishes them.
        com.xk72.util.BackgroundTasks.start();
        //开启代理
        proxyManager.start();
        // Subclass hook; it runs after the proxy is listening but before any tool is loaded or
        // updated.
        onStartup();

        //加载工具类
        status("加载工具");
        // Must be reset before `loadTools`, because `loadTools` appends every tool it builds to
        // this list.
        allTools = new ArrayList<>();

        //加载代理工具类
        proxyTools = loadTools(proxyToolNames);
        //加载用户工具类
        userTools = loadTools(userToolNames);
        //加载自定义工具
        List<CharlesToolProvider> toolProviders = ToolProviderLoader.loadProviders();
        if (!toolProviders.isEmpty()) {
            // A null entry marks a separator between the built-in user tools and provider tools,
            // as "-" does in `loadTools`, so readers of `getUserTools` must expect nulls.
            userTools.add(null);
        }
        for (CharlesToolProvider provider : toolProviders) {
            try {
                for (Iterator<CharlesTool> iterator = provider.getTools().iterator(); iterator.hasNext();) {
                    CharlesTool tool = iterator.next();
                    // A null from a provider is kept in `userTools` as a separator, but it is
                    // neither initialized nor put in `allTools`.
                    if (tool != null) {
                        initTool(tool);
                        allTools.add(tool);
                    }
                    userTools.add(tool);
                }
            } catch (Exception e) {
                // If a provider fails midway, the tools it yielded before the exception stay
                // loaded.
                error("无法初始化工具提供者 \"" + provider.getClass().getName() + "\": " + e, e);
            }
        }

        //启动工具
        status("启动工具");
        // `updateTools` only walks `allTools`, so separator nulls are never updated.
        updateTools();

        //配置系统代理
        status("配置代理");
        // System proxy settings are applied only after the tools are running.
        SystemProxySettings.configureProxy(this);
        status("Ready");

        //JVM关闭时，启动shutdown线程
        registerShutdownHook();

    }

    /**
     * 初始化代理管理器
     */
    private void initProxyManager() {
        // Needs `this` so the manager can reach the context. Probes are added in this order, with
        // the tool from the overridable factory first.
        proxyManager = new ProxyManager(this);
        proxyManager.addProbe(createProxyManagerTool());
        proxyManager.addProbe(new com.xk72.charles.probes.ConnectionProbe());
        proxyManager.addProbe(new com.xk72.charles.probes.RequestProbe());
        proxyManager.addProbe(new com.xk72.charles.probes.ResponseProbe());
        proxyManager.addProbe(new com.xk72.charles.probes.ErrorProbe());
        proxyManager.addProbe(new com.xk72.charles.probes.TimingProbe());
    }

    /**
     * 创建代理管理器工具
     * @return ProxyManagerTool
     */
    protected com.xk72.charles.probes.ProxyManagerTool createProxyManagerTool() {
        // Subclasses can override this to supply a different first probe.
        return new com.xk72.charles.probes.ProxyManagerTool();
    }

    /**
     * 代理服务启动需要处理的内容
     */
    protected void onStartup() {
    }

    /**
     * JVM关闭时，启动shutdown线程
     */
    private void registerShutdownHook() {
        //启动JVM关闭时的shutdown线程
        Runtime.getRuntime().addShutdownHook(new RewriteTool(this, "Charles Shutdown"));
        //注册终止钩子
        TerminationHookRegistrar.registerTerminationHook(new TerminateHandler(this));
        // The timed task is scheduled only when `LicenseChecker` reports the copy as unregistered.
        if (!LicenseChecker.isRegistered()) {
            //未注册时，约30分钟后执行定时任务
            Timer timer = new Timer();
            timer.schedule(new RuleMatch(this), 1800301L);
        }
    }

    /**
     * 初始化密码存储
     */
    private void initPasswordStore() {
        // The keystore file lives in the data directory as "passwords.keystore".
        File keystoreFile = new File(ConfigurationManager.getDataDirectory(), "passwords.keystore");
        try {
            this.passwordStore = new com.xk72.charles.store.KeystorePasswordStore(keystoreFile);
        } catch (CharlesPasswordStoreException e) {
            logger.log(Level.WARNING, "无法创建基于密钥库文件的密码存储", e);
            // If the keystore store cannot be created, passwords fall back to a
            // `FilePasswordStore`, and the failure is only logged.
            this.passwordStore = new com.xk72.charles.store.FilePasswordStore();
        }
    }

    /**
     * 初始化文件存储类
     */
    private void initFileStore() {
        File storeDirectory = new File(ConfigurationManager.getDataDirectory(), "files");
        // Stored files go in the "files" subdirectory of the data directory.
        this.fileStore = new com.xk72.charles.store.DirectoryFileStore(storeDirectory);
    }


    /**
     * 初始化SSL管理器
     */
    protected void initSslManager() {
        // Overridable, so a subclass can pass other providers through the final `setSslManager`.
        setSslManager(new com.xk72.charles.ssl.KeyMaterialSource(), new com.xk72.charles.ssl.PKCS12CertificateLoader());
    }

    /**
     * Sets the SSLManager.
     */
    protected final void setSslManager(com.xk72.charles.ssl.KeyMaterialSource keyStoreProvider, com.xk72.charles.ssl.PKCS12CertificateLoader pkcs12Provider) {
        // Replaces any previous manager; `getSSLManager` returns whichever was set last.
        this.sslManager = new com.xk72.charles.ssl.SSLManager(keyStoreProvider, pkcs12Provider);
    }

    /**
     * 获取CharlesContext实例
     * @return CharlesContext
     */
    public static CharlesContext getInstance() {
        return instance;
    }

    /**
     * 获取java版本
     */
    public static int getJavaVersion() {
        // The value is scaled by ten and truncated: "1.8" gives 18, "11" gives 110 and "17" gives
        // 170.
        double version = Double.parseDouble(System.getProperty("java.specification.version"));
        return (int) Math.floor(version * 10);
    }

    //region Context

    //region
    //SSLManager
    private com.xk72.charles.ssl.SSLManager sslManager;
    //密码存储
    private com.xk72.charles.store.PasswordStore passwordStore;
    //文件存储
    private com.xk72.charles.store.FileStore fileStore;
    //更新检查
    private final AutoUpdater autoUpdater = new AutoUpdater();

    /**
     * This getter and the next three return null until `init` has run.
     */
    public com.xk72.charles.ssl.SSLManager getSSLManager() {
        return sslManager;
    }

    public com.xk72.charles.store.PasswordStore getPasswordStore() {
        return passwordStore;
    }

    public com.xk72.charles.store.FileStore getFileStore() {
        return fileStore;
    }

    public ProxyManager getProxyManager() {
        return proxyManager;
    }

    public AutoUpdater getAutoUpdater() {
        return autoUpdater;
    }
    //endregion
    //局部参数
    //region
    private ResourceBundle bundle;
    /**
     * Set only by `exit`, and cleared again when the exit is vetoed.
     */
    private boolean exiting;
    /**
     * Created on first `addListener`; every access goes through a lock on this object.
     */
    private List<ContextListener> listeners;
    //endregion
    //interface
    //region
    public void info(String string) {
        // Console output with "Charles" as the title; a subclass can override the two-argument
        // form to redirect it.
        info("Charles", string);
    }

    public void info(String title, String string) {
        System.out.println(title + ": " + string);
    }

    /**
     * These final overloads all funnel into the three-argument `error`, so overriding that one
     * method changes every error path.
     */
    public final void error(Throwable throwable) {
        error("Charles错误", throwable);
    }

    public final void error(String title, Throwable throwable) {
        error(title, null, throwable);
    }

    public final void error(String title, String details) {
        error(title, details, null);
    }

    public final void error(String message) {
        error("Charles错误", message);
    }

    public void error(String title, String details, Throwable throwable) {
        // The ": details" part is left out when details is null.
        System.err.println(title + (details != null ? ": " + details : ""));
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }

    public void status(String string) {
        // FINE is below the default INFO level of the standard console handler, so status messages
        // are usually hidden.
        logger.fine(string);
    }

    /**
     * Non-interactive version: it never prompts and ignores `defaultNo`. It returns the index of
     * the label equal to `initialValue`, for example labels {"Yes","No"} with "No" gives 1, and
     * otherwise -1.
     */
    public int options(String title, String message, String details, int defaultNo, String[] labels, String initialValue) {
        logger.info(title + ": " + message);
        logger.warning("无法提示输入选项.选择默认选项.");
        if (initialValue != null){
            for(int i=0; i<labels.length; i++) {
                if(labels[i].equals(initialValue)){
                    return i;
                }
            }
        }
        return -1;
    }

    //endregion
    //class method
    //region
    /**
     * 初始化工具
     * @param tool 工具
     */
    private void initTool(CharlesTool tool) {
        // The tool is initialized before its listener is attached. The listener is keyed by the
        // tool's name, so changes to that tool's section of the tool configuration reach it.
        tool.init();
        configuration.getToolConfiguration().addPropertyChangeListener(tool.getName(), new ToolConfigListener(this, tool));
    }

    /**
     * 工具加载
     * @param classNames 以逗号或空格分隔的工具类名，"-"表示分隔符
     * @return 工具列表
     */
    private List<CharlesTool> loadTools(String classNames) {
        List list = new ArrayList();
        if (classNames != null) {
            // Commas and spaces both split the list, and consecutive delimiters give no empty
            // tokens: "a.B, -, c.D" yields tool B, null and tool D.
            StringTokenizer tokenizer = new StringTokenizer(classNames, ", ");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (token.equals("-")) {
                    list.add(null);
                } else {
                    try {
                        // Each class must have a public no-argument constructor and implement
                        // `CharlesTool`.
                        Class<?> cls = Class.forName(token);
                        CharlesTool tool = (CharlesTool) cls.getDeclaredConstructor().newInstance();
                        initTool(tool);
                        list.add(tool);
                        allTools.add(tool);
                    } catch (Exception e) {
                        Throwable cause = e;
                        // When the constructor itself threw, its cause is unwrapped so the message
                        // names the real error.
                        if (e instanceof InvocationTargetException) {
                            cause = ((InvocationTargetException) cause).getCause();
                        }
                        // A class that fails to load is skipped with no placeholder, so later
                        // entries shift up in the list.
                        error("无法加载工具类 \"" + token + "\": " + cause.getMessage());
                    }
                }
            }
        }
        return list;
    }

    /**
     * 加载全部工具
     */
    private void reloadTools() {
        // Repeats the tool loading from `start` on new lists, but it does not call `updateTools`.
        allTools = new ArrayList<>();
        proxyTools = loadTools(proxyToolNames);
        userTools = loadTools(userToolNames);
        List<CharlesToolProvider> toolProviders = ToolProviderLoader.loadProviders();
        if (!toolProviders.isEmpty()) {
            userTools.add(null);
        }
        for (CharlesToolProvider provider : toolProviders) {
            try {
                for (Iterator<CharlesTool> iterator = provider.getTools().iterator(); iterator.hasNext(); ) {
                    CharlesTool tool = iterator.next();
                    if (tool != null) {
                        initTool(tool);
                        allTools.add(tool);
                    }
                    userTools.add(tool);
                }
            } catch (Exception e) {
                error("无法初始化工具提供者 \"" + provider.getClass().getName() + "\": " + e, e);
            }
        }
    }

    /**
     * 更新工具
     */
    private void updateTools() {
        // Update order follows load order: proxy tools, then user tools, then provider tools.
        for (CharlesTool tool : allTools) {
            tool.update();
        }
    }

    /**
     * 加载配置资源信息
     */
    private void loadProperties() {
        Properties props = new Properties();
        try {
            // Read from the classpath; an `IOException` becomes an `InternalError`, which aborts
            // `init`.
            props.load(CharlesContext.class.getResourceAsStream("/com/xk72/charles/init.properties"));
        } catch (IOException e) {
            throw new InternalError(e.toString());
        }
        // Missing keys leave null, which `loadTools` treats as an empty list.
        this.versionName = props.getProperty("charlesVersion");
        this.userToolNames = props.getProperty("userTools");
        this.proxyToolNames = props.getProperty("proxyTools");
    }

    /**
     * 加载配置文件
     */
    private void loadConfiguration() {
        configuration = ConfigurationManager.loadConfiguration();
        // The deployment check runs after loading because it writes into the loaded registration
        // configuration.
        checkDeploymentFile();
    }

    /**
     * 检查批量部署文件，依次检查两个目录，找到即停止
     */
    private void checkDeploymentFile() {
        // The shared data directory is checked before the per-user one, and the first directory
        // that holds a file ends the search.
        if (readDeploymentFile(ConfigurationManager.getSharedDataDirectory())) {
            return;
        }
        if (readDeploymentFile(ConfigurationManager.getDataDirectory())) {
            return;
        }
    }

    /**
     * 读取批量部署文件
     * @param dir 目录
     * @return 是否找到部署文件
     */
    private boolean readDeploymentFile(String dir) {
        // ".deployment" takes precedence, and "deployment.txt" is tried only when it is absent.
        File deploymentFile = new File(dir, ".deployment");
        if (!deploymentFile.exists()) {
            deploymentFile = new File(dir, "deployment.txt");
            if (!deploymentFile.exists()) {
                return false;
            }
        }
        try {
            BufferedReader fileReader = new BufferedReader(new FileReader(deploymentFile));
            RegistrationConfiguration regConfiguration;
            try {
                //读取批量部署文件中的信息
                String name = fileReader.readLine();
                String key = fileReader.readLine();
                regConfiguration = this.configuration.getRegistrationConfiguration();
                // These are applied only when the name or key is unset, so existing values are
                // overwritten only in that case.
                if (regConfiguration.getName() == null || regConfiguration.getKey() == null) {
                    regConfiguration.setName(name.trim());
                    regConfiguration.setKey(key.trim());
                }
            } finally {
                fileReader.close();
            }
        } catch (IOException e) {
            logger.warning("加载失败.部署文件: " + e);
        }
        // True whenever a file exists, even if reading it failed, so the other directory is not
        // consulted.
        return true;
    }

    //endregion
    //get/seter
    //region
    public ResourceBundle getBundle() {
        // Wrapped in a `WrappedResourceBundle` on first use and cached; this check is not
        // synchronized.
        if (bundle == null) {
            this.bundle = new com.xk72.lib.WrappedResourceBundle(ResourceBundle.getBundle("com.xk72.charles.strings"));
        }
        return bundle;
    }

    public List<CharlesTool> getAllTools() {
        return allTools;
    }

    public List<CharlesTool> getUserTools() {
        return userTools;
    }

    public List<CharlesTool> getProxyTools() {
        return proxyTools;
    }

    public <L extends CharlesTool> L getTool(Class<L> type) {
        // Returns the first instance in `allTools` order, or null when no tool matches the type.
        for (CharlesTool tool : getAllTools()) {
            if (type.isInstance(tool)) {
                return type.cast(tool);
            }
        }
        return null;
    }

    public String getVersionName() {
        return versionName;
    }

    public CharlesConfiguration getConfiguration() {
        return configuration;
    }

    public SessionFileManager getFileManager() {
        return fileManager;
    }

    //endregion
    //empty method
    //region
    public void activate() {
    }

    //endregion
    //listener
    //region
    public synchronized void addListener(ContextListener contextListener) {
        // Created on first use under the same lock that `confirmExit` uses when it copies the
        // list.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(contextListener);
    }

    public synchronized void removeListener(ContextListener contextListener) {
        if (listeners != null) {
            listeners.remove(contextListener);
        }
    }

    private boolean confirmExit(boolean promptConfirm) {
        // The list is copied under the lock and walked outside it, so a listener can add or remove
        // listeners while confirming.
        List<ContextListener> listenersCopy = null;
        synchronized (this) {
            if (listeners != null) {
                listenersCopy = new ArrayList<>(listeners);
            }
        }
        if (listenersCopy != null) {
            for (ContextListener contextListener : listenersCopy) {
                // The first listener that refuses stops the walk, and the rest are not asked.
                if (!contextListener.confirmExit(promptConfirm)) {
                    return false;
                }
            }
        }
        return true;
    }
    //endregion


    //endregion
}
