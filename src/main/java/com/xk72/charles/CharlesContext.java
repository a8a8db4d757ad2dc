/*
 * Builds and holds the one process-wide application context that sets up configuration, password
 * and file stores, SSL, the proxy manager and tools, and hands them to the rest of the program
 * through getters. The constructor registers the instance, and init() must run before start():
 * init() reads init.properties and the configuration and builds the proxy manager, and start()
 * then starts that manager and loads tools whose listeners attach to the loaded configuration.
 * start() also changes JVM-wide properties, turns on the system proxy settings and registers
 * shutdown hooks. stop() and exit() turn the system proxy settings off and save preferences.
 * Message, error and option methods only write to the console or logger here, and subclasses may
 * override them.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.proxy.AliasProxyModule;
import com.xk72.charles.proxy.HttpProxyModule;
import com.xk72.charles.proxy.ProxyModule;
import com.xk72.charles.proxy.ReverseProxyModule;
import com.xk72.charles.proxy.SocksProxyModule;
import com.xk72.charles.proxy.TransparentProxyModule;
import com.xk72.charles.ssl.SslFactory;
import com.xk72.charles.ssl.SslManager;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.store.FileStore;
import com.xk72.charles.store.KeystorePasswordStore;
import com.xk72.charles.store.MemoryPasswordStore;
import com.xk72.charles.store.PasswordStore;
import com.xk72.charles.tools.CharlesToolProvider;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.lib.ResourceBundleWrapper;
import com.xk72.util.CharlesWatchdog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CharlesContext {
  /**
   * Used by status() at FINE level and by options() and the deployment-file and password-store
   * fallbacks for warnings.
   */
  private static final Logger logger = Logger.getLogger("com.xk72.charles.CharlesContext");


  /**
   * Appended to java.protocol.handler.pkgs in start() so URL handler lookup also searches this
   * package.
   */
  private static final String protocolsPackage = "com.xk72.charles.protocols";

  /**
   * Set by loadConfiguration() during init(). Until then the profile methods, saveConfig() and
   * initTool() would throw NullPointerException.
   */
  private CharlesConfiguration configuration;

  // loaded from init.properties

  private String versionName;

  /**
   * Tool class names separated by commas or spaces, where "-" marks a separator, parsed by
   * createTools(). It is null when the property is absent, and that yields no tools.
   */
  private String userToolsProperty;

  private String proxyToolsProperty;

  /**
   * Every non-null tool that was created and initialised, in load order with proxy tools first. It
   * is null until loadTools() runs, and getTool() and updateTools() walk it.
   */
  private List<CharlesTool> allTools;

  /**
   * User-facing tools in display order, where null entries stand for separators.
   */
  private List<CharlesTool> userTools;

  private List<CharlesTool> proxyTools;

  private ProxyManager proxyManager;

  /**
   * Created in the constructor through the overridable createFileManager().
   */
  private final SessionFileManager fileManager;

  /**
   * Assigned once by the constructor. A second construction throws, so there is at most one
   * context per class loader.
   */
  protected static CharlesContext instance;

  private ResourceBundle bundle;

  /**
   * Blocks re-entry into exit() while an exit is being confirmed or carried out.
   */
  private boolean exiting;

  /**
   * Created on the first addListener(). Every access is guarded by this object's monitor.
   */
  private List<ContextListener> listeners;

  private SslManager sslManager;

  /**
   * Keystore-backed when possible, otherwise the in-memory fallback chosen in initPasswordStore().
   */
  private PasswordStore passwordStore;

  private FileStore fileStore;

  /**
   * createFileManager() runs before the duplicate check, so a subclass override executes even when
   * the constructor then throws IllegalStateException.
   */
  protected CharlesContext() {
    fileManager = createFileManager();

    if (instance != null)
      throw new IllegalStateException("Charles Context 已经建成");

    instance = this;
  }

  /**
   * Called from the base constructor, before a subclass's own field initialisers have run, so an
   * override must not depend on them.
   */
  protected SessionFileManager createFileManager() {
    return new SessionManager();
  }

  /**
   * Order matters: configuration must be loaded before the stores, SSL and proxy manager exist.
   * Call this once before start(), which dereferences proxyManager.
   */
  public void init() {
    status("正在加载配置");

    loadInitProperties();

    status("正在加载参数设置");

    loadConfiguration();
    initPasswordStore();
    initFileStore();
    initSsl();
    initProxyManager();
  }

  /**
   * System proxy settings are disabled before preferences are saved, and the watchdog is stopped
   * last.
   */
  public void stop() {
    status("禁用系统代理服务器配置");
    SystemProxyConfig.disable(this);

    status("保存首选项");
    saveConfig();

    status("完成后台任务");
    CharlesWatchdog.stop();
  }

  /**
   * Returns false if an exit is already under way or a ContextListener vetoes it. The flag is
   * cleared again on a veto so a later exit attempt can proceed.
   */
  public boolean exit(final int code, boolean async) {
    if (exiting)
      return false;
    exiting = true;

    if (!confirmExit(async)) {
      exiting = false;
      return false;
    }

    stop();

    status("退出状态 " + code);
    System.exit(code);

    return true;
  }

  /**
   * Writes the main configuration and then a copy under the current profile name. Any failure is
   * reported through error() and not thrown to the caller.
   */
  public void saveConfig() {
    try {
      ConfigurationManager.saveConfiguration(configuration);
      ConfigurationManager.saveNamedConfiguration(configuration, configuration.getStartupConfiguration().getCurrentProfile(), true);
    } catch (Exception ex) {
      error("无法保存Charles配置文件. 请检查错误日志.");
    }
  }

  /**
   * The imported profile becomes current and is saved, so the next launch starts from it.
   */
  public void restoreProfile(String name) throws IOException {
    ConfigurationManager.importConfiguration(name, configuration);
    configuration.getStartupConfiguration().setCurrentProfile(name);
    ConfigurationManager.saveConfiguration(configuration);
  }

  public void createProfile(String name) throws IOException {
    ConfigurationManager.saveNamedConfiguration(configuration, name, false);
  }

  /**
   * Compares against getCurrentProfile(), so "default" is also protected while no profile has been
   * recorded.
   */
  public void deleteProfile(String name) throws IOException {
    String current = getCurrentProfile();
    if (name.equals(current)) {
      throw new IOException("不允许删除当前配置文件, 首先切换到另一个配置文件.");
    } else {
      ConfigurationManager.deleteProfile(name);
    }
  }

  /**
   * The rename happens first. The stored current-profile name is rewritten and saved only when the
   * renamed profile was the current one, and if renameProfile throws, nothing is changed.
   */
  public void renameProfile(String name, String newName) throws IOException {
    ConfigurationManager.renameProfile(name, newName);
    if (name.equals(getCurrentProfile())) {
      configuration.getStartupConfiguration().setCurrentProfile(newName);
      ConfigurationManager.saveConfiguration(configuration);
    }
  }

  public List<String> getProfiles() {
    return ConfigurationManager.listProfiles();
  }

  public String getCurrentProfile() {
    String currentProfile = configuration.getStartupConfiguration().getCurrentProfile();
    // A missing profile setting is reported as "default".
    return currentProfile == null ? "default" : currentProfile;
  }

  public void start() {
    // ensure Charles's builtin protocols are available
    String pkgs = System.getProperty("java.protocol.handler.pkgs");
    // Example: an existing value "a.b" becomes "a.b|com.xk72.charles.protocols", and an unset
    // property becomes just the package name.
    System.setProperty("java.protocol.handler.pkgs", pkgs == null ? protocolsPackage : pkgs + "|" + protocolsPackage);

    // ensure socksProxyHost/socksProxyPort is not set
    System.getProperties().remove("socksProxyHost");
    // Removes JVM-wide SOCKS settings so sockets opened through default Java networking are not
    // sent through a SOCKS proxy.
    System.getProperties().remove("socksProxyPort");

    // A TTL of 0 stops successful DNS lookups from being cached. Failed lookups are cached for 2
    // seconds.
    Security.setProperty("networkaddress.cache.ttl", "0");
    Security.setProperty("networkaddress.cache.negative.ttl", "2");

    CharlesWatchdog.start();

    proxyManager.start();

    // The subclass hook runs after the proxy modules have started and before any tool is created.
    beforeStart();

    // tools

    status("正在加载工具");

    loadTools();

    status("启动工具");

    // Tools are updated only after all of them, including provider tools, have been created and
    // initialised.
    updateTools();

    status("配置代理服务器");
    SystemProxyConfig.enable(this);

    status("准备就绪");

    // Hooks are registered last, once startup has finished.
    registerHooks();
  }

  private void initProxyManager() {
    proxyManager = new ProxyManager(this);
    // The overridable default module is added before the protocol-specific modules.
    proxyManager.addModule(createDefaultProxyModule());
    proxyManager.addModule(new HttpProxyModule());
    proxyManager.addModule(new SocksProxyModule());
    proxyManager.addModule(new TransparentProxyModule());
    proxyManager.addModule(new ReverseProxyModule());
    proxyManager.addModule(new AliasProxyModule());
  }

  protected ProxyModule createDefaultProxyModule() {
    return new ProxyModule();
  }

  protected void beforeStart() { }

  protected void registerHooks() {
    Runtime.getRuntime().addShutdownHook(new ShutdownHook(this, "Charles 关闭"));
    ExitListenerRegistry.register(new ExitListener(this));

    // register the license check task
    if (!LicenseManager.isRegistered()) {
      // Only for unregistered installs. The task runs once, after a delay given in milliseconds.
      final Timer timer = new Timer();
      timer.schedule(new LicenseCheckTask(this), 1800301L);
    }
  }

  /**
   * If the keystore file cannot be used, this logs a warning and falls back, so passwordStore is
   * non-null after this method.
   */
  protected void initPasswordStore() {
    final File file = new File(ConfigurationManager.getDataDir(), "passwords.keystore");
    try {
      passwordStore = new KeystorePasswordStore(file);
    } catch (CharlesPasswordStoreException ex) {
      logger.log(Level.WARNING, "无法创建基于密钥库文件的密码存储", ex);
      passwordStore = new MemoryPasswordStore();
    }
  }

  private void initFileStore() {
    fileStore = new FileStore(new File(ConfigurationManager.getDataDir(), "files"));
  }

  protected void initSsl() {
    setSslFactory(new SslFactory());
  }

  /**
   * final, so subclasses choose the factory by overriding initSsl() but cannot change how the
   * SslManager is built.
   */
  protected final void setSslFactory(SslFactory factory) {
    sslManager = new SslManager(factory);
  }

  /**
   * Returns null until a context has been constructed.
   */
  public static CharlesContext getInstance() {
    return instance;
  }

  public static int getJavaVersion() {
    // Example: "1.8" parses to 1.8, times 10 gives 18. "17" gives 170.
    return (int) Math.floor(10 * Double.parseDouble(System.getProperty("java.specification.version")));
  }

  public SslManager getSSLManager() {
    return sslManager;
  }

  public PasswordStore getPasswordStore() {
    return passwordStore;
  }

  public FileStore getFileStore() {
    return fileStore;
  }

  public ProxyManager getProxyManager() {
    return proxyManager;
  }

  public void info(String msg) {
    info("Charles", msg);
  }

  /**
   * Every info call ends here and prints "title: msg" to standard output.
   */
  public void info(String title, String msg) {
    System.out.println(title + ": " + msg);
  }

  /**
   * The final overloads all funnel into error(title, msg, t), so overriding that one method
   * changes how all errors are shown. Example: error("x") prints "Charles 错误: x".
   */
  public final void error(Throwable t) {
    error("Charles 错误", t);
  }

  public final void error(String title, Throwable t) {
    error(title, null, t);
  }

  public final void error(String msg) {
    error("Charles 错误", msg);
  }

  public final void error(String title, String msg) {
    error(title, msg, null);
  }

  public void error(String title, String msg, Throwable t) {
    // When msg is null, only the title is printed.
    System.err.println(title + (msg != null ? ": " + msg : ""));

    if (t != null)
      t.printStackTrace();
  }

  public void status(String msg) {
    // Logged at FINE, which the default logging configuration does not show.
    logger.fine(msg);
  }

  /**
   * Request user to confirm a multiple choice selection.
   *
   * @param title   作为对话框的标题的文本
   * @param message 提供给用户的消息
   * @param options 可选择的选项数组
   * @param def     the option chosen by default
   * @return the index of def in options, or -1
   */
  public int options(String title, String message, String detail, int type, String[] options, String def) {
    // This form never prompts, and the detail and type arguments are ignored. It returns the index
    // of the first option equal to def, or -1 when def is null or not present. Example: options
    // {"Yes","No"} with def "No" returns 1.
    logger.info(title + ": " + message);
    logger.warning("无法提示选项. 选择默认选项.");

    if (def != null)
      for (int i = 0; i < options.length; i++)
        if (options[i].equals(def))
          return i;

    return -1;
  }

  private void initTool(CharlesTool tool) {
    // Initialises the tool, then listens on the tool configuration property named after the tool,
    // so that changes reach a ToolConfigListener for it.
    tool.init();
    configuration.getToolConfiguration().addPropertyChangeListener(tool.getName(), new ToolConfigListener(this, tool));
  }

  /**
   * Splits on commas and spaces, so "a.B, -, c.D" yields a tool, a null separator and another
   * tool. A class that fails to load is reported and skipped without a placeholder. Loaded tools
   * go into both the returned list and allTools, so allTools must exist first.
   */
  private List<CharlesTool> createTools(String toolClasses) {
    List<CharlesTool> tools = new ArrayList<CharlesTool>();

    if (toolClasses != null) {
      StringTokenizer tok = new StringTokenizer(toolClasses, ", ");
      while (tok.hasMoreTokens()) {
        String className = tok.nextToken();
        if (className.equals("-")) {
          // tool seperator. null is used to indicate the seperator.
          tools.add(null);
        } else {

          try {
            Class clazz = Class.forName(className);
            CharlesTool tool = (CharlesTool)clazz.newInstance();
            initTool(tool);
            tools.add(tool);
            allTools.add(tool);
          } catch (Exception ex) {
            Throwable t = ex;
            // Reports the cause of an InvocationTargetException instead of the wrapper.
            if (ex instanceof InvocationTargetException)
              t = ((InvocationTargetException)t).getCause();

            error("无法加载工具类 \"" + className + "\": " + t, t);
          }
        }
      }
    }

    return tools;
  }

  private void loadTools() {
    // Reset first because createTools() appends into it. Proxy tools are created before user
    // tools, so getTool() prefers a proxy tool when both match.
    allTools = new ArrayList<CharlesTool>();
    proxyTools = createTools(proxyToolsProperty);
    userTools = createTools(userToolsProperty);

    List<CharlesToolProvider> providers = ToolProviderRegistry.load();

    // seperator for providers
    if (!providers.isEmpty())
      userTools.add(null);

    for (CharlesToolProvider provider : providers) {
      try {
        List<CharlesTool> tools = provider.getTools();
        for (CharlesTool tool : tools) {
          // Null tools from a provider are kept in userTools as separators but are not initialised
          // or added to allTools.
          if (tool != null) {
            initTool(tool);
            allTools.add(tool);
          }
          userTools.add(tool);
        }
      } catch (Exception ex) {
        error("无法初始化工具提供程序 \"" + provider.getClass().getName() + "\": " + ex, ex);
      }
    }
  }

  private void updateTools() {
    for (CharlesTool tool : allTools)
      tool.update();
  }

  private void loadInitProperties() {
    Properties props = new Properties();
    try (InputStream in = CharlesContext.class.getResourceAsStream("/com/xk72/charles/init.properties")) {
      props.load(in);
    } catch (IOException ex) {
      // Read failures become an InternalError, which aborts init().
      throw new InternalError(ex.toString());
    }
    versionName = props.getProperty("charlesVersion");
    userToolsProperty = props.getProperty("userTools");
    proxyToolsProperty = props.getProperty("proxyTools");
  }

  private void loadConfiguration() {
    configuration = ConfigurationManager.loadConfiguration();
    // The shared data directory wins. The user data directory is checked only when the shared one
    // holds no deployment file.
    if (!loadDeploymentFile(ConfigurationManager.getSharedDataDir()))
      loadDeploymentFile(ConfigurationManager.getDataDir());
  }

  private void checkDeployment() {
    if (loadDeploymentFile(ConfigurationManager.getSharedDataDir()))
      return;
    if (loadDeploymentFile(ConfigurationManager.getDataDir()))
      return;
  }

  private boolean loadDeploymentFile(String configDir) {
    // ".deployment" is preferred, and "deployment.txt" is tried only when it is absent.
    File deploymentFile = new File(configDir, ".deployment");
    if (!deploymentFile.exists())
      deploymentFile = new File(configDir, "deployment.txt");
    if (!deploymentFile.exists())
      return false;

    try (BufferedReader reader = new BufferedReader(new FileReader(deploymentFile))) {
      // The first line is the registration name and the second is the key. They are applied only
      // when either stored value is missing, so an existing registration is never overwritten.
      String name = reader.readLine();
      String key = reader.readLine();

      RegistrationConfiguration regConfig = configuration.getRegistrationConfiguration();
      if (regConfig.getName() == null || regConfig.getKey() == null) {
        regConfig.setName(name.trim());
        regConfig.setKey(key.trim());
      }
    } catch (IOException ex) {
      logger.warning("加载失败 .部署文件: " + ex);
    }

    // Returns true whenever a file was found, even if reading it failed, so the caller does not
    // fall back to the other directory.
    return true;
  }

  public ResourceBundle getBundle() {
    // Created on first use and then reused.
    if (bundle == null) {
      bundle = new ResourceBundleWrapper(ResourceBundle.getBundle("com.xk72.charles.strings"));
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

  public <L extends CharlesTool> L getTool(Class<L> cls) {
    // Returns the first tool in allTools that is an instance of cls, or null. This needs
    // loadTools() to have run first.
    for (CharlesTool tool : getAllTools())
      if (cls.isInstance(tool))
        return cls.cast(tool);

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

  public void activate() {
    // do nothing
  }

  public synchronized void addListener(ContextListener lis) {
    if (listeners == null)
      listeners = new ArrayList<ContextListener>();
    listeners.add(lis);
  }

  public synchronized void removeListener(ContextListener lis) {
    if (listeners != null)
      listeners.remove(lis);
  }

  /**
   * Copies the listeners under the lock and asks them outside it, so a listener may add or remove
   * listeners while being asked. The first one that refuses stops the check.
   */
  private boolean confirmExit(boolean async) {
    List<ContextListener> listeners = null;
    synchronized (this) {
      if (this.listeners != null)
        listeners = new ArrayList<ContextListener>(this.listeners);
    }

    if (listeners != null)
      for (ContextListener lis : listeners)
        if (!lis.canExit(async))
          return false;

    return true;
  }
}
