/*
 * Launcher that finds the installation folder and copies its version and digest files into the
 * per-user data folder. It then applies a pending update through Updater, writes a platform start
 * script and launches it. On Windows the folder is the common application-data folder plus MAX,
 * looked up through the WinFoldersJava native library, then a registry query, then fixed defaults.
 * On Mac it is the working directory. run keeps the platform choice and paths in instance fields
 * that its later steps read.
 */
package de.eq3.max.runtime;

import com.catnapgames.winfolders.WinFoldersJava;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;

public class Executor {

	/**
	 * Filled by seekWindowsFoldersViaJNI. Only CSIDL_COMMON_APPDATA is read afterwards.
	 */
	private String CSIDL_PERSONAL;
	private String CSIDL_APPDATA;
	private String CSIDL_LOCAL_APPDATA;
	private String CSIDL_MYPICTURES;
	private String CSIDL_COMMON_APPDATA;
	private String CSIDL_COMMON_DOCUMENTS;

	private String APPLICATION_NAME = "MAX";
	private String APPLICATION_PATH;

	private int ENV_WINDOWS = 1;
	private int ENV_MACOS = 2;

	private String WINDOWS_SHELL_START = "start.cmd";
	private String MACOS_SHELL_START = "start.sh";

	/**
	 * Windows is the default. The classpath delimiter and the script body later branch on
	 * ENVIRONMENT.
	 */
	private int ENVIRONMENT = ENV_WINDOWS;
	private String SHELL_START_FILE = WINDOWS_SHELL_START;

	public void run() throws ApplicationNotFoundException, IOException {
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			ENVIRONMENT = ENV_WINDOWS;
			SHELL_START_FILE = WINDOWS_SHELL_START;
			// The registry query is tried when the native lookup fails or gives an empty path.
			if (!seekWindowsFoldersViaJNI() || CSIDL_COMMON_APPDATA == null || CSIDL_COMMON_APPDATA.length() < 1) {
				CSIDL_COMMON_APPDATA = seekWindowsFoldersViaRegistryQuery(IConstants.REQ_QUERY_COMMON_APP_DATA, IConstants.REQ_FILTER_COMMON_APP_DATA);
			}
			if (CSIDL_COMMON_APPDATA == null || CSIDL_COMMON_APPDATA.length() < 1) {
				// Last fallback is a fixed path, chosen by whether os.name ends with XP.
				if (os.trim().endsWith("XP")) {
					CSIDL_COMMON_APPDATA = IConstants.DEFAULT_COMMON_APP_DATA_XP;
				} else {
					CSIDL_COMMON_APPDATA = IConstants.DEFAULT_COMMON_APP_DATA_7;
				}
			}
			if (CSIDL_COMMON_APPDATA == null && CSIDL_COMMON_APPDATA.length() <= 0) {
				throw new ApplicationNotFoundException();
			}

			APPLICATION_PATH = CSIDL_COMMON_APPDATA + File.separator + APPLICATION_NAME;
		} else if (os.startsWith("Mac")) {
			ENVIRONMENT = ENV_MACOS;
			SHELL_START_FILE = MACOS_SHELL_START;
			System.out.println("Mac OS X");
			APPLICATION_PATH = System.getProperty("user.dir");
		}

		File versionFile = new File(APPLICATION_PATH + File.separator + "version.txt");
		File versionFileDelivered = new File(IConstants.USER_DIR + File.separator + "version.txt");
		File digestFile = new File(APPLICATION_PATH + File.separator + "digest.txt");
		File maxLogo = new File(APPLICATION_PATH + File.separator + "max.png");
		File resLocationMaxLogo = new File(IConstants.USER_DIR + File.separator + "max.png");

		// Updater reads the current digest from the per-user data folder, so digest.txt must be
		// copied there before isUpdateAvailable runs. A missing version.txt is taken from the
		// working directory and also seeded into the installation.
		if (versionFile.exists()) {
			FileUtils.copyFile(versionFile, new File(IConstants.USER_HOME_TEMP_DATA + File.separator + "version.txt"));
		} else {
			// no version file in the application directory yet, use the delivered one
			FileUtils.copyFile(versionFileDelivered, new File(IConstants.USER_HOME_TEMP_DATA + File.separator + "version.txt"));
			FileUtils.copyFile(versionFileDelivered, new File(APPLICATION_PATH + File.separator + "version.txt"));
		}

		if (digestFile.exists()) {
			FileUtils.copyFile(digestFile, new File(IConstants.USER_HOME_TEMP_DATA + File.separator + "digest.txt"));
		}

		if (!maxLogo.exists() && resLocationMaxLogo.exists()) {
			FileUtils.copyFile(resLocationMaxLogo, maxLogo);
		}

		// detect and perform auto-update
		Updater updater = new Updater();
		if (updater.isUpdateAvailable()) {
			int rc = updater.performUpdate(APPLICATION_PATH);
			// -1 means the update failed, so the JVM exits with status 1 and nothing is launched.
			// Otherwise the possibly replaced version.txt is copied to the per-user folder again.
			if (rc == -1) {
				System.exit(1);
			} else if (versionFile.exists()) {
				FileUtils.copyFile(versionFile, new File(IConstants.USER_HOME_TEMP_DATA + File.separator + "version.txt"));
			}
		}

