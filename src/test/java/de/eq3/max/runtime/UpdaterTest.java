/*
 * Drives Updater against an installed application under target/work/update/app and an update
 * staged in the user-home update folder, described by two digests. Each test starts from the state
 * that installAndStageUpdate builds, changes one detail, then checks isUpdateAvailable, the result
 * of performUpdate (0 on success, -1 on failure here), the application files and updater.log.
 * performUpdateClosingNotice wraps every update run so that the notice dialog it shows is closed
 * without a user.
 */
package de.eq3.max.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

public class UpdaterTest {

	/**
	 * One path=value line per file: lib/old.jar appears only in the current digest and lib/new.jar
	 * only in the latest, and ../outside.txt names a path above the application folder.
	 */
	private static final String CURRENT_DIGEST = "version.txt=v1\nlib/old.jar=o\nlib/keep.jar=k\nlib/renew.jar=r\n../outside.txt=x\ndigest.txt=1\n";
	private static final String LATEST_DIGEST = "version.txt=v2\nlib/keep.jar=k\nlib/renew.jar=r\nlib/new.jar=n\n../outside.txt=y\ndigest.txt=2\n";

	private File work = new File("target/work/update").getAbsoluteFile();
	private File app = new File(work, "app");
	/**
	 * Set by the timer when it closes a dialog; JUnit 4 makes a fresh instance per test, so it
	 * starts false each time.
	 */
	private boolean noticeShown;

	@Before
	public void installAndStageUpdate() throws IOException {
		FileUtils.deleteQuietly(work);
		// The user-home folders sit outside target/work, so they are cleared separately.
		for (String folder : new String[] { IConstants.USER_HOME_TEMP_DATA, IConstants.USER_HOME_UPDATE_DATA, IConstants.USER_HOME_BACKUP_DATA }) {
			FileUtils.deleteQuietly(new File(folder));
		}
		// Sits where ../outside.txt resolves from app; the staged update's "written" copy must
		// never replace it.
		write(work, "outside.txt", "outside");
		write(app, "version.txt", "1.0");
		write(app, "digest.txt", CURRENT_DIGEST);
		write(app, "lib/old.jar", "old");
		write(app, "lib/keep.jar", "keep");
		write(app, "lib/renew.jar", "renew");
		write(new File(IConstants.USER_HOME_TEMP_DATA), "digest.txt", CURRENT_DIGEST);
		File update = new File(IConstants.USER_HOME_UPDATE_DATA);
		write(update, "digest.txt", LATEST_DIGEST);
		write(update, "version.txt", "2.0");
		// keep.jar and renew.jar are not staged, yet the tests expect them kept, since their
		// digest values match.
		write(update, "lib/new.jar", "new");
		write(update, "outside.txt", "written");
	}

	@Test
	public void completeUpdateReplacesRemovesAndAddsFilesInsideTheApplicationOnly() throws IOException {
		Updater updater = new Updater();
		assertTrue(updater.isUpdateAvailable());
		assertEquals(0, performUpdateClosingNotice(updater));

		assertTrue(noticeShown);
		assertEquals("2.0", read(app, "version.txt"));
		assertEquals(LATEST_DIGEST, read(app, "digest.txt"));
		assertFalse(new File(app, "lib/old.jar").exists());
		assertEquals("keep", read(app, "lib/keep.jar"));
		assertEquals("renew", read(app, "lib/renew.jar"));
		assertEquals("new", read(app, "lib/new.jar"));
		assertEquals("outside", read(work, "outside.txt"));
		assertFalse(new File(IConstants.USER_HOME_UPDATE_DATA).exists());
		assertFalse(new File(IConstants.USER_HOME_BACKUP_DATA).exists());
	}

	@Test
	public void incompleteDownloadIsNoUpdate() throws IOException {
		// Leaves 3 files in the update folder (digest.txt, version.txt, outside.txt), while the
		// log reports 4 expected.
		FileUtils.forceDelete(new File(IConstants.USER_HOME_UPDATE_DATA, "lib/new.jar"));

		assertFalse(new Updater().isUpdateAvailable());
		assertTrue(read(new File(IConstants.USER_HOME_TEMP_DATA), "updater.log").contains("found 3 files but should have been 4"));
	}

	@Test
	public void updateWhoseDigestHasABlankLineAndDoesNotListItselfIsApplied() throws IOException {
		// Drops the digest's own entry and leaves an empty line in its place; the file is still
		// expected verbatim in the application.
		String latestDigest = LATEST_DIGEST.replace("digest.txt=2\n", "\n");
		write(new File(IConstants.USER_HOME_UPDATE_DATA), "digest.txt", latestDigest);

		Updater updater = new Updater();
		assertTrue(updater.isUpdateAvailable());
		assertEquals(0, performUpdateClosingNotice(updater));

		assertEquals("2.0", read(app, "version.txt"));
		assertEquals(latestDigest, read(app, "digest.txt"));
	}

	@Test
	public void failedCopyRestoresTheApplicationFromTheBackup() throws IOException {
		// app/data becomes a plain file while the update needs data/new.txt, so copying fails; the
		// result must be -1, with version, digest, the plain data file and old.jar all back as
		// installed.
		write(app, "data", "plain file");
		FileUtils.moveFile(new File(IConstants.USER_HOME_UPDATE_DATA, "lib/new.jar"), new File(IConstants.USER_HOME_UPDATE_DATA, "data/new.txt"));
		write(new File(IConstants.USER_HOME_UPDATE_DATA), "digest.txt", LATEST_DIGEST.replace("lib/new.jar", "data/new.txt"));

		Updater updater = new Updater();
		assertTrue(updater.isUpdateAvailable());
		assertEquals(-1, performUpdateClosingNotice(updater));

		assertEquals("1.0", read(app, "version.txt"));
		assertEquals(CURRENT_DIGEST, read(app, "digest.txt"));
		assertEquals("old", read(app, "lib/old.jar"));
		assertEquals("plain file", read(app, "data"));
	}

	@Test
	public void failedBackupLeavesTheApplicationAsItIsAndLogsTheReason() throws IOException {
		// A plain file named lib in the backup folder blocks backing up app/lib, so the update
		// stops before touching the application.
		write(new File(IConstants.USER_HOME_BACKUP_DATA), "lib", "stale");

		Updater updater = new Updater();
		assertTrue(updater.isUpdateAvailable());
		assertEquals(-1, performUpdateClosingNotice(updater));

		assertEquals("1.0", read(app, "version.txt"));
		assertEquals("old", read(app, "lib/old.jar"));
		assertFalse(new File(app, "lib/new.jar").exists());
		assertTrue(read(new File(IConstants.USER_HOME_TEMP_DATA), "updater.log").contains("could not backup files to backup directory - terminating update"));
	}

	/**
	 * A Swing timer fires every 100 ms on the event thread and disposes any showing JDialog,
	 * recording that one appeared; it is stopped in finally so it never outlives the call.
	 */
	private int performUpdateClosingNotice(Updater updater) {
		Timer closer = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					noticeShown = true;
					window.dispose();
				}
			}
		});
		closer.start();
		try {
			return updater.performUpdate(app.getPath());
		} finally {
			closer.stop();
		}
	}

	private void write(File folder, String path, String content) throws IOException {
		FileUtils.writeStringToFile(new File(folder, path), content, StandardCharsets.UTF_8);
	}

	private String read(File folder, String path) throws IOException {
		return FileUtils.readFileToString(new File(folder, path), StandardCharsets.UTF_8);
	}
}
