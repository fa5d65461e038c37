/*
 * Recursively collects every regular file under a directory through the commons-io DirectoryWalker
 * callbacks, printing each directory name it enters.
 */
package de.eq3.max.runtime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.DirectoryWalker;

public class FileWalker extends DirectoryWalker {

	public List getAllFiles(File startDirectory) {
		System.out.println("start walking...");
		List<File> results = new ArrayList<File>();
		try {
			// An IO failure is logged, and the files gathered so far are still returned.
			walk(startDirectory, results);
		} catch (IOException ex) {
			Logger.getLogger(FileWalker.class.getName()).log(Level.SEVERE, null, ex);
		}
		return results;
	}

	protected boolean handleDirectory(File directory, int depth, Collection results) {
		System.out.println("directory: " + directory.getName());
		// Returning true makes the walker descend. Directories themselves are never added to the
		// results.
		return true;
	}

	protected void handleFile(File file, int depth, Collection results) {
		results.add(file);
	}
}
