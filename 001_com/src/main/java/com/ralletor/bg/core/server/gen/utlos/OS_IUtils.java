/*
 * Contract for operating-system helpers: opening a URL given as a String or a BG_TURL, opening one
 * or several BG_TURL targets with a named application, choosing an application given a parent
 * Frame, starting a plugin by name, and computing a local file path for a BG_TURL. It also accepts
 * a Hashtable of properties.
 */
package com.ralletor.bg.core.server.gen.utlos;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.Frame;
import java.io.IOException;
import java.util.Hashtable;

public interface OS_IUtils {


	public boolean OpenURL(String url)  throws IOException ;
	public void SetProperties(Hashtable properties);
	public boolean OpenURL(BG_TURL aBG_TURL)  throws Exception ;
	public String SelectApplication(Frame parentFrame);
	public boolean OpenFileWith(String url, BG_TURL aBG_TURL) throws Exception;
	void StartBGAppl(String plugin) throws Exception;
	String CalcLocalFileSpec(BG_TURL aBG_TURL)throws Exception ;
	boolean OpenFilesWith(String aString, BG_TURL[] sourcesArr)throws Exception;

}
