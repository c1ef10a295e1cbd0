/*
 * Callback that takes one string per println call; implementers decide where it goes.
 */
package com.ralletor.bg.core.server.utl;

public interface OutForwarder{
  public void println(String s);
}
