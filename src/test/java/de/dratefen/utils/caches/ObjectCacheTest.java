/*
 * Checks ObjectCache: lookup by generated id and by external key, eviction when a capped cache is
 * full, the CREATION time mode, freeing by age and by a cleanup task, and concurrent use.
 * runTogether drives two jobs on two threads for one second and reports the first Throwable. The
 * concurrency tests pass only when it returns null.
 */
package de.dratefen.utils.caches;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

public class ObjectCacheTest {

	@Test
	public void keepsObjectsByIdAndExternalKey() throws KeyAlreadyExistsException {
		ObjectCache<String> cache = new ObjectCache<String>();
		String id = cache.addObject("one");
		String keyedId = cache.addObject("key", "two");
		assertEquals("one", cache.getObject(id));
		assertEquals(keyedId, cache.getIDfromExternalKey("key"));
		assertEquals("two", cache.getObjectFromExternalKey("key"));
		// A second add under a taken key throws. The original "two" stays, as the removal below
		// returns it.
		assertThrows(KeyAlreadyExistsException.class, () -> cache.addObject("key", "three"));
		assertEquals("two", cache.removeObjectFromExternalKey("key"));
		assertFalse(cache.hasExternalKey("key"));
		// Only the object added without a key remains, so the count is 1.
		assertEquals(1, cache.getCacheCount());
	}

	/**
	 * adds a and b, reads a, then adds c to a cache of two, and returns what the listener was
	 * told.
	 */
	private static List<String> evictOnThirdAdd(ObjectCache<String> cache) throws Exception {
		List<String> deleted = new ArrayList<String>();
		// The listener receives each evicted object with its external key, recorded as
		// "object:key".
		cache.registerObjectListener((object, externalKey) -> deleted.add(object + ":" + externalKey));
		String a = cache.addObject("ka", "a");
		// The sleeps keep the add of a, the add of b and the read of a apart by milliseconds, so
		// their order is unambiguous.
		Thread.sleep(5);
		cache.addObject("kb", "b");
		Thread.sleep(5);
		// In the default mode this read refreshes a. That leaves b as the one evicted when c goes
		// over the cap of two.
		cache.getObject(a);
		Thread.sleep(5);
		cache.addObject("kc", "c");
		assertEquals(2, cache.getCacheCount());
		return deleted;
	}

	@Test
	public void evictsTheLeastRecentlyRead() throws Exception {
		assertEquals(Collections.singletonList("b:kb"), evictOnThirdAdd(new ObjectCache<String>(2)));
	}

	@Test
	public void creationModeEvictsTheFirstAdded() throws Exception {
		ObjectCache<String> cache = new ObjectCache<String>(2);
		// In CREATION mode the read of a doesn't count. a, added first, is evicted, and b becomes
		// the oldest object.
		cache.setTimemode(ObjectCache.TIMEMODE.CREATION);
		assertEquals(Collections.singletonList("a:ka"), evictOnThirdAdd(cache));
		assertEquals("b", cache.getOldestObject());
	}

	@Test
	public void freesOldObjects() throws Exception {
		ObjectCache<String> cache = new ObjectCache<String>();
		cache.addObject("key", "one");
		// freeObjects(60) keeps the object just added. After a 5 ms sleep, freeObjects(0) removes
		// it along with its external key.
		cache.freeObjects(60);
		assertEquals(1, cache.getCacheCount());
		Thread.sleep(5);
		cache.freeObjects(0);
		assertEquals(0, cache.getCacheCount());
		assertFalse(cache.hasExternalKey("key"));

		cache.addObject("two");
		cache.startCleanupTask(1, "cleanup");
		// The 2500 ms wait gives the task, started with 1, time to remove the object before it is
		// stopped.
		Thread.sleep(2500);
		cache.stopCleanupTask();
		assertEquals(0, cache.getCacheCount());
	}

	/**
	 * calls both jobs over and over for a second, each on its own thread, and returns what either
	 * threw.
	 */
	static Throwable runTogether(Callable<?> first, Callable<?> second) throws InterruptedException {
		AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		// Both threads share one deadline, one second from now.
		long end = System.currentTimeMillis() + 1000;
		List<Thread> threads = new ArrayList<Thread>();
		for (Callable<?> job : new Callable<?>[] { first, second }) {
			Thread thread = new Thread(() -> {
				try {
					// Each loop ends at the deadline, or as soon as either thread has stored a
					// Throwable, so one failure stops both.
					while (thrown.get() == null && System.currentTimeMillis() < end) {
						job.call();
					}
				} catch (Throwable t) {
					// Catching Throwable also catches assertion errors. If both threads fail, the
					// later set overwrites the earlier one.
					thrown.set(t);
				}
			});
			thread.start();
			threads.add(thread);
		}
		for (Thread thread : threads) {
			// Joining both threads ensures the returned value is final.
			thread.join();
		}
		return thrown.get();
	}

	@Test
	public void addsRaceNeitherEvictionNorCleanup() throws Exception {
		ObjectCache<Integer> full = new ObjectCache<Integer>(1);
		// With a cap of 1, every add after the first must evict, so the two threads race on
		// eviction.
		assertNull(runTogether(() -> full.addObject(1), () -> full.addObject(2)));
		ObjectCache<Integer> keyed = new ObjectCache<Integer>();
		// Random keys rule out KeyAlreadyExistsException, so only the race between addObject and
		// freeObjects could throw.
		assertNull(runTogether(() -> keyed.addObject(UUID.randomUUID().toString(), 1), () -> {
			keyed.freeObjects(60);
			return null;
		}));
	}
}
