/*
 * Declares one processing callback that takes a server and a Hashtable.
 */
package com.ralletor.bg.core.server.bgmware;

import java.util.Hashtable;

/**
 *  IF for Handlers
 */

public interface BGM_IHandler
{
    public Object Process(BGM_TServer aServer, Hashtable aTable) throws Exception;
}
