package com.ralletor.bg.core.server.bgtypes;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

class BG_TMountInfoProvider
{
  private static final String  
    sAFPFS                             
      = "afpfs",
    sSMBFS                             
      = "smbfs",
    sDAVE 
      = "cifs";
  /**
   * The native mount table lookup supplies this many consecutive entries per mount, in the order
   * device name, path, fs type, then long[] owner.
   */
  private static int
    sFields 
      = 4; // dev, path, fstype, stat
  /**
   * -1 means the uid has not been fetched yet. It is shared by all instances.
   */
  private static long 
    sUid_t 
      = -1;

  private TMountInfo[] 
    iMountInfo;         // all mount info
  private long 
    iCacheTime          // millis to cache, if set <= 0 no cache       
      = 5 * 1000,
    iCacheUpdTime;   

  static abstract class TMountInfo
  {
    protected String
      iFSType,
      iDeviceName, // FS: afpfs -> afp://username@host
                   // FS: smbfs -> //host/share
      iPath;       // toplevel mount point

    protected long
      iOwnerId; // uid_t owner of the mount point (legacy: 0=root)

    protected String
      iHost,       //              host part of display base
      iShareName;  // FS: smbfs -> file://host/share...name part of display base

    private TMountInfo
    (
      final String pFSType
    )
    {
      iFSType = pFSType;
    }
    
    String
    getPath()
    {
      return iPath;
    }

    String
    getHost()
    {
      return iHost;
    }

    String
    getShareName()
    {
      return iShareName;
    }
    
    abstract void  // called after all vars set above, setup share name
    WhenAllSet();

    boolean
    OwnerMatches()
    {
      return ((iOwnerId == 0)||(iOwnerId == sUid_t)); 
    }
    
    abstract boolean // check host and share name
    Matches
    (
      final String pHost
    ,
      final String pShareName
    );

    /**
     * With iPath "/Volumes/a", "/Volumes/a/x" gives 10 and "/Volumes/ab" gives -1, because the
     * character after the prefix must be a separator.
     */
    int
    IsHoming // returns -1 or portion of mount point
    (
      final String pFilePath
    )
    { // expects path with no end slash
      int
        retval = -1,
        len1 = pFilePath.length(),
        len2 = iPath.length();
      if ( (len1 >= len2)
           &&
           pFilePath.startsWith(iPath)
           &&
           ( (len1 == len2)
             ||
             (pFilePath.charAt(len2)==File.separatorChar)
           )
         )
      {
        retval = len2;
      }
      return retval;
    }
    
    public String
    toString()
    {
      return iFSType + "-mount:" +  iShareName+" from "+iHost+" on "+iPath+" (" + iDeviceName+"-owner:"+iOwnerId+")";
    }
  } // end static abstract class TMountInfo

  static class TSMBMountInfo extends TMountInfo
  {
    private TSMBMountInfo
    (
      final String pTyp
    )
    {
      super(pTyp);
    }
    
    private String
      iShareNameUnHexed;

    void  // called after all vars set above, setup share name
    WhenAllSet()
    {
      // "//u@host/share/" yields share "share" and host "host". Without a slash past position 0,
      // the share name stays null and the mount is dropped.
      String
        vol = iDeviceName;
      if (vol.endsWith("/"))
      {
        vol = vol.substring(0,vol.length()-1);
      }
      int idx = vol.lastIndexOf('/');
      if (idx > 0)
      {
        iShareName = vol.substring(idx+1);
        try
        { // share name may be hex encoded, keep the decoded form as well
          String
            s = BG_TURL.FromHex(iShareName, true /* as iso-str */);
          if (!iShareName.equals(s))
          {
            iShareNameUnHexed = s;
          }
        }
        catch(Throwable t)
        {
          // A decoding failure only logs, and matching then uses the raw share name alone.
          System.out.println("Problem with % in "+iShareName);
          t.printStackTrace();
        }
        String
          h = vol.substring(0,idx);
        idx = h.indexOf('@'); // skip a leading user name, if any
        if (idx > 0)
        {
          h = h.substring(idx+1);
        }
        else
        {
          h = h.substring(2); // skip //
        }
        iHost = h;
      }
    }

    boolean // for smb check share name
    Matches
    (
      final String pHost
    ,
      final String pShareName
    )
    {
      boolean
        b = pShareName.equalsIgnoreCase(iShareName);
      if ((!b)&&(iShareNameUnHexed!=null))
      {
        b = pShareName.equalsIgnoreCase(iShareNameUnHexed);
      }
      return (b && pHost.equalsIgnoreCase(iHost));
    }
  } // end class TSMBMountInfo

  static class TAFPMountInfo extends TMountInfo
  {
    private TAFPMountInfo
    (
      final String pTyp
    )
    {
      super(pTyp);
    }
    
