/*
 * Applies a downloaded update from the per-user update folder to the installation. It compares the
 * current digest kept in the per-user data folder with the latest one in the update folder.
 * isUpdateAvailable works out how many files the update must contain and accepts it only if the
 * folder holds exactly that many. performUpdate backs up the installation, deletes changed and
 * dropped files, copies the new ones in, and restores the backup if a copy fails. Each step writes
 * to updater.log, which is closed on every return except when isUpdateAvailable returns true.
 */
package de.eq3.max.runtime;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;

public class Updater {

	/**
	 * Opened in the constructor, overwriting any earlier log. If opening fails it stays null, and
	 * every log call then does nothing.
	 */
	private FileWriter logFile;

	public Updater() {
		try {
			logFile = new FileWriter(new File(IConstants.USER_HOME_TEMP_DATA + File.separator + "updater.log"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isUpdateAvailable() {
		// detect whether there are complete update files in the update folder
		File updateDir = new File(IConstants.USER_HOME_UPDATE_DATA);
		if (updateDir.exists()) {
			DigestReader digestReader = DigestReader.getInstance();
			// Counts the latest-digest entries that are new or have a different checksum. For
			// example, with lib/a.jar changed, lib/b.jar unchanged and the added digest.txt entry,
			// the count is 2.
			int shouldBeNoOfUpdateFiles = 0;
			File currentDigestFile = new File(IConstants.USER_HOME_TEMP_DATA + File.separator + "digest.txt");
			File latestDigestFile = new File(IConstants.USER_HOME_UPDATE_DATA + File.separator + "digest.txt");
			// Without a current digest the count stays 0, so the check fails, since the update
			// folder holds at least its own digest.txt.
			if (latestDigestFile.exists()) {
				if (currentDigestFile.exists()) {
					DigestFile currentDigest = digestReader.getDigestFile(currentDigestFile);
					DigestFile latestDigest = digestReader.getDigestFile(latestDigestFile);
					if (currentDigest == null || latestDigest == null) {
						log("could not read " + currentDigestFile + " or " + latestDigestFile);
						closeLogFile();
						return false;
					}
					// The walker below counts digest.txt as a file, so the expected count must
					// include it.
					includeOwnDigest(latestDigest);
					for (String fileName : latestDigest.getChecksums().keySet()) {
						boolean existingFile = currentDigest.getChecksums().get(fileName) != null;
						if (existingFile) {
							String currentMD5 = currentDigest.getChecksums().get(fileName);
							String latestMD5 = latestDigest.getChecksums().get(fileName);
							if (!currentMD5.equalsIgnoreCase(latestMD5)) {
								shouldBeNoOfUpdateFiles++;
							} else {
								log("checked " + currentMD5 + " against " + latestMD5 + " (" + fileName + "), identical");
							}
						} else {
							shouldBeNoOfUpdateFiles++;
						}
					}
				}

				FileWalker walker = new FileWalker();
				List<File> foundUpdateFiles = walker.getAllFiles(new File(IConstants.USER_HOME_UPDATE_DATA));

				// The match must be exact, and any other count is treated as an incomplete
				// download.
				if (foundUpdateFiles.size() == shouldBeNoOfUpdateFiles) {
					return true;
				}

				log("found " + foundUpdateFiles.size() + " files but should have been " + shouldBeNoOfUpdateFiles);
				log("assuming that download of the latest update is corrupt and should be retriggered");
			}
		}
		closeLogFile();
		return false;
	}

	public int performUpdate(String applicationPath) {
		try {
			// Look-and-feel failures are only printed. The modal notice below is shown anyway and
			// blocks until it is dismissed.
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
			UIManager.put("nimbusBlueGrey", Color.WHITE);
			UIManager.put("control", Color.WHITE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String userLanguage = System.getProperty("user.language");
		if (userLanguage.startsWith("de")) {
			JOptionPane.showMessageDialog(null, "<html>MAX! wird aktualisiert</html>", "Hinweis", JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(null, "<html>MAX! is being updated</html>", "Notice", JOptionPane.INFORMATION_MESSAGE);
		}

		// The backup is a full copy of the installation. If copying fails, the partial backup is
		// removed and -1 makes Executor exit without launching.
		File backupDir = new File(IConstants.USER_HOME_BACKUP_DATA);
		if (!backupDir.exists()) {
			backupDir.mkdir();
		}

		try {
			FileUtils.copyDirectory(new File(applicationPath), backupDir);
		} catch (IOException io1) {
			log("could not backup files to backup directory - terminating update", io1.getMessage());
			if (backupDir.exists()) {
				try {
					FileUtils.deleteDirectory(backupDir);
				} catch (IOException io2) {
					log("could not delete backup directory after failure of creating a backup", io2.getMessage());
				}
			}
			closeLogFile();
			return -1;
		}

		DigestReader digestReader = DigestReader.getInstance();
		File currentDigestFile = new File(IConstants.USER_HOME_TEMP_DATA + File.separator + "digest.txt");
		File latestDigestFile = new File(IConstants.USER_HOME_UPDATE_DATA + File.separator + "digest.txt");
		DigestFile currentDigest = digestReader.getDigestFile(currentDigestFile);
		DigestFile latestDigest = digestReader.getDigestFile(latestDigestFile);
		includeOwnDigest(latestDigest);

		// compare md5s and delete changed files
		for (String fileName : latestDigest.getChecksums().keySet()) {
			log("checking for deletion: " + fileName);
			boolean existingFile = currentDigest.getChecksums().get(fileName) != null;
			if (existingFile) {
				log("file exists in current installation, comparing checksums");
				String currentMD5 = currentDigest.getChecksums().get(fileName);
				String latestMD5 = latestDigest.getChecksums().get(fileName);

				// The empty checksum given to digest.txt differs from any real value, so the
				// installed digest is deleted here and replaced in the copy step.
				if (!currentMD5.equalsIgnoreCase(latestMD5)) {
					log("checksums differ, deleting " + fileName + " because it is no longer in use");
					File deleteInAppDir = resolveInApplicationPath(applicationPath, fileName);
					if (deleteInAppDir != null && deleteInAppDir.exists()) {
						FileUtils.deleteQuietly(deleteInAppDir);
					}
				} else {
					log("checked " + currentMD5 + " against " + latestMD5 + " (" + fileName + "), not changed");
				}
			}
		}

		// delete files that are no longer part of the latest digest
		for (String fileName : currentDigest.getChecksums().keySet()) {
			boolean removedFile = latestDigest.getChecksums().get(fileName) == null;
			if (removedFile) {
				File removeInAppDir = resolveInApplicationPath(applicationPath, fileName);
				if (removeInAppDir != null) {
					FileUtils.deleteQuietly(removeInAppDir);
				}
			}
		}

		FileWalker walker = new FileWalker();
		List<File> updateFiles = walker.getAllFiles(new File(IConstants.USER_HOME_UPDATE_DATA));
		// Only update files whose path matches a latest-digest entry are copied, each to the same
		// relative path in the installation. This is how the new digest.txt reaches the
		// installation for Executor to pick up on the next start.
		for (File copyFile : updateFiles) {
			for (String filePath : latestDigest.getChecksums().keySet()) {
				if (copyFile.equals(new File(IConstants.USER_HOME_UPDATE_DATA, filePath))) {
					File targetFile = resolveInApplicationPath(applicationPath, filePath);
					if (targetFile == null) {
						continue;
					}
					try {
						log("copying file ");
						log("from " + copyFile.getAbsolutePath());
						log("to " + applicationPath + File.separator + filePath);
						FileUtils.copyFile(copyFile, targetFile);
					} catch (IOException e) {
						// On a failed copy the installation is rolled back from the backup and -1
						// is returned, leaving the backup folder in place.
						log("could not copy new file - terminating update", e.getMessage());
						restore(applicationPath);
						closeLogFile();
						return -1;
					}
				}
			}
		}

		// if everything succeeded, swipe the backup and delete all files from
		// the update folder
		try {
			// Cleanup failures are only logged, and the update still returns 0.
			FileUtils.deleteDirectory(backupDir);
		} catch (IOException e) {
			log("could not swipe backup directory after update", e.getMessage());
		}

		File updateDir = new File(IConstants.USER_HOME_UPDATE_DATA);
		if (updateDir.exists()) {
			log("swiping " + IConstants.USER_HOME_UPDATE_DATA);
			try {
				FileUtils.deleteDirectory(updateDir);
			} catch (IOException e) {
				log("could not swipe temporary update data folder", e.getMessage());
			}
		}

		log("finished update");
		closeLogFile();
		return 0;
	}

	// the update's own digest file is one of its files, whether it lists itself or not
	private void includeOwnDigest(DigestFile latestDigest) {
		// The empty checksum differs from any non-empty current value, so digest.txt is treated as
		// changed or new and gets copied.
		if (!latestDigest.getChecksums().containsKey("digest.txt")) {
			latestDigest.addChecksum("digest.txt", "");
		}
	}

	/**
	 * Returns the canonical target only when it lies strictly inside the installation folder. For
	 * example, lib/a.jar resolves inside, while ../x, the folder itself, or a path that cannot be
	 * canonicalized is logged and gives null.
	 */
	private File resolveInApplicationPath(String applicationPath, String fileName) {
		try {
			File base = new File(applicationPath).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			if (!target.equals(base) && target.toPath().startsWith(base.toPath())) {
				return target;
			}
		} catch (IOException e) {
			log("could not resolve " + fileName, e.getMessage());
			return null;
		}
		log("skipping " + fileName + " because it is outside of " + applicationPath);
		return null;
	}

	/**
	 * Deletes every file, but not the folders, under the installation, then copies the backup over
	 * it. A failed copy is only logged.
	 */
	private void restore(String applicationPath) {
		FileWalker walker = new FileWalker();
		List<File> removeFiles = walker.getAllFiles(new File(applicationPath));

		log("restoring from backup directory ...");
		for (File removeFile : removeFiles) {
			log("restoring - deleting file " + removeFile.getName() + " from application directory");
			FileUtils.deleteQuietly(removeFile);
		}
		try {
			log("copying files from backup directory to application directory");
			FileUtils.copyDirectory(new File(IConstants.USER_HOME_BACKUP_DATA), new File(applicationPath));
		} catch (IOException e) {
			log("could not restore installation from backup");
		}
	}

	private void log(String message) {
		if (logFile != null) {
			try {
				logFile.write(message + "\r\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works like log, adding a #exception line when a message is given.
	 */
	private void log(String message, String exception) {
		if (logFile != null) {
			try {
				logFile.write(message + "\r\n");
				if (exception != null) {
					logFile.write("#exception: " + exception + "\r\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After this, later log calls hit a closed stream, and the resulting IOException is printed.
	 */
	private void closeLogFile() {
		if (logFile != null) {
			try {
				logFile.flush();
				logFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
