/*
 * Resolves where application data, the main configuration file and saved profiles live on Windows,
 * macOS and other systems. The charles.data and charles.config system properties take priority
 * over the platform defaults. The data directory is computed once and cached, and the profiles
 * folder beneath it is fixed when the class loads. Loading tries the first existing config
 * candidate, then a config file in the working directory, then legacy properties, and backs up a
 * successful first read once per version name. Profiles are XML files named from the encoded
 * profile name, and "default" cannot be deleted or renamed.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.lib.FileNameCodec;
import com.xk72.charles.macos.MacOSProvider;
import com.xk72.charles.nativesupport.NativeUtils;
import com.xk72.charles.nativesupport.PlatformDetector;
import com.xk72.util.IOUtils;
import com.xk72.util.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConfigurationManager {
	private static final Logger LOG = Logger.getLogger(ConfigurationManager.class.getName());

	private static final String USER_CONFIG_DOTFILE = "~/.charles.config";
	private static final String WINDOWS_CONFIG_FILE = "\\Charles\\charles.config";
	private static final String MAC_USER_PREFS_CONFIG = "~/Library/Preferences/com.xk72.charles.config";
	private static final String MAC_SYSTEM_PREFS_CONFIG = "/Library/Preferences/com.xk72.charles.config";

	private static final String USER_DATA_DIR = "~/.charles";
	private static final String WINDOWS_DATA_SUFFIX = "\\Charles\\data";
	private static final String MAC_USER_SUPPORT_DIR = "~/Library/Application Support/Charles/";
	private static final String MAC_SYSTEM_SUPPORT_DIR = "/Library/Application Support/Charles/";

	private static final String PROFILE_EXTENSION = ".cfg.xml";

	private static String currentProfileName = "default";
	/**
	 * This initializer calls getDataDirectory during class loading, so the data directory and any
	 * unwritable-directory warning are settled when the class is first used.
	 */
	private static final File profilesDir = new File(new File(getDataDirectory()), "profiles");
	/**
	 * Filled by the first getDataDirectory call; null means it has not been computed yet.
	 */
	private static String dataDir;

	/**
	 * Cuts off the eight-character extension and decodes the rest, so "work.cfg.xml" becomes the
	 * decoded form of "work". A name shorter than the extension makes substring throw.
	 */
	private static String profileNameFromFile(File file) {
		final String fileName = file.getName();
		return FileNameCodec.decode(fileName.substring(0, fileName.length() - PROFILE_EXTENSION.length()));
	}

	/**
	 * A null name maps to the default profile file. Other names are encoded first, and
	 * listProfiles undoes this with decode.
	 */
	private static File profileFile(String profileName) {
		if (profileName == null) {
			return new File(profilesDir, "default" + PROFILE_EXTENSION);
		}

		return new File(profilesDir, FileNameCodec.encode(profileName, false) + PROFILE_EXTENSION);
	}

	public static String getDataDirectory() {
		// Only the first call computes the path. Later calls return the cached value even if the
		// property or environment has changed.
		if (dataDir == null) {
			String newDataDir;

			// Precedence is the charles.data property, then APPDATA plus the data suffix on
			// Windows (or ~/.charles when APPDATA is unset), then the macOS support folder, and
			// otherwise ~/.charles.
			if (System.getProperty("charles.data") != null) {
				newDataDir = expandHome(System.getProperty("charles.data"));
			} else if (PlatformDetector.isWindows()) {
				String systemAppData;

				if ((systemAppData = getEnvironmentVariable("APPDATA")) != null) {
					newDataDir = systemAppData + WINDOWS_DATA_SUFFIX;
				} else {
					newDataDir = expandHome(USER_DATA_DIR);
				}
			} else if (MacOSProvider.isMacOSAvailable()) {
				newDataDir = expandHome(MAC_USER_SUPPORT_DIR);
			} else {
				newDataDir = expandHome(USER_DATA_DIR);
			}

			dataDir = newDataDir;
			// Runs only alongside the first computation, so the warning appears at most once while
			// the cache holds a value.
			warnIfNotWritable(dataDir);
		}

		return dataDir;
	}

	/**
	 * When IOUtils.canWrite fails, the problem is reported through the context's error call, but
	 * the directory is still used.
	 */
	private static void warnIfNotWritable(String directory) {
		final File dir = new File(directory);
		if (!IOUtils.canWrite(dir)) {
			CharlesContext.getInstance().error("访问应用程序数据时出错",
					"Unable to write to " + directory +
							"\n\nCheck that Charles has write permissions to this directory.  " +
							"Various features in Charles such as Profile management and SSL Proxying will not work correctly.");
		}
	}

	/**
	 * Uses the same precedence as getDataDirectory, without caching and without the writability
	 * check.
	 */
	private static String computeDataDirectory() {
		String computedDataDir;

		if (System.getProperty("charles.data") != null) {
			computedDataDir = expandHome(System.getProperty("charles.data"));
		} else if (PlatformDetector.isWindows()) {
			final String systemAppData = getEnvironmentVariable("APPDATA");

			if (systemAppData != null) {
				computedDataDir = systemAppData + WINDOWS_DATA_SUFFIX;
			} else {
				computedDataDir = expandHome(USER_DATA_DIR);
			}
		} else if (MacOSProvider.isMacOSAvailable()) {
			computedDataDir = expandHome(MAC_USER_SUPPORT_DIR);
		} else {
			computedDataDir = expandHome(USER_DATA_DIR);
		}

		return computedDataDir;
	}

	/**
	 * If System.getenv throws anything, including an Error, the value is looked up through
	 * NativeUtils instead.
	 */
	private static String getEnvironmentVariable(String name) {
		try {
			return System.getenv(name);
		} catch (Throwable t) {
			return NativeUtils.getenv(name);
		}
	}

	/**
	 * On Windows, uses ALLUSERSAPPDATA, or ALLUSERSPROFILE as a fallback, plus the data suffix.
	 * Returns /etc/charles on Linux and the system support folder on macOS. Returns null when
	 * Windows has neither variable or the platform is none of these.
	 */
	public static String getSharedDataDirectory() {
		if (PlatformDetector.isWindows()) {
			String systemAppData = getEnvironmentVariable("ALLUSERSAPPDATA");
			if (systemAppData == null) {
				systemAppData = getEnvironmentVariable("ALLUSERSPROFILE");
			}
			if (systemAppData != null) {
				return systemAppData + WINDOWS_DATA_SUFFIX;
			}
			return null;
		} else if (PlatformDetector.isLinux()) {
			return "/etc/charles";
		} else if (MacOSProvider.isMacOSAvailable()) {
			return MAC_SYSTEM_SUPPORT_DIR;
		}
		return null;
	}

	// Saves the main configuration to the primary config file location
	static void saveConfiguration(CharlesConfiguration config) throws IOException {
		// Always writes to the first candidate, so a configuration read from a later candidate,
		// such as the macOS system preferences file, is saved to the user location.
		File file = new File(findConfigFile(false));
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("保存配置: " + file.getAbsolutePath());
		}

		try {
			IOUtils.writeFile(file, new ConfigurationWriter(config));
		} catch (Exception ex) {
			// Logged and then rethrown unchanged, so callers still receive the original exception.
			LOG.log(Level.WARNING, "无法保存Charles配置: " + ex, ex);
			throw ex;
		}
	}

	static void saveProfile(CharlesConfiguration config, String configFileName, boolean allowOverwrite) throws IOException {
		// When allowOverwrite is false, an existing profile file stops the save before anything is
		// written. A null name targets the default profile file.
		final File configFile = profileFile(configFileName);
		if (!allowOverwrite && configFile.exists()) {
			throw new IOException("不允许覆盖现有配置文件 " + configFileName);
		}

		try {
			IOUtils.writeFile(profileFile(configFileName), new ConfigurationStreamWriter(config));
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "无法保存Charles配置文件 - " + configFileName + ": " + ex, ex);
			throw ex;
		}
	}

	/**
	 * Every offered option is copied into the export, then the startup, user interface and gist
	 * integration sections are cleared so they are left out.
	 */
	static ConfigurationImportExport$CharlesExport buildExport(CharlesConfiguration config) {
		final ConfigurationImportExport$CharlesExport export = new ConfigurationImportExport$CharlesExport();
		ConfigurationImportExport.populateExport(config, export, Arrays.asList(ConfigurationImportExport.getInstance().getOptions()));

		export.setStartupConfiguration(null);
		export.setUserInterfaceConfiguration(null);
		export.setGistIntegrationConfiguration(null);
		return export;
	}

	// Loads the configuration from the first existing config file location, falling back to legacy files
	static CharlesConfiguration loadConfiguration() {
		// Sources are tried in order: the file from findConfigFile, charles.config in the working
		// directory, then a new configuration seeded from legacy properties. init runs on
		// whichever result is used.
		CharlesConfiguration config = null;

		final String configFile = findConfigFile(true);
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("加载配置: " + new File(configFile).getAbsolutePath());
		}
		config = readConfigFile(new File(configFile));
		if (config != null) {
			final File sourceFile = new File(configFile);
			final File baseDir = new File(getDataDirectory(), "backup");
			// The backup name depends only on the version name, so one backup is kept per version.
			// A backup is made only when the first read succeeded, and a copy failure is logged
			// without stopping the load.
			final File destFile = new File(baseDir, "charles-" + CharlesContext.getInstance().getVersionName() + "-backup.config");
			if (!destFile.exists()) {
				destFile.getParentFile().mkdirs();
				try {
					IOUtils.copy(new FileInputStream(sourceFile), new FileOutputStream(destFile));
				} catch (IOException e) {
					LOG.log(Level.WARNING, "无法备份配置文件: " + e, e);
				}
			}
		}

		if (config == null) {
			config = readConfigFile(new File("charles.config"));
		}

		if (config == null) {
			config = new CharlesConfiguration();
			// The charles.properties property overrides the legacy file name, which otherwise
			// resolves against the working directory. A missing file is ignored and leaves a plain
			// new configuration.
			String propertiesFile = System.getProperty("charles.properties");
			if (propertiesFile == null) {
				propertiesFile = "charles.properties";
			}
			final Properties savedProperties = new Properties();
			try {
				savedProperties.load(new FileInputStream(propertiesFile));
				config.loadLegacyProperties(savedProperties);
			} catch (FileNotFoundException ignored) {
			} catch (IOException ex) {
				LOG.log(Level.WARNING, "加载旧charles.properties文件时出错", ex);
			}
		}

		config.init();

		return config;
	}

	/**
	 * For reading, returns the first candidate that exists, or the first candidate when none
	 * exist. For writing, always returns the first. The list is never empty, so get(0) always has
	 * an element.
	 */
	private static String findConfigFile(boolean forReading) {
		final List<String> candidates = configFileCandidates();

		if (forReading) {
			for (String candidate : candidates) {
				File file = new File(candidate);
				if (file.exists()) {
					return candidate;
				}
			}
			return candidates.get(0);
		} else {
			return candidates.get(0);
		}
	}

	/**
	 * When charles.config is set, it is the only candidate. Otherwise, Windows adds APPDATA plus
	 * the config name if APPDATA is set, and macOS adds the user and then the system preferences
	 * files. ~/.charles.config always comes last.
	 */
	private static List<String> configFileCandidates() {
		final List<String> result = new ArrayList<String>();
		if (System.getProperty("charles.config") != null) {
			result.add(expandHome(System.getProperty("charles.config")));
		} else {
			if (PlatformDetector.isWindows()) {
				final String systemAppData;
				if ((systemAppData = getEnvironmentVariable("APPDATA")) != null) {
					result.add(systemAppData + WINDOWS_CONFIG_FILE);
				}
			} else if (MacOSProvider.isMacOSAvailable()) {
				result.add(expandHome(MAC_USER_PREFS_CONFIG));
				result.add(expandHome(MAC_SYSTEM_PREFS_CONFIG));
			}
			result.add(expandHome(USER_CONFIG_DOTFILE));
		}
		return result;
	}

	/**
	 * Only a leading tilde is replaced, by user.home: "~/.charles" becomes home + "/.charles", and
	 * "~x" becomes home + "x".
	 */
	private static String expandHome(String path) {
		if (path.startsWith("~")) {
			return System.getProperty("user.home") + path.substring(1);
		}
		return path;
	}

	/**
	 * Returns null when the file is absent (without logging) and when reading or casting fails
	 * (with logging), so callers move on to the next source.
	 */
	private static CharlesConfiguration readConfigFile(File file) {
		try {
			return (CharlesConfiguration) XmlSerializer.read(file);
		} catch (FileNotFoundException ignored) {
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "加载Charles XML配置时出错", ex);
		}
		return null;
	}

	/**
	 * Applies the same once-per-version backup as loadConfiguration to any given file.
	 */
	private static void backupConfigFile(File configFile) {
		final File baseDir = new File(getDataDirectory(), "backup");
		final File destFile = new File(baseDir, "charles-" + CharlesContext.getInstance().getVersionName() + "-backup.config");
		if (!destFile.exists()) {
			destFile.getParentFile().mkdirs();
			try {
				IOUtils.copy(new FileInputStream(configFile), new FileOutputStream(destFile));
			} catch (IOException e) {
				LOG.log(Level.WARNING, "无法备份配置文件: " + e, e);
			}
		}
	}

	/**
	 * isFile rejects both missing paths and directories. Otherwise the export is read and applied
	 * to config for the sections that sectionsIn reports.
	 */
	static void importProfile(String profileName, CharlesConfiguration config) throws FileNotFoundException {
		final File file = profileFile(profileName);
		if (file.isFile()) {
			final ConfigurationImportExport importExport = ConfigurationImportExport.getInstance();
			final ConfigurationImportExport$CharlesExport charlesExport = importExport.readExport(file);
			ConfigurationImportExport.importConfiguration(charlesExport, config, importExport.sectionsIn(charlesExport));
		} else {
			throw new FileNotFoundException("找不到配置文件: " + file.getAbsolutePath());
		}
	}

	/**
	 * Null and "default" are refused. A false result from File.delete, which includes a missing
	 * file, becomes an IOException.
	 */
	static void deleteProfile(String profileName) throws IOException {
		if (profileName == null || "default".equals(profileName)) {
			throw new IOException("无法删除默认配置文件");
		}
		if (!profileFile(profileName).delete()) {
			throw new IOException("删除失败 " + profileName);
		}
	}

	/**
	 * Both names must be non-null and not "default", and the target must not already exist. A
	 * false result from renameTo, which includes a missing source profile, becomes an IOException.
	 */
	static void renameProfile(String fromProfileName, String toProfileName) throws IOException {
		if (fromProfileName == null || "default".equals(fromProfileName)) {
			throw new IOException("无法重命名默认配置文件");
		}
		if (toProfileName == null || "default".equals(toProfileName)) {
			throw new IOException("无法重命名默认配置文件");
		}

		final File toFile = profileFile(toProfileName);
		if (toFile.exists()) {
			throw new IOException("重命名失败 " + fromProfileName + " 作为具有名称的配置文件 " + toProfileName + " 已经存在.");
		}

		if (!profileFile(fromProfileName).renameTo(toFile)) {
			throw new IOException("重命名失败 " + fromProfileName);
		}
	}

	/**
	 * "default" is always listed first, even when there is no profiles folder. Each filtered file
	 * then adds its decoded name, worked out as in profileNameFromFile.
	 */
	static List<String> listProfiles() {
		final File[] files = profilesDir.isDirectory() ? profilesDir.listFiles(new ProfileFileFilter()) : new File[0];
		final List<String> profiles = new ArrayList<String>();
		profiles.add("default");
		for (File file : files) {
			profiles.add(FileNameCodec.decode(file.getName().substring(0, file.getName().length() - PROFILE_EXTENSION.length())));
		}
		return profiles;
	}
}
