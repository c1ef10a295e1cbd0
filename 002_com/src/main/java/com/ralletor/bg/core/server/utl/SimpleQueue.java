package com.ralletor.bg.core.server.utl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
  Simple queue implementation.

  Elements are added at the tail and taken from the head.  GetHeadEntry()
  returns the oldest element in the queue and waits in case the queue is empty and
  the queue is still active.  StartWorking() sets the queue in active mode.
  This makes the taking of elements from the queue possible.  StopWorking()
  makes the queue inactive and makes further calls to GetHeadEntry() impossible.

  If others are already waiting by a call to GetHeadEntry(), the wait()
  will be broken which causes them to get a SimpleQueueNotActiveException.

  When the user is sure that no more new entries will be added, the user
  can PrepareStopWorking() to stop any longer wait on an empty queue.
*/
public class SimpleQueue implements Serializable
{

// UTility
/**
  Empties queue and activates it.
*/
  public synchronized void Reset()
    { iBegin = 0;
      // Slots are cleared so removed entries are no longer referenced. StartWorking also clears
      // any prepare-stop.
      iCount = 0;
      for (int i= 0; i < iArray.length; ++i)
        iArray[i]= null;
      StartWorking();
    }

/**
  Start working or re-start working.
*/
  public synchronized void StartWorking()
    { iPrepareStop =  false;
      iActive = true;
      notifyAll();
    }

/**
  Stop working i.e. break any waiting requester.
*/
  public synchronized void StopWorking()
    { iActive = false;
      notifyAll();
    }

/**
 * Prepare for stop working.
 */
public synchronized void PrepareStopWorking()
  { iPrepareStop =  true;
    // Waiting takers then get null on an empty queue instead of waiting further.
    notifyAll();
  }

/**
  Determines if the queue is currently empty.
*/
  public synchronized boolean IsEmpty()
    { return (iCount == 0); }

/**
  Determines the number of entries in the queue.
*/
  public synchronized int NbrOfEntries()
    { return iCount; }

/**
  Checks if the queue is currently in active mode.
*/
  public synchronized boolean IsActive()
    { return iActive; }


// Service oriented
/**
  Add a queue entry to the tail of the queue.
*/
  public synchronized void AddQueueEntry(SimpleQueueEntry aQueueEntry)
    { AddQueueEntry(aQueueEntry, false); }

/**
  Add a queue entry to the front or tail of the queue,
  depending how aHighPrio is set.
  The entry is added even if the queue is not active.
*/
  public synchronized void AddQueueEntry(SimpleQueueEntry aQueueEntry, boolean aHighPrio)
    { if (aQueueEntry == null)
        return;
      // Grows when full, copying in queue order so the head lands at index 0. Example: size 20,
      // increment 10 gives 30.
      if (iCount >= iSize)
        { int oldSize = iSize;
          iSize += iCapacityIncrement;
          SimpleQueueEntry[] tempBuf = new SimpleQueueEntry[iSize];
          // copy array to tempBuf
          for (int i= 0; i < iCount; ++i)
            tempBuf[i]= iArray[(iBegin + i) % oldSize];
          // point iArray to tempBuf
          iBegin= 0;
          iArray = tempBuf;
        }
      // Tail slot wraps around. Example: iBegin 18, iCount 5, iSize 20 gives pos 3.
      int pos=(iBegin + iCount) % iSize;
      if (aHighPrio)
        { pos = (iBegin > 0 ? iBegin - 1 : iSize - 1);
          iBegin = pos;
        }
      iArray[pos] = aQueueEntry;
      ++iCount;
      // Wakes takers waiting in GetHeadEntry_.
      notifyAll();
    }

  /**
    Get a queue entry from the head of the queue.
    If the queue is empty, it waits without limit for a new entry.
    If the queue is or becomes inactive, a SimpleQueueNotActiveException is produced.
  */
    public SimpleQueueEntry GetHeadEntry()
        throws Exception 
      { return GetHeadEntry_(-1); 
      }

/**
  Get a queue entry from the head of the queue.  
  If the queue is empty, it waits for a new entry.  
  If the queue is or becomes inactive, a SimpleQueueNotActiveException is produced.
  If the waiting for a new entry times out, null is returned.
  \param aTimeOut timeout in ms for waiting for arriving a new entry, 0 or less will wait forever
*/
  public SimpleQueueEntry GetHeadEntry(long aTimeOut)
    throws Exception  
    { return GetHeadEntry_(aTimeOut);
    }


