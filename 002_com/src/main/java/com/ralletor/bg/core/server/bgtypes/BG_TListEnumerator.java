/*
 * Walks a BG_TList front to back by index, fetching each element through elementAt under the
 * list's lock, so every step also moves that list's cursor to the element returned.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class BG_TListEnumerator<E>
implements
  Enumeration<E>
{
  BG_TList<E> iBG_TList;
  int         iCount;

  BG_TListEnumerator
  (
    BG_TList<E> pBG_TList
  )
  {
    iBG_TList = pBG_TList;
    iCount = 0;
  }

  public final boolean
  hasMoreElements()
  {
    return (iCount < iBG_TList.iElementCount);
  }

  public final E
  nextElement()
  {
    synchronized (iBG_TList)
    {
      if (iCount < iBG_TList.iElementCount)
      {
        return iBG_TList.elementAt(iCount ++);
      }
    }
    throw new NoSuchElementException("BG_TListEnumerator");
  }
}
