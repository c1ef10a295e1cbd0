package com.ralletor.bg.core.server.utl;

import java.io.Serializable;

/**
  Very basic request object. The communication takes place on the level
  of the command.
*/
public class SimpleRequest implements Serializable
{

// Data members
/**
  Command that has to be executed.
*/
  public Object iCommand;

// construction (except init)
  public SimpleRequest(Object aCommand)
    { iCommand = aCommand; }

 };
