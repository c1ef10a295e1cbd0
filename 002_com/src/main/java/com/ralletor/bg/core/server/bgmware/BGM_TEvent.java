/*
 * Carries a connection event from a server: a type code (1 added, 2 dropped), the source server
 * and an optional data object; only code in this package can build one.
 */
package com.ralletor.bg.core.server.bgmware;

import java.util.Hashtable;

/** Event for use in BGMS-Environment
 */
public final class BGM_TEvent
{
	public static final byte	sConnectionAdded = 1;
	public static final byte	sConnectionDropped = 2;
	
	BGM_TEvent(BGM_TServer aSource, byte aTyp, Object aData)
	{
		this.iTyp  = aTyp;
		this.iSource = aSource;
		this.iData = aData;
	}
	
	public byte	GetType() {
		return this.iTyp;
	}
	
	public BGM_TServer	GetSource() {
		return this.iSource;
	}
	
	public Object	GetData() {
		return this.iData;
	}
	
	public String	GetClientConnectionID()
	{
		String retval = null;
		
		// Only a Hashtable payload yields an ID, read from its id key; any other payload, or a
		// missing key, gives null.
		if (this.iData != null && this.iData instanceof Hashtable) {
			// get client connection id
			retval = (String)((Hashtable)this.iData).get("id");
		}
		return retval;
	} // GetClientConnectionID
	

	// Fields
	private byte			iTyp;
	private BGM_TServer		iSource;
	private Object			iData;
} // BGM_TEvent.class
