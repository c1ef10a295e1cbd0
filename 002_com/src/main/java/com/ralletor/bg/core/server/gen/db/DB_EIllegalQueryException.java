/*
 * Checked exception with no added fields, carrying just an optional message.
 */
package com.ralletor.bg.core.server.gen.db;

public class DB_EIllegalQueryException extends Exception
{
    public DB_EIllegalQueryException()
    {
        super();
    }


    public DB_EIllegalQueryException(String s)
    {
        super(s);
    }

}
