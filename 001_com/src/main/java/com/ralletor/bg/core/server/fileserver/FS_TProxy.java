/*
 * Reports supported file types and a URL's true type as a new BG_TList and an empty string.
 */
package com.ralletor.bg.core.server.fileserver;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

public class FS_TProxy {

	public BG_TList SupportedFileTypes() {
		return new BG_TList();
	}
	
	public String TrueType(BG_TURL url) {
		return "";
	}
	
}
