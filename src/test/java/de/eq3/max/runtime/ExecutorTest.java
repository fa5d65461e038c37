/*
 * Runs Executor as if on a Mac, from a staged application folder, and checks what it leaves
 * behind. It expects version.txt and digest.txt copied into the user-home temp folder and an
 * executable start.sh whose class path lists only the jars under lib.
 */
package de.eq3.max.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ExecutorTest {

	@Test
	public void macLaunchCopiesVersionAndDigestAndWritesStartScript() throws Exception {
		File app = new File("target/work/mac-app").getAbsoluteFile();
		FileUtils.deleteQuietly(app);
		FileUtils.deleteQuietly(new File(IConstants.USER_HOME_UPDATE_DATA));
		for (String file : new String[] { "version.txt", "digest.txt", "lib/a.jar", "lib/b.jar", "lib/notes.csv" }) {
			// Each file holds its own path as content, so a copy can be matched to its source by
			// reading it.
			FileUtils.writeStringToFile(new File(app, file), file, StandardCharsets.UTF_8);
		}

		String os = System.getProperty("os.name");
		String dir = System.getProperty("user.dir");
		// Executor runs in this JVM and sees these properties, so they are swapped for the run and
		// restored in finally, even if run throws, to keep later tests unaffected.
		System.setProperty("os.name", "Mac OS X");
		System.setProperty("user.dir", app.getPath());
		try {
			new Executor().run();
		} finally {
			System.setProperty("os.name", os);
			System.setProperty("user.dir", dir);
		}

		assertEquals("version.txt", read(new File(IConstants.USER_HOME_TEMP_DATA, "version.txt")));
		assertEquals("digest.txt", read(new File(IConstants.USER_HOME_TEMP_DATA, "digest.txt")));
		File start = new File(app, "start.sh");
		assertTrue(start.canExecute());
		String script = read(start);
		assertTrue(script, script.startsWith("java -splash:max.png -cp "));
		// notes.csv lies in lib but is not a jar, so it must be left out; each listed jar is
		// followed by the ':' separator.
		assertTrue(script, script.contains("./lib/a.jar:") && script.contains("./lib/b.jar:") && !script.contains("notes.csv"));
		assertTrue(script, script.endsWith(":./MaxLocalApp.jar de.eq3.max.MaxLocalAppStarter.Application"));
	}

	private String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}
}
