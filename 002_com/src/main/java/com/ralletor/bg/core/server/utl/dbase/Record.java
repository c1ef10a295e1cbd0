package com.ralletor.bg.core.server.utl.dbase;

/*==============================================================*/
/** A keyed record of a BGRecordsFile: its key and its data bytes. */
/*==============================================================*/
public class Record {

	private String iKey;
	/**
	 * The data starts empty, so getDataLength is 0 before setData. The array is kept and returned
	 * as given.
	 */
	private byte[] iData = new byte[0];

	public Record() {
	}

	public String getKey() {
		return iKey;
	}

	public void setKey(String key) {
		iKey = key;
	}

	public byte[] getData() {
		return iData;
	}

	public void setData(byte[] data) {
		iData = data;
	}

	public int getDataLength() {
		return iData.length;
	}
}
