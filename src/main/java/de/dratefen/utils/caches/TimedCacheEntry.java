package de.dratefen.utils.caches;

/**
 * An entry of a {@link TimedCache}, handed in by the caller.
 */
public interface TimedCacheEntry {

	/**
	 * @return the key the entry is stored under.
	 */
	String getKey();

	/**
	 * @return the entry's time, in milliseconds since the epoch.
	 */
	long getTime();
}
