/*
 * Checks that ZipUpdater copies a source archive into a new target while replacing, adding and
 * renaming entries taken from files under a base folder. It also checks that a missing source
 * already fails in the constructor. The helpers write UTF-8 files, creating parent folders first,
 * and read one entry back as a string.
 */
package de.dratefen.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipUpdaterTest {

	@TempDir
	Path tmp;

	private File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(ZipFile zip, String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		assertNotNull(entry, name);
		// The array is sized from the entry's recorded size. A single read may return fewer bytes,
		// so the loop keeps reading until the array is full.
		byte[] data = new byte[(int) entry.getSize()];
		int n = 0;
		try (java.io.InputStream in = zip.getInputStream(entry)) {
			while (n < data.length) {
				n += in.read(data, n, data.length - n);
			}
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	@Test
	public void updatesIntoANewArchive() throws IOException {
		File source = tmp.resolve("source.jar").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(source))) {
			// The source holds a manifest, an index list, an a.txt to be replaced and a b.txt to
			// be kept.
			String[][] entries = { { "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n" },
					{ "META-INF/INDEX.LIST", "JarIndex-Version: 1.0\n" }, { "a.txt", "old a" }, { "b.txt", "b" } };
			for (String[] entry : entries) {
				out.putNextEntry(new ZipEntry(entry[0]));
				out.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		File base = tmp.resolve("base").toFile();
		// Paths under base are expected to become entry names, e.g. base/sub/c.txt becomes
		// sub/c.txt. empty.txt covers a zero-length entry.
		File[] files = { write(new File(base, "a.txt"), "new a"), write(new File(base, "sub/c.txt"), "c"),
				write(new File(base, "d.txt"), "d"), write(new File(base, "empty.txt"), "") };
		// zipAs pairs with files by position. A null keeps the relative path, and the third
		// element stores d.txt as renamed/d.txt.
		String[] zipAs = { null, null, "renamed/d.txt", null };
		File target = tmp.resolve("target.jar").toFile();

		ZipUpdater updater = new ZipUpdater(source, base);
		updater.update(target, files, zipAs);
		updater.close();

		try (ZipFile zip = new ZipFile(target)) {
			assertEquals("new a", read(zip, "a.txt"));
			assertEquals("b", read(zip, "b.txt"));
			assertEquals("c", read(zip, "sub/c.txt"));
			assertEquals("d", read(zip, "renamed/d.txt"));
			assertEquals("", read(zip, "empty.txt"));
			assertEquals("Manifest-Version: 1.0\n", read(zip, "META-INF/MANIFEST.MF"));
			// The test expects INDEX.LIST to be dropped while the manifest is copied unchanged.
			assertNull(zip.getEntry("META-INF/INDEX.LIST"));
		}
	}

	@Test
	public void missingArchiveThrows() {
		// The exception must come from the constructor itself, before update is ever called.
		assertThrows(FileNotFoundException.class,
				() -> new ZipUpdater(tmp.resolve("missing.zip").toFile(), tmp.toFile()));
	}
}
