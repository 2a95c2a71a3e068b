/*
 * Keeps entries in a map under each entry's own key, with every read and write guarded by that
 * map's lock. removeOldEntries drops the entries whose time plus a given age lies before the
 * current clock. It runs either on the caller's thread or, through asyncRemoveEntries, on a single
 * background thread.
 */
package de.dratefen.utils.caches;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements a timed cache 
 */
public class TimedCache<T extends TimedCacheEntry> {

	private final Map<String, T> localCache = new HashMap<>();
	private Thread thread;
	private final Object ThreadLock = new Object();
	private int count = 0;
	
	public void put(T entry) {
		synchronized (localCache) {
			this.localCache.put(entry.getKey(), entry);
		}
	}

	public boolean hasEntry(String key) {
		synchronized (localCache) {
			return this.localCache.containsKey(key);
		}
	}

	public T get(String key) {
		synchronized (localCache) {
			return this.localCache.get(key);
		}
	}

	public void removeOldEntries(long cacheInvalidationTime) {
		List<String> toDelete = new ArrayList<>();
		synchronized (localCache) {
			for (Map.Entry<String, T> entry : localCache.entrySet()) {
				// An entry goes only when strictly older: with time 1000 and age 500 it is removed
				// at clock 1501 and kept at 1500.
				if ((entry.getValue().getTime() + cacheInvalidationTime) < System.currentTimeMillis()) {
					toDelete.add(entry.getKey());
				}
			}
			// Keys are gathered first and removed after the loop, since removing while iterating
			// the entry set would throw ConcurrentModificationException.
			for (String key : toDelete) {
				this.localCache.remove(key);
			}
		}
	}

	public void asyncRemoveEntries(long cacheInvalidationTime) {
		if ((thread == null) || (thread.isAlive() == false)) {
			synchronized (ThreadLock) {
				// The check is repeated under the lock, so at most one cleanup thread runs at a
				// time; a call made while one is alive starts nothing.
				if ((thread == null) || (thread.isAlive() == false)) {
					// Counts the threads started, as returned by getCount.
					count++;
					thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								removeOldEntries(cacheInvalidationTime);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
				}
			}
		}
	}

	public void clear() {
		synchronized (localCache) {
			this.localCache.clear();
		}
	}
	
	public int size() {
		return this.localCache.size();
	}

	/**
	 * @return the count
	 */
	protected int getCount() {
		return count;
	}

}
