/*
 * Lazily created singleton that parses a digest file of name=checksum lines into a DigestFile.
 */
package de.eq3.max.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DigestReader {

	private static DigestReader m_Instance;

	private DigestReader() {
	}

	public synchronized static DigestReader getInstance() {
		if (m_Instance == null) {
			m_Instance = new DigestReader();
		}
		return m_Instance;
	}

	public DigestFile getDigestFile(File file) {
		try (BufferedReader input = new BufferedReader(new FileReader(file))) {
			DigestFile digestFile = new DigestFile();
			String line = null;
			while ((line = input.readLine()) != null) {
				// Each line is trimmed and split on =, so a=b=c yields name a and checksum b.
				// Blank lines and lines without a value are skipped.
				String[] digestEntry = line.trim().split("=");
				if (digestEntry.length < 2) {
					continue;
				}
				String fileName = digestEntry[0];
				String checksum = digestEntry[1];
				digestFile.addFile(fileName);
				digestFile.addChecksum(fileName, checksum);
			}
			return digestFile;
		} catch (Exception e) {
			return null;
		}
	}
}
