/*
 * Finds, reads, writes and backs up the main configuration file, and manages named profiles stored
 * as escaped-name ".cfg.xml" files in a "profiles" folder under the data directory. The data
 * directory is chosen from the charles.data property, then the platform, then the home folder, and
 * is cached in a static field. The static initializer resolves it as the class loads, so the
 * writability check and its error report happen then. Loading tries a ranked list of candidate
 * paths, then a working-directory charles.config, then legacy properties, and runs init on every
 * result. Saving writes to the first candidate path.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.gui.transaction.viewers.lib.PlatformInfo;
import com.xk72.charles.lib.StringUtils;
import com.xk72.charles.nativesupport.NativeUtils;
import com.xk72.charles.nativesupport.OperatingSystem;
import com.xk72.charles.repeat.StreamCopier;
import com.xk72.util.XMLPersistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConfigurationManager {
   private static final Logger LOGGER = Logger.getLogger(ConfigurationManager.class.getName());
   private static final String userConfigPath = "~/.charles.config";
   private static final String windowsConfigName = "\\Charles\\charles.config";
   private static final String macUserPreferencesPath = "~/Library/Preferences/com.xk72.charles.config";
   private static final String systemMacPreferencesPath = "/Library/Preferences/com.xk72.charles.config";
   private static final String userDataDirPath = "~/.charles";
   private static final String windowsDataSuffix = "\\Charles\\data";
   private static final String macUserSupportPath = "~/Library/Application Support/Charles/";
   private static final String macSystemSupportPath = "/Library/Application Support/Charles/";
   private static final String profileSuffix = ".cfg.xml";
   /**
    * This profile name is always listed first, and delete and rename refuse it on either side.
    */
   private static String defaultProfileName = "default";
   /**
    * Set once in the static initializer to "<data dir>/profiles".
    */
   private static final File profilesDir;
   /**
    * Null until the first getDataDir call, which fills it for every later call.
    */
   private static String dataDir;

   /**
    * Cuts off the 8-character suffix before unescaping, so a 12-character file name keeps its
    * first 4 characters; a name shorter than 8 characters makes substring throw.
    */
   private static String profileNameOf(File file) {
      return StringUtils.unescapeFileName(file.getName().substring(0, file.getName().length() - profileSuffix.length()));
   }

   /**
    * A null name maps to default.cfg.xml; any other name is escaped first, so the stored file name
    * can differ from the profile name.
    */
   private static File profileFile(String name) {
      return name == null?new File(profilesDir, "default.cfg.xml"):new File(profilesDir, StringUtils.escapeFileName(name, false) + profileSuffix);
   }

   public static String getDataDir() {
      if(dataDir == null) {
         String dir;
         // The charles.data property overrides every platform choice, and a leading "~" in it is
         // expanded.
         if(System.getProperty("charles.data") != null) {
            dir = expandHome(System.getProperty("charles.data"));
         } else if(OperatingSystem.isWindows()) {
            String appData;
            // If APPDATA is unset on Windows, this falls back to the home-directory folder used on
            // Linux.
            if((appData = envVar("APPDATA")) != null) {
               dir = appData + windowsDataSuffix;
            } else {
               dir = expandHome(userDataDirPath);
            }
         } else if(PlatformInfo.isMacOSX()) {
            dir = expandHome(macUserSupportPath);
         } else {
            dir = expandHome(userDataDirPath);
         }

         // The path is cached before the writability check, so a failed check is reported once and
         // the unwritable path is still returned on this call and later ones.
         dataDir = dir;
         if(!StreamCopier.ensureWritableDirectory(new File(dataDir))) {
            CharlesContext.getInstance().error("访问应用程序数据时出错", "无法写入 " + dataDir + "检查charles是否对此目录具有写权限.  在Charles的各种功能, 如配置文件管理和 SSL 代理将无法正常工作.");
         }
      }

      return dataDir;
   }

   /**
    * Reports a non-writable directory through the context error message instead of throwing, so
    * callers carry on.
    */
   private static void checkWritable(String dir) {
      if(!StreamCopier.ensureWritableDirectory(new File(dir))) {
         CharlesContext.getInstance().error("访问应用程序数据时出错", "无法写入 " + dir + "检查charles是否对此目录具有写权限.  在Charles的各种功能, 如配置文件管理和 SSL 代理将无法正常工作.");
      }

   }

   /**
    * Uses the same priority as getDataDir but does not cache or check writability; Windows without
    * APPDATA and non-Mac platforms end at ~/.charles.
    */
   private static String resolveDataDir() {
      if(System.getProperty("charles.data") != null) {
         return expandHome(System.getProperty("charles.data"));
      } else {
         if(OperatingSystem.isWindows()) {
            String appData;
            if((appData = envVar("APPDATA")) != null) {
               return appData + windowsDataSuffix;
            }
         } else if(PlatformInfo.isMacOSX()) {
            return expandHome(macUserSupportPath);
         }

         return expandHome(userDataDirPath);
      }
   }

   /**
    * Returns null for an unset variable; any Throwable from System.getenv, such as a
    * SecurityException, sends the lookup to the native helper.
    */
   private static String envVar(String name) {
      try {
         return System.getenv(name);
      } catch (Throwable e) {
         // fall back to the native lookup when System.getenv is unavailable
         return NativeUtils.getenv(name);
      }
   }

   /**
    * Gives the machine-wide folder: on Windows ALLUSERSAPPDATA, else ALLUSERSPROFILE, plus
    * "\Charles\data"; null if both are unset or the platform is not Windows, Linux or macOS.
    */
   public static String getSharedDataDir() {
      if(OperatingSystem.isWindows()) {
         String allUsersDir;
         if((allUsersDir = envVar("ALLUSERSAPPDATA")) == null) {
            allUsersDir = envVar("ALLUSERSPROFILE");
         }

         return allUsersDir != null?allUsersDir + windowsDataSuffix:null;
      } else if(OperatingSystem.isLinux()) {
         return "/etc/charles";
      } else {
         return PlatformInfo.isMacOSX()?macSystemSupportPath:null;
      }
   }

   static void saveConfiguration(CharlesConfiguration configuration) throws IOException {
      // Writes to the primary candidate even if loading read a lower-ranked file; on macOS, a
      // config loaded from /Library/Preferences is saved to ~/Library/Preferences.
      File file = new File(findConfigPath(false));
      if(LOGGER.isLoggable(Level.FINE)) {
         LOGGER.fine("保存配置: " + file.getAbsolutePath());
      }

      try {
         StreamCopier.writeFile(file, new ConfigurationWriter(configuration));
      } catch (Exception e) {
         LOGGER.log(Level.WARNING, "无法保存Charles配置: " + e, e);
         // Rethrown after logging so the caller still sees the failure.
         throw e;
      }
   }

   static void saveNamedConfiguration(CharlesConfiguration configuration, String name, boolean overwrite) throws IOException {
      File file = profileFile(name);
      // Without overwrite, an existing profile file stops the save before anything is written; a
      // null name targets default.cfg.xml.
      if(!overwrite && file.exists()) {
         throw new IOException("不允许覆盖现有配置文件" + name);
      } else {
         try {
            StreamCopier.writeFile(profileFile(name), new ProfileWriter(configuration));
         } catch (Exception e) {
            LOGGER.log(Level.WARNING, "无法保存Charles配置文件 - " + name + ": " + e, e);
            throw e;
         }
      }
   }

   static ConfigurationImportExport$CharlesExport createExport(CharlesConfiguration configuration) {
      ConfigurationImportExport$CharlesExport export;
      List sections = Arrays.asList(ConfigurationImportExport.getInstance().getOptions());
      // Exports every option section first, then clears the startup, user interface and gist
      // sections so they are left out of the export.
      ConfigurationImportExport.exportOptions(configuration, export = new ConfigurationImportExport$CharlesExport(), sections);
      export.setStartupConfiguration(null);
      export.setUserInterfaceConfiguration(null);
      export.setGistIntegrationConfiguration(null);
      return export;
   }

   static CharlesConfiguration loadConfiguration() {
      String path = findConfigPath(true);
      if(LOGGER.isLoggable(Level.FINE)) {
         LOGGER.fine("加载配置: " + (new File(path)).getAbsolutePath());
      }

      CharlesConfiguration configuration;
      // A backup is attempted only when the chosen file was read successfully.
      if((configuration = readConfiguration(new File(path))) != null) {
         File configFile = new File(path);
         File backupFile;
         // The backup name includes the version name and is written only if absent, so each
         // version keeps the copy from its first successful load and never overwrites it.
         if(!(backupFile = new File(new File(getDataDir(), "backup"), "charles-" + CharlesContext.getInstance().getVersionName() + "-backup.config")).exists()) {
            backupFile.getParentFile().mkdirs();

            try {
               StreamCopier.copy(new FileInputStream(configFile), new FileOutputStream(backupFile));
            } catch (IOException e) {
               LOGGER.log(Level.WARNING, "未能备份配置文件: " + e, e);
            }
         }
      }

      if(configuration == null) {
         // This relative path resolves against the working directory.
         configuration = readConfiguration(new File("charles.config"));
      }

      if(configuration == null) {
         configuration = new CharlesConfiguration();
         String propertiesPath;
         // With no XML config, legacy settings come from the charles.properties property path or
         // from a charles.properties file in the working directory.
         if((propertiesPath = System.getProperty("charles.properties")) == null) {
            propertiesPath = "charles.properties";
         }

         Properties properties = new Properties();

         try (FileInputStream in = new FileInputStream(propertiesPath)) {
            properties.load(in);
            configuration.loadLegacyProperties(properties);
         } catch (FileNotFoundException e) {
            // no legacy properties file
         } catch (IOException e) {
            LOGGER.log(Level.WARNING, "加载旧的charles.properties文件时出错", e);
         }
      }

      // init runs whether the configuration was read, taken from the fallback file or newly
      // created.
      configuration.init();
      return configuration;
   }

   // Returns the first existing candidate when requested, otherwise the primary candidate path.
   private static String findConfigPath(boolean preferExisting) {
      List<String> candidates = listConfigPaths();
      if(preferExisting) {
         Iterator<String> iterator = candidates.iterator();

         String candidate;
         // The loop ends only by returning; if no candidate exists, the first one is returned so a
         // new file goes to the primary location. On macOS with only ~/.charles.config present,
         // the third candidate is returned.
         do {
            if(!iterator.hasNext()) {
               return candidates.get(0);
            }

            if(new File(candidate = iterator.next()).exists()) {
               return candidate;
            }
         } while(true);
      } else {
         return candidates.get(0);
      }
   }

   private static List<String> listConfigPaths() {
      // Order is priority: an explicit charles.config property replaces all defaults, then a
      // charles.data folder holds charles.config; otherwise on
      // macOS the user preferences file is tried before the system one, then the home-directory
      // file.
      ArrayList paths = new ArrayList();
      if(System.getProperty("charles.config") != null) {
         paths.add(expandHome(System.getProperty("charles.config")));
      } else if(System.getProperty("charles.data") != null) {
         // getDataDir already expands charles.data, so this gives "<data dir>/charles.config" and
         // may run the first writability check.
         paths.add(new File(getDataDir(), "charles.config").getPath());
      } else {
         String appData;
         if(OperatingSystem.isWindows()) {
            // On Windows without APPDATA, the home-directory file is the only candidate; the list
            // is never empty.
            if((appData = envVar("APPDATA")) != null) {
               paths.add(appData + windowsConfigName);
            }
         } else if(PlatformInfo.isMacOSX()) {
            paths.add(expandHome(macUserPreferencesPath));
            paths.add(expandHome(systemMacPreferencesPath));
         }

         paths.add(expandHome(userConfigPath));
      }

      return paths;
   }

   private static String expandHome(String path) {
      // Only a leading "~" is replaced: "~/x" becomes home plus "/x", and "~abc" becomes home plus
      // "abc" with no separator.
      return path.startsWith("~")?System.getProperty("user.home") + path.substring(1):path;
   }

   /**
    * A missing file returns null quietly; any other failure, including a cast error when the XML
    * holds another type, is logged and also returns null, so callers treat a corrupt file like a
    * missing one.
    */
   private static CharlesConfiguration readConfiguration(File file) {
      try {
         return (CharlesConfiguration)XMLPersistence.read(file);
      } catch (FileNotFoundException e) {
         return null;
      } catch (Exception e) {
         LOGGER.log(Level.WARNING, "加载charles XML配置时出错", e);
         return null;
      }
   }

   private static void backupConfiguration(File file) {
      File backupFile;
      // Uses the same once-per-version backup rule as loadConfiguration.
      if(!(backupFile = new File(new File(getDataDir(), "backup"), "charles-" + CharlesContext.getInstance().getVersionName() + "-backup.config")).exists()) {
         backupFile.getParentFile().mkdirs();

         try {
            StreamCopier.copy(new FileInputStream(file), new FileOutputStream(backupFile));
         } catch (IOException e) {
            LOGGER.log(Level.WARNING, "未能备份配置文件: " + e, e);
         }

      }
   }

   static void importConfiguration(String name, CharlesConfiguration configuration) throws FileNotFoundException {
      File file;
      // Only a regular file counts, so a directory with the profile's name also throws. The export
      // read from the file is merged into the given configuration, and only the sections that
      // export contains are applied.
      if((file = profileFile(name)).isFile()) {
         ConfigurationImportExport importExport = ConfigurationImportExport.getInstance();
         ConfigurationImportExport$CharlesExport export;
         ConfigurationImportExport.importOptions(export = importExport.readExport(file), configuration, importExport.getOptionsIn(export));
      } else {
         throw new FileNotFoundException("无法找到配置文件: " + file.getAbsolutePath());
      }
   }

   static void deleteProfile(String name) throws IOException {
      // Null and the default name are refused; a false result from delete, including for a missing
      // file, becomes an IOException.
      if(name != null && !defaultProfileName.equals(name)) {
         if(!profileFile(name).delete()) {
            throw new IOException("无法删除" + name);
         }
      } else {
         throw new IOException("无法删除默认配置文件");
      }
   }

   static void renameProfile(String oldName, String newName) throws IOException {
      // Neither name may be null or the default, and an existing target stops the rename before
      // any file is moved.
      if(oldName != null && !defaultProfileName.equals(oldName)) {
         if(newName != null && !defaultProfileName.equals(newName)) {
            File target;
            if((target = profileFile(newName)).exists()) {
               throw new IOException("无法重命名 " + oldName + " 作为具有名称的配置文件 " + newName + " 已存在.");
            } else if(!profileFile(oldName).renameTo(target)) {
               throw new IOException("无法重命名 " + oldName);
            }
         } else {
            throw new IOException("无法重命名默认配置文件");
         }
      } else {
         throw new IOException("无法重命名默认配置文件");
      }
   }

   static List<String> listProfiles() {
      // The directory listing may not exist yet, and a missing directory yields no entries. The
      // files come in listFiles order, which is not sorted.
      File[] profileFiles = profilesDir.isDirectory()?profilesDir.listFiles(new ProfileFileFilter()):new File[0];
      ArrayList names;
      (names = new ArrayList()).add(defaultProfileName);
      int count = profileFiles.length;

      for(int i = 0; i < count; ++i) {
         File file;
         names.add(StringUtils.unescapeFileName((file = profileFiles[i]).getName().substring(0, file.getName().length() - profileSuffix.length())));
      }

      return names;
   }

   static {
      // Runs getDataDir during class loading, so data-directory resolution and any
      // write-permission error happen on first use of this class.
      profilesDir = new File(new File(getDataDir()), "profiles");
   }
}