    void  // called after all vars set above, setup share name
    WhenAllSet()
    {
      try
      {
        /* the mount point is resolved to an afp url; host and share name
         * are taken from it, using java.net.URI and falling back to BG_TURL
         * when URI yields no host
         */
        String
          url = nMntP2Url(iPath);
        java.net.URI
          uri = null;
        String 
          uriHost = null;
        BG_TURL
          urlInst = null;
        
        try
        {
          uri = new java.net.URI(url);
          uriHost = uri.getHost();
        }
        catch(Throwable x)
        {
          System.out.println("Problem with fishy host name: "+url);
        }
        // If the URI parses but has no host, the path is still taken from the URI. BG_TURL
        // supplies the path only when parsing failed.
        if (uriHost != null)
        {
          iHost = uriHost;
        }
        else
        {
          urlInst = BG_TURL.FromString2(url);
          iHost      = urlInst.GetHost();
        }
        String 
          path = (uri != null)?uri.getPath():urlInst.GetPath();
        if (path.startsWith("/"))
        {
          path = path.substring(1);
        }
        iShareName = path;
      }
      catch(Throwable t)
      {
        // Any failure before the share name is set leaves it null, so the mount is dropped.
        System.out.println("Problem with AFP mount point:"+iDeviceName);
      }
    }

    boolean // check host (or its address) and share name
    Matches
    (
      final String pHost
    ,
      final String pShareName
    )
    {
      boolean
        b1, b = pHost.equalsIgnoreCase(iHost);

      if (b)
      {
        b1 = pShareName.equalsIgnoreCase(iShareName);
      }
      else
      {
        // The mount may record the host by address, so pHost is resolved and compared in numeric
        // form. This lookup can block, and if it fails the result is false.
        try
        {
          InetAddress
            addr = InetAddress.getByName(pHost)
          ;
          b = addr.getHostAddress().equalsIgnoreCase(iHost);
        }
        catch(Throwable t)
        {
          System.out.println("Problem with AFP mount point:"+iPath);
          t.printStackTrace();
        }
        if (b)
        {
          b1 = pShareName.equalsIgnoreCase(iShareName);
        }
        else
        {
          b1 = false;
        }
      }
      return b1;
    }
  } // end class TAFPMountInfo

  
  BG_TMountInfoProvider()
  {
    // The native library must be loaded before any native method is called here.
    BG_TUtils.LoadDLL();
    if (sUid_t == -1)
    {
      try
      {
        sUid_t = nGetUid();
      }
      catch(Throwable t)
      {
        // On failure sUid_t stays -1 and the next instance tries again.
        t.printStackTrace();
      }
    }
  }
  
  void
  setCacheTime
  (
    final long pCacheTime
  )
  {
    iCacheTime = pCacheTime;
  }

  synchronized TMountInfo[]
  getMounted
  (
    final boolean pForceRefresh
  )
  {
    long 
      now = System.currentTimeMillis();
    // A cache time of 0 or less refreshes on every call. With 5000 ms, a call 3 s after the last
    // refresh returns the same array.
    if ( (!pForceRefresh)
         &&
         (iMountInfo != null)
         &&
         ((now - iCacheUpdTime) < iCacheTime)
       )
    {
      return iMountInfo;
    }
    iCacheUpdTime = now;
    iMountInfo = DoGetMounted();
    return iMountInfo;
  }
  
  /**
   *  builds the mount info from the native mount table lookup,
   *  keeping only afp, smb and cifs mounts with a usable share name
   */
  private static TMountInfo[]
  DoGetMounted()
  {
    ArrayList
      arr = new ArrayList(sFields * 20);
    nFillInfoMounted(arr); // per mount: device name, path, fs type, long[] with owner id

    ArrayList<TMountInfo>
      rt = new ArrayList<TMountInfo>(1 + arr.size()/sFields);
    for (int i = 0; i < arr.size()/sFields; i++)
    {
      String
        fsType = (String ) arr.get(i*sFields + 2);
      if (fsType != null)
      {
        TMountInfo
          mnt;
  
        if (sAFPFS.equalsIgnoreCase(fsType))
        {
          mnt = new TAFPMountInfo(fsType);
        }
        else if (sSMBFS.equalsIgnoreCase(fsType))
        {
          mnt = new TSMBMountInfo(fsType);
        }
        else if (fsType.toLowerCase().startsWith(sDAVE))
        {
          mnt = new TSMBMountInfo(fsType);
        }
        else
        {
          continue;
        }
        mnt.iDeviceName = (String ) arr.get(i*sFields);
        mnt.iPath       = (String ) arr.get(i*sFields + 1);
        long[]
          longArr         = (long[]) arr.get(i*sFields + 3);
        mnt.iOwnerId    = longArr[0];
        mnt.WhenAllSet();
        
        if (mnt.getShareName() != null)
        {
          rt.add(mnt); // mount points for which no usable url has been found are dropped
        }
      }
    }
    TMountInfo
      retval[] = new TMountInfo[rt.size()];
    rt.toArray(retval);
    
    return retval;
  }
  
  // fills arr with sFields entries per mount point
  private static native void
  nFillInfoMounted(java.util.ArrayList arr);

  private static native long
  nGetUid();

  private static native String
  nMntP2Url(String sub);
}
