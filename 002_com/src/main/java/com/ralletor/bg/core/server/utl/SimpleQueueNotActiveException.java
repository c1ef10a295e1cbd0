/*
 * Checked exception SimpleQueue throws when GetHeadEntry finds the queue inactive or stopped while
 * waiting.
 */
package com.ralletor.bg.core.server.utl;

/**
 *   
 * SimpleQueueNotActiveException class
 *
 * @see 	SimpleQueue
 */
public class SimpleQueueNotActiveException extends Exception
{
    /**
     * The description becomes the exception message.
     */
    public SimpleQueueNotActiveException(String aDescription)
    { super(aDescription); }   
}
