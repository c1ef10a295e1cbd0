/*
 * Single-method callback that receives a DB_TEvent passed to HandleEvent.
 */
package com.ralletor.bg.core.server.gen.db;

public interface DB_IWatcher
{
    void HandleEvent(DB_TEvent event);
}
