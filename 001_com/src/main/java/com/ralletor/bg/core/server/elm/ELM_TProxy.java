/*
 * Gets and stores byte-array settings by prefix and key; retrieval returns null and storing has no
 * effect.
 */
package com.ralletor.bg.core.server.elm;

public class ELM_TProxy {

	public byte[] RetrieveMiscSetting(String prefix, String key)  {
		return null;
	}

	public void StoreMiscSetting(String prefix, String key, byte[] data)  {
	}
	
}
