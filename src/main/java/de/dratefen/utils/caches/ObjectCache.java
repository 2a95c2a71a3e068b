package de.dratefen.utils.caches;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * This class simply stors objects in a {@link Map}. An internal key will be used to reference
 * the object, an external can be used optional. <br>
 * If you just want to add an object without an external key you can use the
 * {@link #addObject(Object)} method.
 */
public class ObjectCache<E> {

	public static enum TIMEMODE {
		ACCESS, CREATION
	}

	/**
	 * this class represents a single cached object object.
	 */
	class CacheItem<F extends E> implements Serializable {
		private static final long serialVersionUID = -871711242126446479L;
		/**
		 * contains the ID of this element. This ID is a randomly generated UUID.
		 */
		private String sID = UUID.randomUUID().toString();
		/**
		 * stores the creating time or the last access time of this item.
		 */
		private Date dAccess = new Date();
		/**
		 * this optional String contains a key which can be used within external
		 * applications to access this item. the String is dependant from the
		 * usage zone.
		 */
		private String externalKey = null;

		private F object;

		/**
		 * constructor. Sets the access time to now.
		 */
		public CacheItem() {
			setAccess();
		}

		public long getAccess() {
			synchronized (this) {
				// An item without an access time returns 0, which sorts it as the oldest.
				if (dAccess != null) {
					return dAccess.getTime();
				}
			}
			return 0;
		}

		public CacheItem(F object, String externalKey) {
			this();
			this.object = object;
			this.externalKey = externalKey;
		}

		/**
		 * this method will simply forget all resources...
		 */
		public void freeResources() {
		}

		/**
		 * like in freeResources, nothing will be done.
		 */
		@Override
		protected void finalize() {
			freeResources();
		}

		/**
		 * returns the cached object.
		 * 
		 * @return the cached object
		 */
		public F getObject() {
			return object;
		}

		/**
		 * this is the external unique key for this item.
		 * 
		 * @return the external key, may be null
		 */
		public String getExternalKey() {
			return externalKey;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("object:");
			buffer.append(object.toString());
			buffer.append(",ID:");
			buffer.append(sID);
			return buffer.toString();
		}

		public void setAccess() {
			synchronized (this) {
				dAccess = new Date();
			}
		}
	}

	/**
	 * here we store all known objects.
	 */
	private Map<String, CacheItem<E>> objectMap = null;
	/**
	 * this map stores all external keys with a link to the object.
	 */
	private Map<String, String> objectMapExternal = null;
	/**
	 * here we keep the maximum of objects in this cache.
	 */
	private int maxCount;

	private Timer timer = null;
	private ObjectListener<E> objectListener = null;
	private TIMEMODE timemode = TIMEMODE.ACCESS;

	private Comparator<? super CacheItem<E>> comperator = new Comparator<CacheItem<E>>() {

		/**
		 * compares the access times of both items, the older one first.
		 * 
		 * @param o1
		 *            first object to compare
		 * @param o2
		 *            second object to compare
		 */
		@Override
		public int compare(CacheItem<E> o1, CacheItem<E> o2) {
			try {
				int cmp = 0;
				// Null items sort first. Otherwise the item with the smaller access time comes
				// first, so index 0 of a sorted list is the eviction candidate.
				if (o1 == null && o2 == null) {
					cmp = 0;
				} else if (o1 == null) {
					cmp = -1;
				} else if (o2 == null) {
					cmp = 1;
				} else {
					Long d1 = o1.getAccess();
					Long d2 = o2.getAccess();
					cmp = d1.compareTo(d2);
				}
				return cmp;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	};

	public ObjectCache() {
		this(-1);
	}

	/**
	 * the constructor...
	 * 
	 * @param maxCount
	 *            maximum count of objects in this cache, values &lt;= 0 mean
	 *            no limit.
	 */
	public ObjectCache(int maxCount) {
		super();
		this.maxCount = maxCount;
		// A maxCount of 0 or below means no limit. A value of 0 still gets an explicit capacity of
		// 1000, while negative values use the HashMap defaults.
		int size = maxCount > 0 ? maxCount : 1000;
		if (maxCount >= 0) {
			// With load factor 100 the table only grows past 100 entries per bucket slot. For
			// example, maxCount 10 rounds up to 16 slots and resizes after 1600 entries.
			objectMap = new HashMap<String, CacheItem<E>>(size, 100);
			objectMapExternal = new HashMap<String, String>(size, 100);
		} else {
			objectMap = new HashMap<String, CacheItem<E>>();
			objectMapExternal = new HashMap<String, String>();
		}
		initCache();
	}

	/**
	 * nothing to initialise yet.
	 */
	private void initCache() {
	}

	/**
	 * this method registers a new object. We will return here only the objectID,
	 * so we can use e.g. this ID to access the object.
	 * 
	 * @param object
	 *            object which should be cached
	 * @return our generated objectID.
	 */
	public final String addObject(E object) {
		try {
			// A null external key never triggers KeyAlreadyExistsException, so this path only
			// returns null if that exception is somehow thrown.
			return addObject(null, object);
		} catch (KeyAlreadyExistsException e) {
			// this should only be called, if the externalKey != null
			// but in this case we can ignore this...
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * this method registers a new object. We will return here only the
	 * objectID, so we can use e.g. this ID to access the object. The external ID can be used
	 * to remove an object without knowing, which objectID the object has. 
	 * 
	 * @param externalKey
	 *            this parameter is optional. But if it is setted, it can be
	 *            used to get the file object-cache object.
	 * @param object
	 *            object which should be cached
	 * @return our generated objectID.
	 * @throws KeyAlreadyExistsException
	 */
	public final String addObject(String externalKey, E object) throws KeyAlreadyExistsException {
		if (externalKey != null && hasExternalKey(externalKey)) {
			throw new KeyAlreadyExistsException("the external key is already in use.");
		}
		CacheItem<E> cacheItem = new CacheItem<E>(object, externalKey);
		if (!hasObject(cacheItem.sID)) {
			// Eviction runs before the insert. With maxCount 10, the 11th add first removes the
			// oldest item, so size stays at 10.
			synchronized (objectMap) {
				checkSize();
				objectMap.put(cacheItem.sID, cacheItem);
				if (externalKey != null) {
					synchronized (objectMapExternal) {
						objectMapExternal.put(externalKey, cacheItem.sID);
					}
				}
			}
		}
		return cacheItem.sID;
	}

	private void checkSize() {
		if (maxCount > 0) {
			// Each pass sorts a full copy of the values, so one eviction costs O(n log n).
			while (objectMap.size() >= maxCount) {
				removeOldest();
			}
		}
	}

	
	@SuppressWarnings("unchecked")
	private void removeOldest() {
		List<CacheItem<E>> list = null;
		synchronized (objectMap) {
			list = new ArrayList<CacheItem<E>>(objectMap.values());
			// sort the list by date.
			synchronized (comperator) {
				Collections.sort(list, comperator);
			}
			CacheItem<E> item = list.get(0);
			// removeObject takes the objectMap lock again (reentrant) and notifies the listener
			// with the evicted item.
			removeObject(item.sID);
		}
	}

	/**
	 * @param objectID internal ID of the object.
	 * @return true if the object is cached.
	 */
	public final boolean hasObject(String objectID) {
		return objectMap.containsKey(objectID);
	}

	/**
	 * @param externalKey external key which is assined to a objecID.
	 * @return true, if the external ID has an object.
	 */
	public final boolean hasExternalKey(String externalKey) {
		boolean hasId = false;
		synchronized (objectMapExternal) {
			hasId = objectMapExternal.containsKey(externalKey);
		}
		return hasId;
	}

	/**
	 * @param externalKey external key which is assined to a objecID.
	 * @return objectID, so we can access the object.
	 */
	public final String getIDfromExternalKey(String externalKey) {
		String objectId = null;
		synchronized (objectMapExternal) {
			if (objectMapExternal.containsKey(externalKey)) {
				objectId = objectMapExternal.get(externalKey);
			}
		}
		return objectId;
	}

	/**
	 * @param objectId object id of an object
	 * @return the internal external key
	 */
	public final String getExternalKeyfromID(String objectId) {
		synchronized (objectMapExternal) {
			// This is a linear scan over all external keys, used only to pass the key to the
			// listener.
			if (objectMapExternal.containsValue(objectId)) {
				Optional<Map.Entry<String, String>> findFirst = objectMapExternal.entrySet().stream()
						.filter(entry -> entry.getValue().equals(objectId)).findFirst();
				if (findFirst.isPresent()) {
					return findFirst.get().getKey();
				}
			}
		}
		return null;
	}

	/**
	 * this method will only check, if the object is available. 
	 * 
	 * @param objectID internal ID of the requested object.
	 * @return returns the object for this objectID.
	 */
	private E getObjectInternal(String objectID) {
		E object = null;
		synchronized (objectMap) {
			if (hasObject(objectID)) {
				CacheItem<E> cacheItem = objectMap.get(objectID);
				object = cacheItem.object;
			}
		}
		return object;
	}

	
	/**
	 * this method will set the access time of the cache item and also returns the object.
	 * 
	 * @param objectID internal ID to the requested object.
	 * @return returns the object for this objectID.
	 */
	public final E getObject(String objectID) {
		E object = null;
		synchronized (objectMap) {
			if (hasObject(objectID)) {
				CacheItem<E> cacheItem = objectMap.get(objectID);
				// In CREATION mode reads leave the time unchanged, so eviction and freeObjects go
				// by insertion age.
				if (TIMEMODE.ACCESS.equals(timemode)) {
					cacheItem.setAccess();
				}
				object = cacheItem.object;
			}
		}
		return object;
	}

	
	/**
	 * this method will set the access time of the oldest cache item and also returns its object.
	 * 
	 * @return returns the oldest object, null if the cache is empty.
	 */
	@SuppressWarnings("unchecked")
	public final E getOldestObject() {
		E object = null;
		synchronized (objectMap) {
			List<CacheItem<E>> list = new ArrayList<CacheItem<E>>(objectMap.values());
			// sort the list by date.
			synchronized (comperator ) {
				Collections.sort(list, comperator);
			}
			if (list.size() == 0) {
				return null;
			}
			CacheItem<E> cacheItem = list.get(0);
			// In ACCESS mode, reading the oldest object makes it the newest, so repeated calls
			// cycle through the items.
			if (TIMEMODE.ACCESS.equals(timemode)) {
				cacheItem.setAccess();
			}
			object = cacheItem.object;
		}
		return object;
	}

	/**
	 * this method will set the access time of the cache item and also returns the object.
	 * 
	 * @param externalKey external key which is mapped to the object.
	 * @return returns the object for this objectID.
	 */
	public final E getObjectFromExternalKey(String externalKey) {
		E object = null;
		String objectID = getIDfromExternalKey(externalKey);
		if (objectID != null) {
			return getObject(objectID);
		}
		return object;
	}

	/**
	 * this method will set the access time of the cache item.
	 * 
	 * @param externalKey external key which is mapped to the object.
	 */
	public void touchExternalKey(String externalKey) {
		String objectID = getIDfromExternalKey(externalKey);
		if (objectID != null) {
			  getObject(objectID);
		}
	}
	
	/**
	 * this method will set the access time of the cache item.
	 * 
	 * @param objectID internal ID to the requested object.
	 */
	public void touch(String objectID) {
		getObject(objectID);
	}
	
	/**
	 * this method removes the defined object.
	 * 
	 * @param objectID internal ID to the requested object.
	 * @return requested object, null if the objectID does not exist anymore.
	 */
	public final E removeObject(String objectID) {
		E object = null;
		synchronized (objectMap) {
			if (hasObject(objectID)) {
				// remove from both maps...
				// we need the external key for the listener.
				String externalKey = getExternalKeyfromID(objectID);
				CacheItem<E> cacheItem = objectMap.remove(objectID);
				if (cacheItem != null) {
					synchronized (objectMapExternal) {
						if (objectMapExternal.containsKey(cacheItem.getExternalKey())) {
							objectMapExternal.remove(cacheItem.getExternalKey());
						}
					}
					object = cacheItem.object;
					if (objectListener != null) {
						// The listener runs while the objectMap lock is held.
						objectListener.onDelete(cacheItem.getObject(), externalKey);
					}
				}
			}
		}
		return object;
	}
	
	/**
	 * this method removes the defined object.
	 * 
	 * @param externalKey external key from the requested object.
	 * @return requested object, null if the objectID does not exist anymore.
	 */
	public final E removeObjectFromExternalKey(String externalKey) {
		E object = null;
		String objectID = getIDfromExternalKey(externalKey);
		if (objectID != null) {
			return removeObject(objectID);
		}
		return object;
	}

	
	
	
	/**
	 * free all (older) objects
	 * 
	 * @param keepInCache
	 *            says, hiw long we will keep the objects, in seconds.
	 */
	public final void freeObjects(long keepInCache) {
		// keepInCache is in seconds and compared in milliseconds. For example, 30 removes items
		// whose access time is more than 30000 ms old.
		Date myEqualDate = new Date(new Date().getTime() - (keepInCache * 1000));
		ArrayList<String> vDelKeys = new ArrayList<String>(objectMap.size());
		String sKey = "";
		synchronized (objectMap) {
			Iterator<String> it = objectMap.keySet().iterator();
			while (it.hasNext()) {
				sKey = it.next();
				CacheItem<E> cacheItem = objectMap.get(sKey);
				if (myEqualDate.getTime() > cacheItem.getAccess()) {
					cacheItem.freeResources();
					vDelKeys.add(sKey);
				}
			}
			it = null;
			// Removal happens outside the key iteration to avoid ConcurrentModificationException.
			// Listeners are called under the objectMap lock.
			for (int n = 0; n < vDelKeys.size(); n++) {
				CacheItem<E> item = objectMap.remove(vDelKeys.get(n));
				if (objectListener != null) {
					objectListener.onDelete(item.getObject(), item.getExternalKey());
				}
			}
			vDelKeys = null;
		}
		// External keys whose object was just removed are dropped here. Between the two blocks
		// they briefly point to missing IDs.
		synchronized (objectMapExternal) {
			Iterator<Map.Entry<String, String>> it = objectMapExternal.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				if (!hasObject(entry.getValue())) {
					it.remove();
				}
			}
		}
	}

	/**
	 * returns the count of stored or estimated objects.
	 * 
	 * @return count of objects
	 */
	public final int getCacheCount() {
		synchronized (objectMap) {
			return objectMap.size();
		}
	}

	/**
	 * free resources-> delete all objects
	 */
	public final void freeResources() {
		freeObjects(0);
	}

	/**
	 * get a list of all objectIDs in this cache.
	 * 
	 * @return string array with all object IDs
	 */
	public final String[] getObjectIDs() {
		synchronized (objectMap) {
			String keys[] = new String[objectMap.size()];
			Iterator<String> it = objectMap.keySet().iterator();
			int n = 0;
			while (it.hasNext()) {
				keys[n] = it.next();
				n++;
			}
			it = null;
			return keys;
		}
	}

	public void startCleanupTask(int cleanupTime, String taskName) {
		if (timer != null) {
			stopCleanupTask();
		}
		if (timer == null) {
			// The timer thread is a daemon, so it does not keep the JVM alive. A second start
			// replaces the earlier timer.
			timer = new Timer(taskName, true);
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					freeObjects(cleanupTime);
				}

			}, cleanupTime * 1000, cleanupTime * 1000);
		}
	}

	public void stopCleanupTask() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public static interface ObjectListener<E> {
		/**
		 * this method will be called, if an object has been removed.
		 * 
		 * @param object removed object
		 * @param externalKey external key of the removed object, may be null
		 */
		public void onDelete(E object, String externalKey);
	}

	public void registerObjectListener(ObjectListener<E> listener) {
		this.objectListener = listener;		
	}
	
	public void removeObjectListener() {
		this.objectListener = null;
	}

	public Collection<E> values() {
		Collection<E> vs = new ArrayList<E>(objectMap.size());
		synchronized (objectMap) {
			for (Iterator<CacheItem<E>>  iterator = objectMap.values().iterator(); iterator.hasNext();) {
				CacheItem<E> cacheItem = iterator.next();
				vs.add(cacheItem.getObject());
			}
		}
		return vs;
	}

	public static void main(String[] args) throws InterruptedException {
		// Demo: with a limit of 10 and 20 inserts one second apart, the count stays at 10 from the
		// 11th insert on.
		ObjectCache<Integer> cache = new ObjectCache<Integer>(10);
		for (int i = 0; i < 20; i++) {
			System.out.print(i + ":" + cache.getCacheCount() + ":");
			for (String objectId : cache.getObjectIDs()) {
				System.out.print(cache.getObjectInternal(objectId));
				System.out.print(",");
			}
			System.out.println();
			try {
				cache.addObject(Integer.toString(i), new Integer(i));
			} catch (KeyAlreadyExistsException e) {
				e.printStackTrace();
			}
			Thread.sleep(1000);
		}
	}

	public TIMEMODE getTimemode() {
		return timemode;
	}

	public void setTimemode(TIMEMODE timemode) {
		this.timemode = timemode;
	}

	public long size() {
		return this.objectMap.size();
	}
}
