package com.ralletor.bg.core.server.utl;

import java.io.Serializable;

/**
  A single entry in the queue.  It is not thread safe.
*/
public class SimpleQueueEntry implements Serializable
{
  /* Constructor */
  public SimpleQueueEntry (Object aTaskDescription)
    { iTaskDescription = aTaskDescription; }


  /**
   * Returns the object given to the constructor; the entry holds nothing else.
   */
  public Object GetTaskDescription()
    { return iTaskDescription; }
	
  /**
    Description of the task of this entry.
   */
  private Object iTaskDescription;
	
}
