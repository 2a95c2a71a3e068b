/*
 * Checks TimedCache with a minimal entry of fixed key and time. removeOldEntries must drop entries
 * older than the given age, both when called directly and when run through asyncRemoveEntries.
 */
package de.dratefen.utils.caches;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class TimedCacheTest {

	static class Entry implements TimedCacheEntry {
		private final String key;
		private final long time;

		Entry(String key, long time) {
			this.key = key;
			this.time = time;
		}

		public String getKey() {
			return key;
		}

		public long getTime() {
			return time;
		}
	}

	private static TimedCache<Entry> oldAndNew() {
		TimedCache<Entry> cache = new TimedCache<Entry>();
		// At ten seconds old against a 5000 ms limit, "old" is expired and "new" is not.
		cache.put(new Entry("old", System.currentTimeMillis() - 10000));
		cache.put(new Entry("new", System.currentTimeMillis()));
		return cache;
	}

	@Test
	public void removesOldEntries() {
		TimedCache<Entry> cache = oldAndNew();
		assertTrue(cache.hasEntry("old"));
		assertEquals("new", cache.get("new").getKey());
		cache.removeOldEntries(5000);
		assertFalse(cache.hasEntry("old"));
		assertTrue(cache.hasEntry("new"));
	}

	@Test
	public void removesOldEntriesOnItsThread() throws InterruptedException {
		TimedCache<Entry> cache = oldAndNew();
		cache.asyncRemoveEntries(5000);
		// Polls up to 100 times every 10 ms, about one second, until the background removal
		// shrinks the cache to one entry.
		for (int i = 0; i < 100 && cache.size() > 1; i++) {
			Thread.sleep(10);
		}
		assertFalse(cache.hasEntry("old"));
		assertTrue(cache.hasEntry("new"));
	}
}