		String libraryDir = APPLICATION_PATH + File.separator + "lib";
		File[] libraries = new File(libraryDir).listFiles();
		StringBuilder classpath = new StringBuilder();
		String classpathDelimiter = ";";
		if (ENVIRONMENT == ENV_WINDOWS) {
			classpathDelimiter = ";";
		} else if (ENVIRONMENT == ENV_MACOS) {
			classpathDelimiter = ":";
		}

		// Each entry gets a trailing delimiter so the main jar can be appended directly. For
		// example, a.jar and b.jar on Windows give .\lib\a.jar;.\lib\b.jar;.\MaxLocalApp.jar. The
		// order follows listFiles, and a missing lib folder leaves only the main jar.
		if (libraries != null) {
			for (File file : libraries) {
				if (!file.getName().endsWith("v")) {
					classpath.append(".").append(File.separator).append("lib").append(File.separator).append(file.getName())
							.append(classpathDelimiter);
				}
			}
			System.out.println(classpath);
		}

		// (re)create start file
		FileUtils.deleteQuietly(new File(APPLICATION_PATH + File.separator + SHELL_START_FILE));
		FileWriter writer = new FileWriter(APPLICATION_PATH + File.separator + SHELL_START_FILE);
		if (ENVIRONMENT == ENV_WINDOWS) {
			writer.write("@echo off\r\n");
			writer.write("cd c:" + File.separator + "\r\n");
			// The relative lib paths and max.png in the command resolve against this folder.
			writer.write("cd " + APPLICATION_PATH + "\r\n");
			writer.write("javaw -splash:max.png -cp " + classpath.toString() + "." + File.separator + "MaxLocalApp.jar " + "de.eq3.max.MaxLocalAppStarter.Application");
		} else if (ENVIRONMENT == ENV_MACOS) {
			writer.write("java -splash:max.png -cp " + classpath.toString() + "." + File.separator + "MaxLocalApp.jar " + "de.eq3.max.MaxLocalAppStarter.Application");
		}
		writer.flush();
		writer.close();

		// start the application
		System.out.println("STARTING APPLICATION (" + APPLICATION_PATH + ")");

		// make the start script executable on Mac
		if (ENVIRONMENT == ENV_MACOS) {
			File startFile = new File(APPLICATION_PATH + File.separator + SHELL_START_FILE);
			startFile.setExecutable(true, true);
		}
		// The process runs in the installation folder and is not waited for, so run returns as
		// soon as it is launched.
		ProcessBuilder pb = new ProcessBuilder(APPLICATION_PATH + File.separator + SHELL_START_FILE);
		pb.directory(new File(APPLICATION_PATH));
		pb.start();
	}

	private boolean seekWindowsFoldersViaJNI() {
		try {
			// The DLL is loaded from lib under the working directory, with an _x64 suffix on a
			// 64-bit JVM. A load failure raises UnsatisfiedLinkError, which is caught and gives
			// false.
			String platform = System.getProperty("sun.arch.data.model").contains("64") ? "_x64" : "";
			System.load(new File("").getAbsolutePath() + "\\lib\\WinFoldersJava" + platform + "-1.1.dll");
			// Each id goes to the native lookup, and the result is stored in the field with the
			// matching CSIDL name.
			CSIDL_PERSONAL = WinFoldersJava.getSpecialFolderPath(5);
			CSIDL_APPDATA = WinFoldersJava.getSpecialFolderPath(26);
			CSIDL_LOCAL_APPDATA = WinFoldersJava.getSpecialFolderPath(28);
			CSIDL_MYPICTURES = WinFoldersJava.getSpecialFolderPath(39);
			CSIDL_COMMON_APPDATA = WinFoldersJava.getSpecialFolderPath(35);
			CSIDL_COMMON_DOCUMENTS = WinFoldersJava.getSpecialFolderPath(46);
			return true;
		} catch (Exception | UnsatisfiedLinkError e) {
			return false;
		}
	}

	/**
	 * Returns the text of the first output line starting with filterString, cut from the character
	 * before the first :\ so the drive letter stays. For example, Common AppData REG_SZ
	 * C:\ProgramData gives C:\ProgramData. No matching line gives null, and a line without :\
	 * makes substring throw, which also gives null.
	 */
	private String seekWindowsFoldersViaRegistryQuery(String registryString, String filterString) {
		try {
			Runtime rt = Runtime.getRuntime();
			Process pr = rt.exec(registryString);
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
				String line = null;
				while ((line = rd.readLine()) != null) {
					if (line.trim().startsWith(filterString)) {
						String trimmedLine = line.trim();
						int indexOfPathStart = trimmedLine.indexOf(":\\") - 1;
						return trimmedLine.substring(indexOfPathStart);
					}
				}
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void main(String[] args) throws Throwable {
		Executor executor = new Executor();
		executor.run();
	}
}
