/*
 * Checks BlobCache on a temporary folder. getNewBlobName supplies a path, the test writes the
 * file, registerBlob returns an id, and freeResources deletes the files. It also covers external
 * keys, subfolder naming, that two files with equal content keep their own names, and that
 * registering and freeing may run at the same time.
 */
package de.dratefen.utils.caches;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BlobCacheTest {

	@TempDir
	Path tmp;

	private static String newBlob(BlobCache cache, String content) throws IOException {
		// The cache only hands out a path. newBlob writes the content so that registerBlob has a
		// file to measure.
		String name = cache.getNewBlobName("blob", ".bin");
		Files.write(new File(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
		return name;
	}

	@Test
	public void registersAndFreesBlobs() throws Exception {
		BlobCache cache = new BlobCache(tmp.toFile(), false);
		String name = newBlob(cache, "abc");
		String id = cache.registerBlob(name);
		assertEquals(name, cache.getBlobFileName(id));
		String properties = cache.getBlobProperties(id);
		assertTrue(properties.contains("length=3"), properties);
		// 900150983cd24fb0d6963f7d28e17f72 is the well-known MD5 of "abc", and length is its 3
		// bytes.
		assertTrue(properties.contains("md5=900150983cd24fb0d6963f7d28e17f72"), properties);

		String keyed = newBlob(cache, "def");
		String keyedId = cache.registerBlob(keyed, "key");
		assertEquals(keyedId, cache.getIDfromExternalKey("key"));
		assertThrows(BlobCache.KeyAlreadyExistsException.class, () -> cache.registerBlob(newBlob(cache, "x"), "key"));

		// Sleeps so the blobs are a few milliseconds old when freeResources runs.
		Thread.sleep(5);
		cache.freeResources();
		assertEquals(0, cache.getBlobCacheCount());
		assertFalse(new File(name).exists());
		assertFalse(new File(keyed).exists());
	}

	@Test
	public void subfoldersHoldTheNames() throws IOException {
		BlobCache cache = new BlobCache(tmp.toString(), true);
		// With the second argument true, the test expects new names to be placed in a subfolder
		// named 0.
		assertEquals("0", new File(cache.getNewBlobName("blob", ".bin")).getParentFile().getName());
	}

	@Test
	public void sameContentKeepsEachFile() throws Exception {
		BlobCache cache = new BlobCache(tmp.toFile(), false);
		// Repeated 20 times: registering a second file with identical content must not redirect
		// either id to the other file.
		for (int i = 0; i < 20; i++) {
			String first = newBlob(cache, "same");
			String second = newBlob(cache, "same");
			String firstId = cache.registerBlob(first);
			assertEquals(second, cache.getBlobFileName(cache.registerBlob(second)));
			assertEquals(first, cache.getBlobFileName(firstId));
		}
	}

	@Test
	public void registersWhileFreeing() throws Exception {
		BlobCache cache = new BlobCache(tmp.toFile(), false);
		// Every call uses a fresh random key, so a duplicate key can't throw. null means neither
		// thread threw.
		assertNull(ObjectCacheTest.runTogether(() -> cache.registerBlob(newBlob(cache, "x"), UUID.randomUUID().toString()), () -> {
			cache.freeBlobs(60);
			return null;
		}));
	}
}
