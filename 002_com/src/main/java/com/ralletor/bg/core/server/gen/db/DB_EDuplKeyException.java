/*
 * Checked exception with no extra state, carrying only an optional message.
 */
package com.ralletor.bg.core.server.gen.db;

public class DB_EDuplKeyException extends Exception
{

   public DB_EDuplKeyException()
   {
      super();
   }


   public DB_EDuplKeyException(String s)
   {
      super(s);
   }

}
