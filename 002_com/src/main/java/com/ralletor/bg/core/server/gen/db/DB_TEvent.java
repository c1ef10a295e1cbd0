/*
 * Carries a database notification: the DB_TDB that raised it and an operation string, usually one
 * of the three constants below, both fixed at construction and read through the getters.
 */
package com.ralletor.bg.core.server.gen.db;

public class DB_TEvent 
{

    public static String sOpNoConnCreated = "DB:no connection created";
    public static String sOpException = "DB:Exceptional condition occured";
    public static String sOpPrepareShutDown = "DB:prepare sd";

    private String iOp;
    private DB_TDB iSource;

    // ---------------------------------------------
    public DB_TEvent(DB_TDB db, String op)
    {
        iOp = op;
        iSource = db;
    }

    // ---------------------------------------------
    public String GetOp() 
    {
        return iOp;
    }

    // ---------------------------------------------
    public DB_TDB GetSource()
    {
        return iSource;
    }

}
