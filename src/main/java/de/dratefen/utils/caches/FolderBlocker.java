package de.dratefen.utils.caches;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Marks a folder as held by a cache by writing a small marker file in it.
 */
public class FolderBlocker {

	/**
	 * @param folder
	 *            the folder to block
	 * @param deleteOnExit
	 *            if true, the marker file is removed when the JVM exits.
	 * @throws IOException
	 *             if the marker file can't be written.
	 */
	public FolderBlocker(File folder, boolean deleteOnExit) throws IOException {
		// The name does not end in ".bin", so CacheFolder.recount does not count it.
		File marker = new File(folder, ".blocked");
		try (FileWriter writer = new FileWriter(marker)) {
			writer.write(Long.toString(System.currentTimeMillis()));
		}
		if (deleteOnExit) {
			marker.deleteOnExit();
		}
	}
}
