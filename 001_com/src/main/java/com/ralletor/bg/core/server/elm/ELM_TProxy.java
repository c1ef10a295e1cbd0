package com.ralletor.bg.core.server.elm;

public class ELM_TProxy {

	public byte[] RetrieveMiscSetting(String x, String y)  {
		return null;
	}

	public void StoreMiscSetting(String x, String y, byte[] data)  {
	}
	
}
