package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

/** Takes care of resources located on disk, giving them a CRUD-like behaviour. */
public class UTL_TFileResourceMgr {

  /* Reference to the log service */
  private static Logger sLogger = Logger.getLogger(UTL_TFileResourceMgr.class);

  /* The folder containing this kind of resources */
  private File iBaseFolder;

  /** Set the base folder for this kind of resource */
  public void setBaseFolder(File folder) {
    iBaseFolder = folder;
  }

  /**
   * List all the resources of a kind
   *
   * @return List of the resources of the kind
   * @exception Exception if resources folder is not set
   * @exception Exception if resources folder does not exist
   */
  public Vector<String> List() throws Exception {
    // Every public operation repeats these two checks, so the base folder must be set and present
    // before each call, not only the first.
    if (iBaseFolder == null) throw new Exception("No base folder set.");
    if (!iBaseFolder.exists())
      throw new Exception("Base folder does not exist: " + iBaseFolder);
    String[] entries = iBaseFolder.list();
    // Names come back in natural String order, which is case-sensitive: "B" sorts before "a".
    Arrays.sort(entries);
    Vector<String> retval = new Vector<String>(entries.length + 1);

    synchronized (retval) {
      for (int i = 0; i < entries.length; i++) {
        retval.addElement(entries[i]);
      }
    }

    return retval;
  }

  /**
   * Load a resource
   *
   * @param nam (String) The name of the resource
   * @return (byte []) The contents.
   * @exception Exception if resources folder is not set
   * @exception Exception if resources folder does not exist
   */
  public byte[] Load(String nam) throws Exception {
    if (iBaseFolder == null) throw new Exception("No base folder set.");
    if (!iBaseFolder.exists())
      throw new Exception("Base folder does not exist: " + iBaseFolder);
    File rsc = new File(iBaseFolder, nam);
    // A missing resource throws instead of returning null or an empty array.
    if (!rsc.exists()) throw new Exception("Problem locating resource " + rsc);
    return ReadContents(rsc);
  }

  /**
   * Save a resource
   *
   * @param nam (String) The name of the resource
   * @param content (byte []) The contents of the resource
   * @return True if the resource was saved.
   * @exception Exception if resources folder is not set
   * @exception Exception if resources folder does not exist
   */
  public boolean Save(String nam, byte[] content) throws Exception {
    boolean retval = false;
    if (iBaseFolder == null) throw new Exception("No base folder set.");
    if (!iBaseFolder.exists())
      throw new Exception("Base folder does not exist: " + iBaseFolder);
    File rsc = new File(iBaseFolder, nam);

    // An existing resource of the same name is overwritten, not appended to.
    retval = StreamContents(rsc, content);

    return retval;
  }

  /**
   * Delete a resource
   *
   * @param nam (String) The name of the resource
   * @return True if the resource was deleted
   * @exception Exception if resources folder is not set
   * @exception Exception if resources folder does not exist
   */
  public boolean Delete(String nam) throws Exception {
    if (iBaseFolder == null) throw new Exception("No base folder set.");
    if (!iBaseFolder.exists())
      throw new Exception("Base folder does not exist: " + iBaseFolder);
    boolean retval = true;
    File rsc = new File(iBaseFolder, nam);
    // Deleting a resource that does not exist counts as success; false comes only from a failed
    // File.delete().
    if (rsc.exists()) retval = rsc.delete();

    return retval;
  }

  /* Write contents to a file */
  private static boolean StreamContents(File f, byte[] content) throws Exception {
    FileOutputStream fout = null;
    try {
      fout = new FileOutputStream(f, false);
      fout.write(content);
    } finally {
      // The stream is flushed and closed in finally, so it is released even when write() throws.
      if (fout != null) {
        fout.flush();
        fout.close();
      }
    }
    // Always true; a failed save is reported only by an exception.
    return true;
  }

  /* Reads the contents of a file */
  private static byte[] ReadContents(File fil) throws Exception {
    BGM_TByteArrayOutputStream sb = new BGM_TByteArrayOutputStream(8192);
    byte[] buf = new byte[2048];
    int rd = 0;
    FileInputStream finp = null;
    try { // prepare the input
      finp = new FileInputStream(fil);
      // read() returns -1 at end of file, which ends the loop; zero-length reads write nothing.
      while (rd >= 0) {
        rd = finp.read(buf);
        if (rd > 0) sb.write(buf, 0, rd);
      }
    } finally {
      if (finp != null) finp.close();
    }
    return (sb.GetBuf());
  }
}
