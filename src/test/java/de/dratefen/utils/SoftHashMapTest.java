/*
 * Exercises SoftHashMap as a plain map: put, get, remove and clear, writing values back through
 * entrySet entries, and walking the entries by iterator and by toArray. Each test builds a fresh
 * three-entry map with abc, so no test shares state.
 */
package de.dratefen.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class SoftHashMapTest
  {

    private static SoftHashMap<String,Integer> abc()
      {
        SoftHashMap<String,Integer> map = new SoftHashMap<String,Integer>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        return map;
      }

    @SuppressWarnings("unchecked")
    @Test
    public void putGetRemoveAndWalk()
      {
        SoftHashMap<String,Integer> map = abc();
        assertEquals(3, map.size());
        assertEquals(2, map.get("b"));
        assertEquals(2, map.remove("b"));
        assertNull(map.get("b"));
        for (Object o : map.entrySet())
          {
            // Entries come back as raw Objects and are cast. The checks that follow expect
            // setValue to write through to the map.
            Map.Entry<String,Integer> e = (Map.Entry<String,Integer>) o;
            e.setValue(e.getValue() * 10);
          }
        assertEquals(10, map.get("a"));
        assertEquals(30, map.get("c"));
        map.clear();
        assertEquals(0, map.size());
      }

    @SuppressWarnings("unchecked")
    @Test
    public void hasNextDoesNotSkip()
      {
        Iterator<Map.Entry<String,Integer>> it = abc().entrySet().iterator();
        int count = 0;
        // hasNext is called twice per step. If it advanced the iterator, the count would fall
        // below 3.
        while (it.hasNext() && it.hasNext())
          {
            it.next();
            count++;
          }
        assertEquals(3, count);
      }

    @Test
    public void keptEntriesKeepTheirValues()
      {
        int sum = 0;
        for (Object o : abc().entrySet().toArray())
          {
            // The sum is 1+2+3=6 only if toArray returns all three entries with their values.
            sum += (Integer) ((Map.Entry) o).getValue();
          }
        assertEquals(6, sum);
      }

  }