  /**
    Private method to get the head entry.
    @param aTimeOut timeout in ms for waiting for arriving a new entry, 0 or less will wait forever
   */
  private synchronized SimpleQueueEntry GetHeadEntry_(long aTimeOut)
    throws SimpleQueueNotActiveException
    { SimpleQueueEntry ret=null;

      // An inactive queue throws even when entries are present.
      if (iActive == true)
        { // waits on new entry
          // The loop re-checks after a wakeup, so a wait without timeout continues until an entry
          // arrives or a stop is signalled.
          while (iCount <= 0 && !iPrepareStop)
            { try
                { if (aTimeOut > 0)
                    wait(aTimeOut);
                  else
                    wait();  // causes endless wait
                }
              catch (InterruptedException e)
                {
                }
              // StopWorking during a wait throws even if entries arrived meanwhile.
              if (iActive == false)
                throw new SimpleQueueNotActiveException("Queue was stopped");
              // With a timeout only one wait is made; if the queue is still empty afterwards, null
              // is returned.
              if (iPrepareStop || aTimeOut > 0)
                break;
            }
          
          // get ret from head
          if (iCount > 0)
            { ret = iArray[iBegin];
              iArray[iBegin] = null;
              --iCount;
              // An emptied queue restarts at index 0.
              if (iCount > 0)
                // If there is still something in list, advance one position.
                iBegin =(iBegin + 1) % iSize;
              else
                // else go to start of array
                iBegin = 0;
            }
        }
      else
        throw new SimpleQueueNotActiveException("Queue is not active");

      return ret;
    }
  
  
  /**
    Restore the queue from a given file.
    \param aName Filename
    \return Queue, restored from file or null in case
      it could not be read
  */
  public static SimpleQueue RestoreFromFile(String aName)
    { SimpleQueue que = null;
      try
        { FileInputStream fin = new FileInputStream(aName);
          ObjectInputStream in = new ObjectInputStream(fin);
          // Returns null on I/O or class-not-found errors; any other exception reaches the caller.
          que =(SimpleQueue)in.readObject();
          fin.close();
        }
      catch(IOException e) 
        { System.out.println("Queue not restored from file:"+aName);
        }
      catch(ClassNotFoundException e) 
        { System.out.println("class not found ");
        }
      return que;
    }


  /**
    Save the queue to a given file.
    \param aName Filename
    \param aQue Queue which should be saved
  */
  public static void SaveToFile(String aName,SimpleQueue aQue)
    { try
        { FileOutputStream fout = new FileOutputStream(aName);
          ObjectOutputStream out = new ObjectOutputStream(fout);
          // Entries are written with the queue, so every task description must be Serializable or
          // the save fails with the message below.
          out.writeObject(aQue);
          out.flush();
          fout.close();
        }
      catch(IOException e) 
        { System.out.println("Queue not saved to file:"+aName);		
        }
    }
  
  /**
    Different private attributes
  */
  private SimpleQueueEntry[] iArray;        // The queue list is an array based list
  private int iBegin;                       // Entry in list array where current order begins
  private int iCount;                       // Number of entries in list
  private int iCapacityIncrement;           // List is increased at this chunk size
  private int iSize;                        // Current capacity
  private boolean iActive;                  // Is this queue waiting or not
  private boolean iPrepareStop = false;     // Stop waiting on an empty queue
  
  /**
    public  constructors
    * Constructor with default parameter.
  */
  public SimpleQueue() 
    { this(20, 10); }

  /**
    * Constructor with given parameter.
    * \param aCapacity is the initial capacity
    * \param aCapacityIncrement how will the list extend if full, each time
  */
  public SimpleQueue(int aCapacity, int aCapacityIncrement) 
    { iSize = aCapacity;
      iCapacityIncrement = aCapacityIncrement;
      iArray = new SimpleQueueEntry[iSize];
      // Reset leaves the new queue active, so it can be read from at once.
      this.Reset();
    }

}
