/*
 * A map whose values are held only through soft references, so the garbage collector may reclaim
 * them while their keys stay in a backing HashMap. Each value is wrapped in a SoftEntry that
 * remembers its key and is registered with one shared reference queue; put, remove and clear drain
 * that queue first and drop the keys whose values were collected. Values are read through get,
 * which unwraps the reference, or through the entry-set view. That view's iterator skips cleared
 * values and hands out entries holding a strong copy of the value, and size counts by walking it.
 */
package de.dratefen.utils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class SoftHashMap<K,V> extends AbstractMap<K,V>
  {

    /**
     * Maps each key to the reference wrapping its value; every constructor replaces it with a
     * fresh HashMap built from the given capacity and load factor.
     */
    private Map<K,Reference<V>> map = null;

    /**
     * Carrying the key lets a reference taken from the queue be traced back to the map entry that
     * must be removed.
     */
    private static final class SoftEntry<K,T> extends SoftReference<T>
      {
        private K key;

        private SoftEntry(K aKey, T value, ReferenceQueue q)
          {
            super(value, q);
            key = aKey;
          }

      }

    /**
     * Shared by every SoftEntry made in put and in an entry's setValue; the collector enqueues a
     * reference there after clearing it.
     */
    private ReferenceQueue queue = new ReferenceQueue();

    public SoftHashMap()
      {
        map = new HashMap<K,Reference<V>>();
      }

    public SoftHashMap(int initialCapacity)
      {
        map = new HashMap<K,Reference<V>>(initialCapacity);
      }

    public SoftHashMap(int initialCapacity, float loadFactor)
      {
        map = new HashMap<K,Reference<V>>(initialCapacity, loadFactor);
      }

    @SuppressWarnings("unchecked")
    public final V get(Object key)
      {
        // A null here means the key is absent, while a null from res.get() means the value was
        // collected, so the caller gets null in both cases; the queue is not drained on reads.
        Reference<V> res = map.get(key);
        return res == null ? null : res.get();
      }

    public final V put(K key, V value)
      {
        processQueue();
        Reference<V> ref = new SoftEntry<K, V>(key, value, queue);
        // The old wrapper is replaced, so the returned previous value is null if it had already
        // been collected.
        Reference<V> res = map.put(key, ref);
        return res == null ? null : res.get();
      }

    private Set entrySet = null;

    @SuppressWarnings("unchecked")
    public final Set entrySet()
      {
        // Built on first call and reused, so every caller sees the same live view.
        if (entrySet == null)
          {
            entrySet = new EntrySet<Map.Entry<K,V>>();
          }
        return entrySet;
      }

    // drops the map entries whose values have been collected
    @SuppressWarnings("unchecked")
    private void processQueue()
      {
        SoftEntry entry;
        Reference ref;

        // poll does not block, so the loop ends as soon as no more cleared references are waiting.
        while ((ref = queue.poll()) != null)
          {
            entry = (SoftEntry) ref;
            map.remove(entry.key);
          }
      }

    @SuppressWarnings("unchecked")
    public final int size()
      {
        // Counts by iteration, so the cost grows with the map and values already cleared but not
        // yet drained are left out.
        return entrySet().size();
      }

    public final V remove(Object key)
      {
        processQueue();
        Reference<V> res = map.remove(key);
        return res == null ? null : res.get();
      }

    public final void clear()
      {
        processQueue();
        map.clear();
      }

    private class EntrySet<E> extends AbstractSet<E>
      {
        private Set entrySet;

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private EntrySet()
          {

            // A view of the backing map's entries, so later puts and removals show up in it.
            entrySet = map.entrySet();
          }

        public int size()
          {
            int s = 0;
            for (Iterator iter = iterator(); iter.hasNext();)
              {
                s++;
                iter.next();
              }
            return s;
          }

        public boolean isEmpty()
          {
            // True when the iterator finds no entry whose value is still reachable, even if the
            // backing map still holds keys.
            return !iterator().hasNext();
          }

        public boolean remove(Object o)
          {
            processQueue();
            // AbstractSet finds the entry by walking this view's iterator and removes it through
            // the iterator's remove.
            return super.remove(o);
          }

        public Iterator<E> iterator()
          {
            return new Iterator()
            {
              private Iterator it;
              private Map.Entry next;
              private Object value;

              {
                it = entrySet.iterator();
                next = null;
                value = null;
              }

              @SuppressWarnings({ "unchecked", "rawtypes" })
              public boolean hasNext()
                {
                  // While an entry is cached in next, the answer is true without moving on.
                  // Otherwise the backing iterator advances to the next entry whose value is still
                  // reachable, and that entry is cached in next.
                  if (next != null)
                    {
                      return true;
                    }
                  while (it.hasNext())
                    {
                      final Map.Entry e = (Map.Entry) it.next();
                      SoftEntry se = (SoftEntry) e.getValue();
                      value = null;
                      // Assigning value inside the test keeps a strong reference, so the value
                      // cannot be collected between the check and building the entry.
                      if (se == null || (value = se.get()) != null)
                        {
                          final Object current = value;
                          next = new Map.Entry()
                          {
                            // Each entry holds its own value, so one kept after the walk goes on
                            // still shows its own.
                            private Object value = current;

                            public Object getKey()
                              {
                                return e.getKey();
                              }

                            public Object getValue()
                              {
                                return value;
                              }

                            public Object setValue(Object v)
                              {
                                Object res = value;
                                value = (V) v;
                                // The new value is wrapped in a fresh SoftEntry on the same queue
                                // and written into the backing entry, so it can later be collected
                                // and drained like one stored by put.
                                e.setValue(new SoftEntry(e.getKey(), value, queue));

                                return res;
                              }

                            public boolean equals(Object x)
                              {
                                if (!(x instanceof Map.Entry))
                                  {
                                    return false;
                                  }
                                Map.Entry e = (Map.Entry) x;
                                Object key = this.getKey();
                                // Key and value are compared by equals, with null matching only
                                // null, as the Map.Entry contract requires.
                                return (key == null ? e.getKey() == null : key.equals(e.getKey())) && (value == null ? e.getValue() == null : value.equals(e.getValue()));
                              }

                            public int hashCode()
                              {
                                Object key = this.getKey();
                                // XOR of the key and value hashes, with 0 for null, as the
                                // Map.Entry contract specifies.
                                return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
                              }

                          };
                          return true;
                        }
                    }
                  return false;
                }

              public Object next()
                {
                  // Calling hasNext fills the cache when it is empty; if no live entry remains,
                  // NoSuchElementException is thrown.
                  if (next == null && !this.hasNext())
                    {
                      throw new NoSuchElementException();
                    }
                  Map.Entry e = next;
                  // Clearing the cache makes the next hasNext advance the backing iterator.
                  next = null;
                  return e;
                }

              public void remove()
                {
                  it.remove();
                }
            };
          }
      }

  }
