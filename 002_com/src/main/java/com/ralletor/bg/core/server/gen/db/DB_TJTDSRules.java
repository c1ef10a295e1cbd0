/*
 * Deletes files in the temp directory whose names match jtds.*tmp and that were last modified more
 * than 864000 ms (14.4 minutes) ago; any error is printed, not thrown.
 */
package com.ralletor.bg.core.server.gen.db;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deletes the old temp files jTDS leaves lying around in the temp directory.
 */
public class DB_TJTDSRules implements Runnable
{
	public DB_TJTDSRules() {
	}
	
	public void run() {
		try {
			// A probe temp file locates the temp directory. Its own name matches the pattern, so a
			// later run removes it once it is old enough.
			File f = File.createTempFile("jtds", "tmp");
			File[] fs = ListFiles(f.getParentFile(), "jtds.*tmp");
			long now = System.currentTimeMillis();
			for (int i = 0; i < fs.length; i++) {
				long mdf = fs[i].lastModified();
				if (now - mdf > 864000L) {
					fs[i].delete();
				}
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	private static class TFNFilter implements FilenameFilter
	{
		private Pattern iPat;
		private Matcher iMat;
		TFNFilter(String pat)
		{
			iPat = Pattern.compile(pat);
		}
		public boolean accept(File dir, String nam)
		{
			// One Matcher is created for the first name and reset for each later one; matches()
			// requires the whole name to fit the pattern.
			if (iMat == null) {
				iMat = iPat.matcher(nam);
			}
			else {
				iMat.reset(nam);
			}
			return iMat.matches();
		}
	}

	private static File[]  ListFiles(File dir, String pat)
	{
		return dir.listFiles(new TFNFilter(pat));
	}
}
