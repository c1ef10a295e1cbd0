/*
 * Forwards each configuration operation as an RPC to the "CFS" service on the given host, passing
 * the path and any value as arguments through one BGM_TClient. Read methods return the RPC reply,
 * casting it where a concrete type is declared. Write methods discard the reply and return this,
 * so calls can be chained. The client is created only in the constructor, so every other call
 * relies on that constructor having completed.
 */
package com.ralletor.bg.core.server.configserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;

import java.util.Hashtable;

public class CFS_TProxy
{
    private BGM_TClient iCfg;


    public CFS_TProxy(String host) throws Exception
    {
        // Failure to create the client propagates out of the constructor, so a proxy never exists
        // without a client.
        iCfg = new BGM_TClient(host, "CFS");
        iCfg.SetDefaultTimeOut(15000);		//15000  milliseconds (15 sec.) 
}


    public void CancelConnection()
    {
        iCfg.CancelConnection();
    }


    public String GetHost()
    {
        return iCfg != null ? iCfg.GetHost() : null;
    }


    public Object Get(String path) throws Exception
    {
        return iCfg.RPC("[]", path);
    }


    public Object Expand(String path) throws Exception
    {
        return iCfg.RPC("Expand", path);
    }


    public Object Retrieve(String path) throws Exception
    {
        return iCfg.RPC("Retrieve", path);
    }


    public BG_TList KeysAt(String path) throws Exception
    {
        // Throws ClassCastException if the reply is not a BG_TList.
        return (BG_TList)iCfg.RPC("KeysAt", path);
    }


    /** Returns a Hashtable of properties of the element with
        given path.
    */
    public Hashtable KeyInfo(String path) throws Exception
    {
        // Throws ClassCastException if the reply is not a Hashtable.
        return (Hashtable)iCfg.RPC("KeyInfo", path);
    }


    public CFS_TProxy SetAt(String path, Object obj) throws Exception
    {
        iCfg.RPC("SetAt", path, obj);
        // Returning this lets callers write proxy.SetAt(a, x).SetAt(b, y).
        return this;
    }


    public CFS_TProxy SetAtNoNotify(String path, Object obj) throws Exception
    {
        iCfg.RPC("SetAtNoNotify", path, obj);
        return this;
    }


    public CFS_TProxy BranchAt(String path) throws Exception
    {
        iCfg.RPC("BranchAt", path);
        return this;
    }


    public CFS_TProxy Delete(String path) throws Exception
    {
        iCfg.RPC("Delete", path);
        return this;
    }


    public String GetServerTreeName() throws Exception
    {
        return (String)iCfg.RPC("ServerTreeName");
    }

}
