/*
 * Snapshots every value in a CacheEntry array, following each slot's collision chain, into a
 * linked list at construction and then hands the values out one at a time.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class ValueEnumerator<K,V> implements Enumeration<V>
{
  private LinkedList<V> iVals = null;

  ValueEnumerator(CacheEntry<K,V>[] entries)
  {
    for (int index = 0; index < entries.length; index++)
    {
      for (CacheEntry<K,V> en = entries[index]; en != null; en = en.iCollision)
      {
        // Prepending reverses the walk order: entries [a→b, c] yield c, b, a, and null slots add
        // nothing.
        iVals = new LinkedList<V>( en.iValue, iVals );
      }
    }
  }

  public boolean
    hasMoreElements()
  {
    return iVals != null;
  }

  public V
    nextElement()
  {
    if ( iVals == null )
    {
      throw new NoSuchElementException();
    }
    V v = iVals.iObject;
    iVals = iVals.iList;
    return v;
  }
}
