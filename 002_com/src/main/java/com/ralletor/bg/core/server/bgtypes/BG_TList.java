/*
 * Keeps elements in a doubly linked chain of Link nodes with a cursor, iCurrent being the node at
 * index iCursor. Index-based calls move the cursor through setCursor and then act there, so reads
 * such as elementAt and enumeration also shift where getElement, insertElement, setElement and
 * remove work. Contents pack as a count followed by the elements, and read and write in a
 * human-readable form.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Vector;

public final class BG_TList<E> implements java.io.Serializable,BG_IPackable,BG_IHumanReadable
{
  /**
   * All null while the list is empty; iCurrent is also null once the sole element has been
   * removed.
   */
  protected Link<E>
    iHead
      = null,
    iTail
      = null,
    iCurrent
      = null;
  /**
   * Index of iCurrent, or -1 when there is none.
   */
  protected int
    iCursor
      = -1,
    iElementCount
      = 0;

  public
  BG_TList()
  {
    // default empty constructor
  }

  public
  BG_TList
  (
    Vector<? extends E> pVector
  )
  {
    // Locking the vector keeps it fixed during the copy, as Vector's own methods lock it too.
    synchronized (pVector)
    {
      int elts = pVector.size();
      for (int i = 0; i < elts; i ++)
      {
        addElement(pVector.elementAt(i));
      }
    }
  }

  public final synchronized void
  addElement
  (
    E pObject
  )
  {
    // The appended node becomes current.
    iElementCount ++;
    // the new tail becomes the current element
    iCursor = iElementCount - 1;
    iCurrent = new Link<E>(pObject,iTail,null);
    if (iTail == null)
    {
      iHead = iCurrent;
    }
    else
    {
      iTail.next = iCurrent;
    }
    iTail = iCurrent;
  }

  public final synchronized E
  elementAt
  (
    int pIndex
  )
  throws
    ArrayIndexOutOfBoundsException
  {
    // Moves the cursor as a side effect.
    setCursor(pIndex);
    return iCurrent.element;
  }

  public final synchronized Enumeration<E>
  elements()
  {
    // Each step of the enumerator calls elementAt.
    return new BG_TListEnumerator<E>(this);
  }

  public final synchronized E
  firstElement()
  {
    return (iHead == null ? null : iHead.element);
  }

  public final synchronized int
  getCursor()
  {
    return iCursor;
  }

  public final synchronized E
  getElement()
  {
    return (iCurrent == null ? null : iCurrent.element);
  }

  public final synchronized int
  indexOf
  (
    Object pObject
  )
  {
    Link<E> chase = iHead;
    for (int i = 0; i < iElementCount; i ++)
    {
      // Compares by identity, not equals.
      if (chase.element == pObject)
      {
        return i;
      }
      else
      {
        chase = chase.next;
      }
    }
    return -1;
  }

  public final synchronized int
  indexOf2
  (
    Object pObject
  )
  {
    Link<E> chase = iHead;
    for (int i = 0; i < iElementCount; i ++)
    {
      // Uses the argument's equals, so distinct but equal objects match.
      if (pObject.equals(chase.element))
      {
        return i;
      }
      else
      {
        chase = chase.next;
      }
    }
    return -1;
  }

  public final synchronized void
  insertElement
  (
    E pObject
  )
  {
    // With no current node this appends. Otherwise the new node goes before the current one and
    // takes its index: [a,b,c] with cursor 1 plus x gives [a,x,b,c], cursor 1 on x.
    if (iCurrent == null)
    {
      addElement(pObject);
    }
    else
    {
      iElementCount ++;
      Link<E> succ = iCurrent;
      Link<E> pred = iCurrent.prev;
      iCurrent = new Link<E>(pObject,pred,succ);
      succ.prev = iCurrent;
      if (pred != null)
      {
        pred.next = iCurrent;
      }
      else
      {
        iHead = iCurrent;
      }
    }
  }

  public final synchronized void
  insertElementAt
  (
    E   pObject
  ,
    int pIndex
  )
  throws
    ArrayIndexOutOfBoundsException
  {
    // An index equal to the size appends, since setCursor rejects it; any other index ends up
    // holding the new element.
    if (pIndex == iElementCount)
    {
      addElement(pObject);
    }
    else
    {
      setCursor(pIndex);
      insertElement(pObject);
    }
  }

  public final synchronized boolean
  isEmpty()
  {
    return (iElementCount == 0);
  }

  public final synchronized E
  lastElement()
  {
    return (iTail == null ? null : iTail.element);
  }

  public final synchronized int
  lastIndexOf
  (
    Object pObject
  )
  {
    Link<E> chase = iTail;
    // Scans back from the tail, by identity.
    for (int i = iElementCount - 1; i >= 0; i --)
    {
      if (chase.element == pObject)
      {
        return i;
      }
      else
      {
        chase = chase.prev;
      }
    }
    return -1;
  }

  public final synchronized void
  remove()
  {
    if (iCurrent == null)
    {
      return;
    }

    iElementCount --;
    Link<E> pred = iCurrent.prev;
    if (pred == null)
    {
      iHead = iCurrent.next;
    }
    else
    {
      pred.next = iCurrent.next;
    }
    Link<E> succ = iCurrent.next;
    // Removing the tail moves the cursor back: [a,b,c] at cursor 2 becomes [a,b] at cursor 1, and
    // removing a sole element leaves cursor -1. Otherwise the successor takes the same index.
    if (succ == null)
    {
      iTail = iCurrent.prev;
      iCurrent = pred;
      iCursor --;
    }
    else
    {
      succ.prev = iCurrent.prev;
      iCurrent = succ;
    }
  }

  public final synchronized void
  removeAllElements()
  {
    // Cursor -1 means a later insertElement appends.
    iHead = null;
    iTail = null;
    iCurrent = null;
    iCursor = -1;
    iElementCount = 0;
  }

  public final synchronized void
  removeElementAt
  (
    int pIndex
  )
  throws
    ArrayIndexOutOfBoundsException
  {
    setCursor(pIndex);
    remove();
  }

  public final synchronized void
  setCursor
  (
    int pIndex
  )
  throws
    ArrayIndexOutOfBoundsException
  {
    // Valid indices are 0 to size-1, so an empty list always throws.
    if ((pIndex < 0) || (pIndex >= iElementCount))
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    if (pIndex == iCursor)
    {
      return;
    }
    // Picks the shorter walk: one step, from the head, or back from the current node; cursor 8 to
    // index 3 starts from the head, as 3 < 8/2.
    if (pIndex < iCursor)
    {
      if (pIndex == iCursor - 1)
      {
        iCurrent = iCurrent.prev;
        iCursor = pIndex;
      }
      else if (pIndex < (iCursor / 2))
      {
        iCurrent = iHead;
        for (iCursor = 0; iCursor < pIndex; iCursor ++)
        {
          iCurrent = iCurrent.next;
        }
      }
      else
      {
        while (iCursor > pIndex)
        {
          iCurrent = iCurrent.prev;
          iCursor --;
        }
      }
    }
    else
    {
      // With 10 elements, cursor 2 to index 8 fails 8 < 2 + (10-2)/2 = 6, so it starts at the tail
      // and steps back once.
      if (pIndex == iCursor + 1)
      {
        iCurrent = iCurrent.next;
        iCursor = pIndex;
      }
      else if (pIndex < iCursor + ((iElementCount - iCursor) / 2))
      {
        while (iCursor < pIndex)
        {
          iCurrent = iCurrent.next;
          iCursor ++;
        }
      }
      else
      {
        iCurrent = iTail;
        for (iCursor = iElementCount - 1; iCursor > pIndex; iCursor --)
        {
          iCurrent = iCurrent.prev;
        }
      }
    }
  }

  public final synchronized void
  setElement
  (
    E pObject
  )
  throws
    ArrayIndexOutOfBoundsException
  {
    // Throws when there is no current node.
    if (iCurrent == null)
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    iCurrent.element = pObject;
  }

  public final synchronized void
  setElementAt
  (
    E   pObject
  ,
    int pIndex
  )
  throws
    ArrayIndexOutOfBoundsException
  {
    setCursor(pIndex);
    setElement(pObject);
  }

  public final void
  consistency()
  {
    // Checks each prev link and that the node with a null next is iTail; problems are only
    // printed.
    if (iElementCount == 0)
    {
      return;
    }
    Link<E>
      stepper = iHead,
      was = null;
    for (int i = 0; i < iElementCount; i ++)
    {
      if (stepper.prev != was)
      {
        System.out.println("bad prev pointer");
      }
      was = stepper;
      if (stepper.next == null)
      {
        if (iTail != stepper)
        {
          System.out.println("bad tail");
        }
      }
      stepper = stepper.next;
    }
  }

  public final int
  size()
  {
    return iElementCount;
  }

  public final synchronized Vector<E>
  toVector()
  {
    Vector<E>
      v = new Vector<E>(iElementCount);
    Enumeration<E>
      e = elements();
    while (e.hasMoreElements())
    {
      v.addElement(e.nextElement());
    }
    return v;
  }

  public final synchronized Object[]
  toArray()
  {
    Object[]
      retval = null;

    // An empty list yields null, not an empty array.
    if (iElementCount > 0)
    {
      retval = new Object[iElementCount];
      for (int i = 0; i < iElementCount; i ++)
      {
        retval[i] = elementAt(i);
      }
    }
    return retval;
  }

  public String
  toString()
  {
    String
      retval = null;
    try
    {
      ByteArrayOutputStream
        bOut = new ByteArrayOutputStream();
      java.io.PrintWriter
        pW = new java.io.PrintWriter(new java.io.OutputStreamWriter(bOut));
      java.util.Enumeration<E>
        e = elements();
      while (e.hasMoreElements())
      {
        Object
          obj = e.nextElement();

        // Null elements print as NULL; on any exception the Object default string is returned.
        pW.println((obj!=null)?obj.toString():"NULL");
      }
      pW.flush();
      pW.close();
      retval = bOut.toString();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    if (retval == null)
    {
      retval = super.toString();
    }
    return retval;
  }

//////////////////// Additional BG methods

  public final void
  BG_Pack
  (
    BG_IOutputStream BGOut
  )
  throws
    java.io.IOException
  {
    // The count tells BG_UnPack how many objects follow; values other than BG_TAnyNull are wrapped
    // in an any prefix and postfix.
    BGOut.WriteObject(new BG_TUInt32(size()));
    java.util.Enumeration<E>
      e = elements();
    while (e.hasMoreElements())
    {
      Object
        val = e.nextElement();
      if (val instanceof BG_TAnyNull)
      {
        BGOut.WriteObject(val);
      }
      else
      {
        BGOut.WriteBG_TAnyPrefix(val);
        BGOut.WriteObject(val);
        BGOut.WriteBG_TAnyPostfix();
      }
    }
  }

  public final void
  BG_UnPack
  (
    BG_IInputStream BGIn
  )
  throws
    java.io.IOException
  {
    // Old contents are dropped; objects are cast to E unchecked and appended, leaving the cursor
    // on the last one.
    removeAllElements();
    long
      len = BGIn.PullBG_TUInt32();
    for (long i = 0; i < len; i ++)
    {
      Object
        obj = BGIn.ReadObject();
      addElement((E)obj);
    }
  }

  public void
  BG_WriteTo
  (
    java.io.PrintWriter s
  )
  throws
    java.io.IOException
  {
    BG_THumanReadableOutputStream
      BGOut = new BG_THumanReadableOutputStream(s);
    int i = 0;
    java.util.Enumeration<E>
      e = elements();
    while (e.hasMoreElements())
    {
      // An empty raw line is written before the first element only; an empty list writes nothing.
      if (i == 0)
      {
        BGOut.WriteRawln("");
      }
      i ++;
      BGOut.WriteObject(e.nextElement());
    }
  }

  public void
  BG_ReadFrom
  (
    java.io.StreamTokenizer s
  )
  throws
    java.io.IOException
  ,
    BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream
      BGIn = new BG_THumanReadableInputStream(s);
    boolean cont = true;

    while (cont)
    {
      // Reads until a closing brace, which is pushed back for the caller; end of input first
      // throws EOFException, and other tokens are pushed back so ReadObject starts at them.
      int token = s.nextToken();

      switch (token)
      {
      case StreamTokenizer.TT_EOF:
        throw new java.io.EOFException();
      case StreamTokenizer.TT_EOL:
        // just skip
        break;
      case '}': // closing brace ends the list
        s.pushBack();
        cont = false;
        break;
      default:
        s.pushBack();
        Object
          obj = BGIn.ReadObject();
        addElement((E)obj);
        break;
      }
    }
  }
}
