/*
 * Holds one process-wide IContext; setContext ignores null, so once set it can be replaced but
 * never cleared.
 */
package com.ralletor.bg.core.server.gen.Context;

public class Context
{
    private static volatile IContext sContext;


    private Context()
    {
    }


    public static synchronized void setContext(IContext context)
    {
        if(context == null) return;
        sContext = context;
    }


    public static synchronized IContext getContext()
    {
        return sContext;
    }
}
