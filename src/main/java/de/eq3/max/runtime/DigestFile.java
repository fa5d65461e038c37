/*
 * Holds a parsed digest as file names in read order and a name-to-checksum map. Both are trimmed
 * on insert.
 */
package de.eq3.max.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigestFile {

	/**
	 * May hold duplicate names, while the map keeps only the last checksum given for a repeated
	 * name.
	 */
	private List<String> files;
	private Map<String, String> checksums;

	public DigestFile() {
		files = new ArrayList<String>();
		checksums = new HashMap<String, String>();
	}

	public List<String> getFiles() {
		return files;
	}

	public void addFile(String file) {
		files.add(file.trim());
	}

	public Map<String, String> getChecksums() {
		return checksums;
	}

	public void addChecksum(String file, String checksum) {
		checksums.put(file.trim(), checksum.trim());
	}
}
