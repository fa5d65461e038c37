/*
 * Shared constants: registry commands and line filters for finding Windows application-data
 * folders, fixed fallback paths, and per-user folder names. The USER_HOME_* and USER_DIR values
 * are read from system properties once, when the interface is first initialized.
 */
package de.eq3.max.runtime;

import java.io.File;

public interface IConstants {
	/**
	 * Run through Runtime.exec by Executor. The filters below match the start of the trimmed
	 * output line that holds the value.
	 */
	public static final String REQ_QUERY_COMMON_APP_DATA = "reg query \"HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v \"Common AppData\"";
	public static final String REQ_QUERY_LOCAL_APP_DATA = "reg query \"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v \"Local AppData\"";
	public static final String REQ_FILTER_COMMON_APP_DATA = "Common";
	public static final String REQ_FILTER_LOCAL_APP_DATA = "Local";
	public static final String DEFAULT_COMMON_APP_DATA_XP = "C:\\Dokumente und Einstellungen\\All Users\\Anwendungsdaten";
	public static final String DEFAULT_COMMON_APP_DATA_7 = "C:\\ProgramData";

	public static final String TEMP_DATA_FOLDER = ".MAX";
	public static final String UPDATE_DATA_FOLDER = ".MAX_UPDATE";
	public static final String BACKUP_DATA_FOLDER = ".MAX_BACKUP";

	/**
	 * Executor copies version.txt and digest.txt into this folder, and Updater writes its log
	 * here. The update folder holds a downloaded update, and the backup folder holds a copy of the
	 * installation during an update.
	 */
	public static final String USER_HOME_TEMP_DATA = System.getProperty("user.home") + File.separator + TEMP_DATA_FOLDER;
	public static final String USER_HOME_UPDATE_DATA = System.getProperty("user.home") + File.separator + UPDATE_DATA_FOLDER;
	public static final String USER_HOME_BACKUP_DATA = System.getProperty("user.home") + File.separator + BACKUP_DATA_FOLDER;

	public static final String DIGEST_FILE_NAME = "digest.txt";
	public static final String USER_DIR = System.getProperty("user.dir");

	public static final String LOG_FOLDER = "logs";
}
