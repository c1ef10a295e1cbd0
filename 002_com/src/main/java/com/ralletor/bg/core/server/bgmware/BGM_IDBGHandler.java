/*
 * Declares a debug-output contract: a level that can be set, read and tested with a boolean query,
 * and overloads that take a type code with one to three text parts, optionally with a leading
 * object, an attached object, or an exception.
 */
package com.ralletor.bg.core.server.bgmware;

public interface BGM_IDBGHandler 
{ 
    public void    SetDebugLevel(int aLevel);
    public boolean OnDebugLevel(int aLevel);
    public int     GetDebugLevel();
    
    public void    DBG_Type(int aDBGTyp, String aA);
    public void    DBG_Type(int aDBGTyp, String aA, String aB);
    public void    DBG_Type(int aDBGTyp, String aA, String aB, String aC);
    
    public void    DBG_TypeC(int aDBGTyp, Object aC, String aA);
    public void    DBG_TypeC(int aDBGTyp, Object aC, String aA, String aB);

    public void    DBG_TypeObj(int aDBGTyp, String aA, String aB, String aC, Object anObject);
    public void    DBG_TypeCObj(int aDBGTyp, Object aC, String aA, String aB, Object anObject);
    
    public void    DBG_Type(int aDBGTyp, Exception e);
} // interface BGM_IDBGHandler
