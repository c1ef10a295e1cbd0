package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public final class BG_TURL implements Cloneable,Serializable,BG_IPackable,BG_IHumanReadable
{
    /**
     * These separators are used both to build and to parse the text form. The password and port
     * separators are the same character, so ParseBG_TURL tells them apart by position: a ':'
     * before the last '@' splits user from password, and a ':' after it starts the port.
     */
    public static final String sProtocolSeparator = "://";
    public static final String sPasswordSeparator = ":";
    public static final String sUserSeparator = "@";
    public static final String sPortSeparator = ":";
    public static final String sPathSeparator = "/";
    public static final String sParamSeparator = "?";
    public static final String sFileSeparator = "/";

    /**
     * Lookup table for UnSFM, indexed by character minus 0xF020. Its eleven entries cover exactly
     * 0xF020 through 0xF02A.
     */
    private static final char[] sUnSFMChars={'"','*','/','<','>','?','\\','|',' ','.','\u00f0'};
	/**
	 * Registry key that CalcExportsViaRegistry hands to the native GetRegistryEntries.
	 */
	private static final String sRegistryShares="SYSTEM\\CurrentControlSet\\Services\\LanmanServer\\Shares";
	private static final String sFileProtocol = "file";
	/**
	 * When false, equals and IsAncestorOf also compare the part of the path from its first '/'
	 * onward with case. The leading share segment is always compared without case.
	 */
	private static boolean sCaseInsensitiveComparing = false;

	/**
	 * Both tables are null until the first CalcExports call. The first maps share name to local
	 * folder. The second maps each upper-cased share name back to its original key, so CalcShare
	 * can fall back to a lookup that ignores case.
	 */
	private static Hashtable sExportedFileSystems = null;
	private static Hashtable sExportedFileSystems2 = null;
	/**
	 * Shared scratch buffer for toString_ and toString2. Every use holds its monitor and resets
	 * the length first.
	 */
	private static StringBuffer sBuf = new StringBuffer(200);
	/**
	 * The short name is the text before the first '.'. It stays null when the full name has no dot
	 * after its first character, or when the lookup failed.
	 */
	private static String sLocalHostName,sShortLocalHostName;
	/**
	 * Both providers are created only when running on a Mac. A non-null provider selects the OSX
	 * branches in LocalName, LocalToBG_TURL, FolderForShareName and ResetShares.
	 */
	private static BG_TShareInfoProvider sShareInfoProvider;
	private static BG_TMountInfoProvider sMountInfoProvider;
	/**
	 * Prefix used by LocalNameOSX when a share on the local host is not found. It is read from a
	 * system property and defaults to "/Volumes/".
	 */
	private static String sDefaultOSXMountPoint;
	static
	{
		try
		{
	        // If the lookup fails, sLocalHostName stays null and HostName() tries the lookup again
	        // on each call.
	        sLocalHostName = InetAddress.getLocalHost().getHostName();
		}
		catch(Exception e)
		{
	        e.printStackTrace();
		}
		try
		{
			if(sLocalHostName!=null)
			{
		        int ind=sLocalHostName.indexOf('.');
		        if(ind>0) sShortLocalHostName=sLocalHostName.substring(0,ind);
			}
		}
		catch(Exception e)
		{
	        e.printStackTrace();
		}
		try{sDefaultOSXMountPoint=System.getProperty("bg_turl.osx.mountpoint","/Volumes/");}catch(Throwable e){e.printStackTrace();}
		if(BG_TUtils.RunningOnMac())
	    {
			// Long.getLong returns the given default when the property is absent or not a number,
			// so these values cover only the case where the lookup itself throws.
			long cacheMounts=5000,cacheShares=60000;
			try
			{
			    cacheMounts=Long.getLong("bg_turl.osx.cachemounts",5000).longValue();
			    cacheShares=Long.getLong("bg_turl.osx.cacheshares",60000).longValue();
			}
			catch(Throwable e){e.printStackTrace();}
		    sMountInfoProvider = new BG_TMountInfoProvider();
		    sShareInfoProvider = new BG_TShareInfoProvider();
		    sMountInfoProvider.setCacheTime(cacheMounts);
		    sShareInfoProvider.setCacheTime(cacheShares);
	    }
	}
	/**
	 * Fields always hold strings, never null, once built by a constructor or parser. iPath carries
	 * no leading slash (the slash after the host is consumed by parsing). iPort 0 means no port
	 * and is left out of the text forms. iStrRep caches toString.
	 */
	private String iProtocol;
	private String iUser;
	private String iPassword;
	private String iHost;
	private int iPort;
	private String iPath;

	private String iParams;
	private String iStrRep=null;
	/**
	 * Starts every field as an empty string so the string methods can run before FromString2 or
	 * FromURI fill in the parsed values.
	 */
	BG_TURL()
	{
		iProtocol="";
		iUser="";
		iPassword="";
		iHost="";
		iPort=0;
		iPath="";
		iParams = "";
		iStrRep=null;
	}


	/**
	 * Copies all seven fields from u and drops the cache. BG_ReadFrom uses it to adopt a URL built
	 * by LocalToBG_TURL.
	 */
	private void Duplicate(BG_TURL u)
	{
		iProtocol=u.iProtocol;
		iUser=u.iUser;
		iPassword=u.iPassword;
		iHost=u.iHost;
		iPort=u.iPort;
		iPath=u.iPath;
		iParams = u.iParams;
		iStrRep=null;
	}
	/**
	 * Parses with hex decoding, so user, password, host and path may contain %xx escapes.
	 * Malformed text raises BG_EHRSyntaxError.
	 */
	public BG_TURL(String urlString) throws Exception
	{
		ParseBG_TURL(urlString,true);
		iStrRep=null;
    }

	/**
	 * Uses only the port and the path. Each path char is folded through upper then lower case, the
	 * same way equalsIgnoreCase compares, so URLs that equals accepts always hash alike. For
	 * example, "Share/A" and "share/a" give the same value.
	 */
	public int hashCode(){
		int h = iPort;
		for(int i=0;i<iPath.length();i++) h = 31*h + Character.toLowerCase(Character.toUpperCase(iPath.charAt(i)));
		return h;
	}

	public static void SetCaseInsensitiveComparing(boolean v){
	    System.out.println("Setting BG_TURL.CaseInSensitiveComparing to " + v);
	    sCaseInsensitiveComparing = v;
	}

	public boolean equals(Object obj)
	{
		// Object.equals is identity, so this is a shortcut for the same instance.
		if(super.equals(obj)) return true;
		if(!(obj instanceof BG_TURL)) return false;
		BG_TURL u =(BG_TURL)obj;
	    // equalsIgnoreCase also requires equal lengths, so the substring taken on u.iPath below
	    // stays in range.
	    if(!iPath.equalsIgnoreCase(u.iPath)) return false;
	    if(!sCaseInsensitiveComparing){
	        // The share segment before the first '/' has already passed the case-insensitive test.
	        // With the flag off, the rest must also match exactly: "Share/Dir" equals "share/Dir",
	        // but not "Share/dir".
	        int ind1=iPath.indexOf(sFileSeparator.charAt(0));
	        if(ind1>=0 && !iPath.substring(ind1).equals(u.iPath.substring(ind1))) return false;
	    }
	    if(!iHost.equalsIgnoreCase(u.iHost)) return false;
	    if(iParams.compareTo(u.iParams)!=0) return false;
	    if(iUser.compareTo(u.iUser)!=0) return false;
	    if(iPassword.compareTo(u.iPassword)!=0) return false;
	    if(!iProtocol.equalsIgnoreCase(u.iProtocol)) return false;
	    if(iPort!=u.iPort) return false;
		return true;
	}

	/**
	 * Builds a file URL for a server-relative Windows or POSIX path. For example, the path
	 * dir\\sub\ becomes dir//sub/, then dir/sub/ after collapsing, and then dir/sub once the
	 * trailing slash is dropped.
	 */
	private BG_TURL(String server,String path)
	{
		this();
		SetProtocol(sFileProtocol);
		SetHost(server);
		String p = Back2ForwSlash(path);
		// collapse duplicate separators
		int ind = p.indexOf("//");
		while(ind>=0)
		{
			p = p.substring(0,ind)+p.substring(ind+1);
			ind = p.indexOf("//");
		}
		String[] arr = ExtrDrive(p);
		String drv = arr[1];
		p = arr[0];
		if(p.endsWith(sFileSeparator)) p = p.substring(0,p.length()-1);
		SetPath(drv+p);
	}

	/**
	 * Resolves relPath against base's path segment by segment. "." is skipped, an empty segment (a
	 * leading or doubled '/') restarts from the root, ".." drops the last segment, and the final
	 * segment without a trailing '/' is appended and ends the loop. Example: base path "Share/a/b"
	 * with "../c/./d" goes to "Share/a", then "Share/a/c", then "Share/a/c/d". Protocol,
	 * credentials, host, port and params come from base.
	 */
	public BG_TURL(BG_TURL base,String relPath) throws Exception
	{
        if(base==null) throw new Exception("invalid argument");
        if(relPath==null) throw new Exception("invalid argument");
        // Only '<' and '>' are rejected here. Other characters pass through to SetPath unchecked.
        CheckIllegalChars(relPath);
		iProtocol=base.iProtocol;
		iUser=base.iUser;
		iPassword=base.iPassword;
		iHost=base.iHost;
		iPort = base.iPort;
		iParams = base.iParams;
		iStrRep=null;

		String relativ=Back2ForwSlash(relPath);

		// The drive prefix is split off first so that ".." and a restart at the root never remove
		// it. It is put back in front at the end.
		String[] arr = ExtrDrive(base.GetPath());
		String drv=arr[1];

		StringBuffer newPath=new StringBuffer(255);
		newPath.append(arr[0]);
        int pos=0;
        while(pos<relativ.length())
        {
          int sl=relativ.indexOf(sFileSeparator.charAt(0),pos);
          if(sl>=0)
          {
              String dir=relativ.substring(pos,sl);
              pos=sl+1;
              if(dir.compareTo(".")==0) continue;
              if(dir.compareTo("")==0)
              {
                newPath.setLength(0);
              }
              else if(dir.compareTo("..")==0)
              {
                // ".." with nothing left to remove has no parent to go to.
                if(newPath.length()<=0) throw new Exception("BG_TURL:Top reached");
                int ind = newPath.toString().lastIndexOf(sFileSeparator.charAt(0));
                if(ind<0) newPath.setLength(0);
                else
                {
                    String hlp1 = newPath.toString().substring(0,ind);
                    newPath.setLength(0);
                    newPath = newPath.append(hlp1);
                }
              }
              else if(newPath.length()<=0)
              {
                newPath.setLength(0);
                newPath.append(dir);
              }
              else
              {
                newPath.append(sFileSeparator).append(dir);
              }
          }
          else
          {
              if(newPath.length()<=0)
              {
                newPath.setLength(0);
                newPath.append(relativ.substring(pos));
              }
              else
              {
                newPath.append(sFileSeparator).append(relativ.substring(pos));
              }
              break;
          }
        }
        // drv already ends with '/'. If nothing else remains, SetPath strips that slash, so a
        // resolved path of just the drive becomes "C%3A".
        newPath.insert(0,drv);
		SetPath(newPath.toString());

	}

	public int GetPort(){return iPort;}
	public String GetProtocol(){return iProtocol;}
	public String GetUser(){return iUser;}
	public String GetPassword(){return iPassword;}
	public String GetHost(){return iHost;}
    /**
     * Returns the host up to its first '.'. The whole host is returned when there is no dot or the
     * dot is the first char.
     */
    String GetShortHost(){
    	if(iHost==null) return null;
    	String retval;
        int ind=iHost.indexOf('.');
        if(ind>0) retval = iHost.substring(0,ind);
        else retval = iHost;
        return retval;
    }
    /**
     * Unlike ShareName, this does not check the host or ':' and returns the whole path when it has
     * no '/' after the first char.
     */
    public String GetShareName(){
    	String retval = iPath;
    	int idx = retval.indexOf("/");
    	if(idx>0) retval = retval.substring(0,idx);
    	return retval;
    }
	public String GetPath(){return iPath;}
	public String GetParams(){return iParams;}

	final void SetProtocol(String v){iProtocol=v;iStrRep=null;}
	final void SetHost(String v){iHost=v;iStrRep=null;}
    /**
     * Collapses each run of slashes to one and then strips a single trailing slash. Example:
     * "a//b///" becomes "a/b///", then "a/b//", then "a/b/", and finally "a/b".
     */
    final void SetPath(String v)
    {
      String rt = v;
      int idx=rt.indexOf(sPathSeparator+sPathSeparator);
      while(idx>=0)
      {
          String s1 = rt.substring(0,idx+1);
          if(idx+1>=rt.length()){rt=s1;break;}
          rt = s1+rt.substring(idx+2);
          idx=rt.indexOf(sPathSeparator+sPathSeparator);
      }
      iPath = StripEndingSlash(rt);
      iStrRep=null;
    }
	/**
	 * Does not reset iStrRep, so a cached toString result keeps the old params.
	 */
	public void SetParams(String v){iParams=v;}

    public String toString2(){return toString2(true);}


    public String toString2(boolean params){
    	String retval=null;
    	synchronized(sBuf){
	        try{
	            sBuf.setLength(0);
	            sBuf.append(iProtocol.toLowerCase());
	            sBuf.append(sProtocolSeparator);
	            if(iUser.length()>0){
	                sBuf.append(iUser);
	                if(iPassword.length()>0){
	                    sBuf.append(sPasswordSeparator);
	                    sBuf.append(iPassword);
	                }
	                sBuf.append(sUserSeparator);
	            }
	            sBuf.append(iHost.toLowerCase());
	           	if(iPort!=0){
	              sBuf.append(sPortSeparator);
	              sBuf.append(iPort);
	            }
	            sBuf.append(sPathSeparator);
	            sBuf.append(iPath);
	            if(params && iParams!=null && iParams.length()>0){
	              sBuf.append(sParamSeparator);
	              sBuf.append(iParams);
	            }
	            retval = sBuf.toString();
	        }catch(Exception e){e.printStackTrace();}
    	}
        return retval;
    }

    /**
     * Parses without percent-decoding, which matches the unencoded layout that toString2 produces.
     */
    public static BG_TURL FromString2(String urlRepr) throws BG_EHRSyntaxError{
      BG_TURL retval = new BG_TURL();
      retval.ParseBG_TURL(urlRepr, false);
      return retval;
    }

    /**
     * Carries only host and path. The scheme is always file, and user, password, port and params
     * are left out.
     */
    public URI ToURI() throws Exception{
    	return new URI(sFileProtocol, "//" + iHost, sPathSeparator + iPath, null);
    }

    public static BG_TURL FromURI(URI u) throws Exception{
    	BG_TURL ret = new BG_TURL();
    	ret.ParseURI(u);
    	return ret;
    }

    /**
     * Accepts only absolute URIs with the file scheme. User info is taken raw and percent-decoded.
     * A missing port (-1) is stored as 0. Query and fragment are joined with '#' into iParams.
     */
    private void ParseURI(URI u) throws Exception{
    	iProtocol = u.getScheme();
		if (iProtocol == null){
			throw new Exception("Relative URL is not supported");
		}
		if (!sFileProtocol.equalsIgnoreCase(iProtocol)){
			throw new Exception("Protocol " + iProtocol + " is not supported");
		}
        String host = u.getHost();
        String path = u.getPath();
		// With no host and no authority, a path such as "//srv/Share/a" is split into host "srv"
		// and path "/Share/a".
		if (host == null){
		   String authority = u.getAuthority();
		   if (authority != null)
			   throw new Exception("Authority is not supported in BG_TURL:"+u);
   		   if (path!=null && iProtocol.startsWith(sFileProtocol) && path.startsWith("//")){
   			   int idx = path.indexOf('/', 2);
   			   if (idx > 0){
   				   host = path.substring(2,idx);
   				   path = path.substring(idx);
   			   }
   		   }
   		}
		if (host!=null){
			String userInfo = u.getRawUserInfo();
			if (userInfo != null){
			    int ind = userInfo.indexOf(sPasswordSeparator.charAt(0));
			    if (ind >= 0){
					String v = userInfo.substring(0,ind);
					iUser = FromHex(v,false);
					v = userInfo.substring(ind+sPasswordSeparator.length());
					iPassword = FromHex(v,false);
			    }
			    else {
			    	iUser = FromHex(userInfo,false);
			    	iPassword = "";
			    }
			}
			else {
				iUser = "";
				iPassword = "";
			}
			iHost = host;
			iPort = u.getPort();
			if (iPort == -1) iPort = 0;
		}
		// iPath is assigned here without SetPath, so doubled or trailing slashes in the URI path
		// are kept as they are.
		if (path == null) iPath = "";
		else {
			iPath = path;
			if (iPath.startsWith("/")) iPath = iPath.substring(1);
		}

		StringBuffer sb = new StringBuffer();
		String query = u.getQuery();
		if (query != null) sb.append(query);
		String fragment = u.getFragment();
		if (fragment != null){
			sb.append('#');
			sb.append(fragment);
		}
		iParams = sb.toString();
    }

	public String toString()
	{
		// The cache is filled on first use and lasts until a setter, SetPath, RelocateShare or
		// BG_UnPack clears it.
		if(iStrRep==null) iStrRep = toString_();
		return iStrRep;
	}


	/**
	 * Same layout as toString2, but user, password, host and path go through ToHex and params are
	 * always appended raw. For example, path "Share/a b" appears as "Share/a%20b".
	 */
	private final String toString_(){

		String retval=null;
		synchronized(sBuf){
	        try{
	            sBuf.setLength(0);
	            sBuf.append(iProtocol.toLowerCase());
	            sBuf.append(sProtocolSeparator);
	            if(iUser.length()>0)
	            {
	                sBuf.append(ToHex(iUser));
	                if(iPassword.length()>0){
	                    sBuf.append(sPasswordSeparator);
	                    sBuf.append(ToHex(iPassword));
	                }
	                sBuf.append(sUserSeparator);
	            }
	            sBuf.append(ToHex(iHost.toLowerCase()));
	           	if(iPort!=0){
	              sBuf.append(sPortSeparator);
	              sBuf.append(iPort);
	            }
	            sBuf.append(sPathSeparator);
	            sBuf.append(ToHex(iPath));
	            if(iParams!=null && iParams.length()>0){
	              sBuf.append(sParamSeparator);
	              sBuf.append(iParams);
	            }
	            retval = sBuf.toString();
	        }catch(Exception e){e.printStackTrace();}

		}
        return retval;
	}

	/**
	 * Shallow copy. All fields are immutable Strings or an int, so the copy can change
	 * independently. Parent and Child rely on this and then call SetPath on the copy. The class
	 * implements Cloneable, so the catch block is not reached.
	 */
	public Object clone()
	{
		Object obj=null;
		try{ obj=super.clone();}
		catch(CloneNotSupportedException e){e.printStackTrace();}
		return obj;
	}


    /**
     * Moves this URL from oldHost to newHost and/or from oldShare to newShare, and returns true
     * only when it changed something. The URL must be on oldHost (case ignored). Example with no
     * host change: path "Old/x/y", oldShare "old", newShare "New" keeps the "/x/y" tail and gives
     * "New/x/y".
     */
    public final boolean RelocateShare(String oldHost,String newHost,String oldShare,String newShare)
    {
		boolean retval = false;
		if(oldHost==null) return retval;
		if(!oldHost.equalsIgnoreCase(iHost)) return retval;
		// Passing the same host as both old and new counts as no host change, so only a share
		// rename can apply.
		if(newHost!=null && newHost.equalsIgnoreCase(oldHost))
		{
		    oldHost = newHost;
		    newHost = null;
		}

		// Same host: rename the leading share only if the two share names really differ and the
		// current share matches oldShare.
		if(newHost==null && oldShare!=null && newShare!=null)
		{
		    if(!oldShare.equalsIgnoreCase(newShare))
		    {
		        String currShare = ShareName();
		        if(oldShare.equalsIgnoreCase(currShare))
		        {
		            retval = true;
		            String p = iPath.length()>currShare.length()? iPath.substring(currShare.length()): "";
		            iPath = newShare+p;
		            iStrRep=null;
		        }
		    }
		}
		else if(oldShare==null)
		{
		    if(newHost==null) return retval;
		    retval = true;
		    iHost = newHost;
		    iStrRep=null;
		}
		else
		{
		    // Host change limited to one share: it applies only when the current share matches
		    // oldShare. The share is also renamed when newShare is given.
		    String currShare = ShareName();
		    if(oldShare.equalsIgnoreCase(currShare))
		    {
		        retval = true;
		        iHost = newHost;
		        iStrRep=null;
		        if(newShare!=null)
		        {
		            String p = iPath.length()>currShare.length()? iPath.substring(currShare.length()): "";
		            iPath = newShare+p;
		        }
		    }
		}

    	return retval;
    }



	/**
	 * Writes fields in a fixed order, with the port as an unsigned 32-bit value. BG_UnPack must
	 * read them back in exactly this order.
	 */
	public final void BG_Pack(BG_IOutputStream BGOut) throws IOException
	{
		BGOut.WriteObject(iProtocol);
		BGOut.WriteObject(iUser);
		BGOut.WriteObject(iPassword);
		BGOut.WriteObject(iHost);
		BGOut.PushBG_TUInt32(iPort);
		BGOut.WriteObject(iPath);
		BGOut.WriteObject(iParams);

	}

	public final void BG_UnPack(BG_IInputStream BGIn) throws IOException
	{

	    iProtocol = (String)BGIn.ReadObject();
	    iUser = (String)BGIn.ReadObject();
	    iPassword = (String)BGIn.ReadObject();
	    iHost = (String)BGIn.ReadObject();
	    iPort = (int)BGIn.PullBG_TUInt32();
	    // The path goes through SetPath, which normalizes slashes and also clears the cached
	    // string.
	    SetPath((String)BGIn.ReadObject());
	    iParams = (String)BGIn.ReadObject();
	}

	public void BG_WriteTo(PrintWriter s) throws IOException
	{
         BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(s);
         // Writes the percent-encoded form, built fresh rather than taken from the cache, as a
         // single human-readable object.
         BGOut.WriteObject(toString_(),false);
	}

	/**
	 * Accepts either a quoted encoded URL, or the word LOCAL followed by a local file name. Any
	 * other token raises BG_EHRSyntaxError.
	 */
	public void BG_ReadFrom(StreamTokenizer s) throws IOException, BG_EHRSyntaxError
	{
       BG_THumanReadableInputStream BGIn   = new BG_THumanReadableInputStream(s);
       int token = s.nextToken();

       switch(token)
       {
       case StreamTokenizer.TT_WORD:
         if(s.sval.compareTo("LOCAL")==0)
         {
            BG_TURL u1 = null;
            String s1 = (String)BGIn.ReadObject();
            try
            {
                // Failures while mapping the local name are swallowed. u1 then stays null and the
                // name is parsed as a path on this host.
                u1= LocalToBG_TURL(s1);
            }
            catch(Throwable t){}
	        if(u1==null) ParseLocalBG_TURL(s1);
            else Duplicate(u1);
         }
         else throw new BG_EHRSyntaxError("ParseBG_TURL:UnExpected word <"+s.sval+"> at line "+String.valueOf(s.lineno()));
         break;
       case '"':
         ParseBG_TURL(BGIn.ReadString(),true);
         break;
       default:
         throw new BG_EHRSyntaxError("ParseBG_TURL:UnExpected character <"+String.valueOf(s.ttype)+"> at line "+String.valueOf(s.lineno()));
       }
	}

	private void ParseLocalBG_TURL(String theLocalURL) throws BG_EHRSyntaxError { ParseBG_TURL(sFileProtocol+sProtocolSeparator+HostName()+sPathSeparator+theLocalURL, true); }
	private void ParseBG_TURL(String theURL_, boolean hex) throws BG_EHRSyntaxError {
		String exc1 = "ParseBG_TURL:missing ";
		String theURL=null;
		String v = null;

		try {
			// The '?' is searched for only after the last '/', so params start in the final path
			// segment.
			int pre = theURL_.lastIndexOf(sPathSeparator.charAt(0));
			if(pre<0) throw new BG_EHRSyntaxError(exc1+"url");
			pre = theURL_.indexOf(sParamSeparator.charAt(0), pre);
			if(pre>=0){
				theURL = theURL_.substring(0, pre);
				SetParams(theURL_.substring(pre+1));
			} else {
				theURL = theURL_;
				SetParams("");
			}
		} catch (Throwable e){ throw new BG_EHRSyntaxError(exc1+e.getMessage()); }

		int ind=theURL.indexOf(sProtocolSeparator);
		if(ind<0) throw new BG_EHRSyntaxError(exc1+"protocolseparator");

		iProtocol=theURL.substring(0,ind);

		theURL = theURL.substring(ind+sProtocolSeparator.length());
		ind=theURL.indexOf(sPathSeparator.charAt(0));

		if(ind<0) throw new BG_EHRSyntaxError(exc1+"Host");

		String host = theURL.substring(0,ind);
		theURL = theURL.substring(ind+sPathSeparator.length());

		iUser    = "";
		iPassword= "";
		// The last '@' ends the user info, so an '@' inside an unencoded user or password stays
		// with it.
		ind=host.lastIndexOf(sUserSeparator.charAt(0));
		if(ind>=0){
			iHost = host.substring(ind+sUserSeparator.length());
			host = host.substring(0,ind);
			ind=host.indexOf(sPasswordSeparator.charAt(0));
			if(ind>=0){
				v = host.substring(0,ind);
				iUser = hex?FromHex(v,false):v;
				v = host.substring(ind+sPasswordSeparator.length());
				iPassword = hex?FromHex(v,false):v;
			}
			else iUser = hex?FromHex(host,false):host;
		}
		else iHost = host;

		ind=iHost.indexOf(sPortSeparator.charAt(0));
		if(ind>=0){
			// A non-numeric port throws NumberFormatException from parseInt rather than
			// BG_EHRSyntaxError.
			iPort=Integer.parseInt(iHost.substring(ind+sPortSeparator.length()));
			v = iHost.substring(0,ind);
			iHost = hex?FromHex(v,false):v;
		}
		else iHost=hex?FromHex(iHost,false):iHost;
		// A ':' is allowed only in the first path segment, as in "C:/x". In "a/b:c" a '/' comes
		// before the ':', so it is rejected.
		int idx1 = theURL.indexOf(':');
		if(idx1>=0){
	          int idx2 = theURL.indexOf("/");
	          if(idx2>=0 && idx2<idx1)
	            throw new BG_EHRSyntaxError(" ':' not allowed at occuring position.");
		}
		// The path is decoded in relaxed mode, so ':', '&', '=', '$', '!', quote and parentheses
		// may appear unencoded.
		SetPath(hex?FromHex(theURL,true):theURL);
		if("\\".equals(FileName())) throw new BG_EHRSyntaxError("Unexpected name for url: \\");
	}


	/**
	 * Returns the first path segment. It is null when there is no host, when the path is empty or
	 * starts with '/', or when that segment holds a ':' (a drive letter). So "Share/x" gives
	 * "Share" and "C:/x" gives null.
	 */
	public String ShareName(){
		String retval=null;
		if(iHost==null || iHost.length()<=0 || iPath.length()<=0) return retval;
        int idx=iPath.indexOf(sFileSeparator.charAt(0));
        if(idx>0) retval=iPath.substring(0,idx);
        else if(idx<0) retval=iPath;

        if(retval!=null)
        {
            idx=retval.indexOf(':');
            if(idx>=0) retval = null;
        }
		return retval;
	}

	/**
	 * Everything before the last '/', or "" when the path has a single segment.
	 */
	public final String PathName()
	{
		if(iPath.length()<=0) return "";
		int ind = iPath.lastIndexOf(sFileSeparator.charAt(0));
		if(ind<0) return "";
		return iPath.substring(0,ind);
	}
	public final String FileName()
	{
	   int len = iPath.length();
	   if(len<=0) return "";
	   int ind = iPath.lastIndexOf(sFileSeparator.charAt(0));
	   if(ind<0) return iPath;
	   if(ind==len-1) return "";
	   return iPath.substring(ind+1);
	}
	/**
	 * Escapes each char of "{}()[]$^+" with a backslash, so "a(1).txt" becomes "a\(1\).txt". The
	 * buffer is sized for the worst case of every char escaped, and when nothing was escaped the
	 * original string is returned.
	 */
	public final String FileNameAsPattern(){
	 String rt = FileName();
	 String specChars = "{}()[]$^+";
	 int len=0; char[] arr = new char[2*rt.length()+1];
	 for(int i=0;i<rt.length();i++)
	 {
	   char ch = rt.charAt(i);
	   if(specChars.indexOf(ch)>=0) arr[len++]='\\';
	   arr[len++]=ch;
	 }
	 if(len==rt.length()) return rt;
	 return new String(arr,0,len);
	}
	/**
	 * Name before the last '.'. For "a.tar.gz" this is "a.tar", while Extension returns ".gz", dot
	 * included.
	 */
	public final String FilePart()
	{
	   String fileName = FileName();
	   int len = fileName.length();
	   if(len<=0) return "";
	   int ind = fileName.lastIndexOf('.');
	   if(ind<0) return fileName;
	   return fileName.substring(0,ind);
	}
	public final String Extension()
	{
	   String fileName = FileName();
	   int len = fileName.length();
	   if(len<=0) return "";
	   int ind = fileName.lastIndexOf('.');
	   if(ind<0) return "";
	   return fileName.substring(ind);
	}

	/**
	 * Returns a copy with the last segment removed, keeping any drive prefix. "Share/a" gives
	 * "Share", and "C%3A/dir" gives "C%3A". A lone segment with no drive, or a bare drive, throws
	 * "Top reached".
	 */
	public final BG_TURL Parent() throws Exception
	{
		String[] arr = ExtrDrive(iPath);
		String drv = arr[1];
		String p = arr[0];
        if(p.length()<=0) throw new Exception("BG_TURL:Top reached");
        int ind = p.lastIndexOf(sFileSeparator.charAt(0));
        String newPath;
        if(ind<0)
        {
            if(drv.length()<=0 || p.length()<=0) throw new Exception("BG_TURL:Top reached");
            else newPath="";
        }
        else
        {
            newPath = p.substring(0,ind);
        }
    	BG_TURL retval = (BG_TURL)clone();
    	retval.SetPath(drv+newPath);
    	return retval;
	}

	/**
	 * Appends child as new segments without resolving "." or "..", unlike the relative
	 * constructor. Backslashes become '/', trailing blanks are dropped, and SetPath collapses
	 * doubled slashes.
	 */
	public final BG_TURL Child(String child)
	{
		 String childP = Back2ForwSlash(child);
	     StringBuffer newPath = new StringBuffer(255);
	     if(iPath.length()<=0) newPath.append(childP);
	     else newPath.append(iPath).append(sFileSeparator).append(childP);

	     BG_TURL retval = (BG_TURL)clone();
	     retval.SetPath(newPath.toString());
	     return retval;
	}

	private static String Back2ForwSlash(String path)
	{
	  String retval = path.replace('\\','/');
	  return OmitTrailingCh(retval,' ');
	}

	/**
	 * Walks back over the run of c at the end and cuts it off. "ab  " becomes "ab", and a string
	 * made only of c becomes "".
	 */
	private static String OmitTrailingCh(String s,char c)
	{
	  int trailing = -1;
	  for(int k=s.length()-1;k>=0 && s.charAt(k)==c;k--) trailing=k;
	  return trailing>=0?s.substring(0,trailing):s;
	}

	/**
	 * Removes at most one trailing separator. Runs of slashes are collapsed earlier by SetPath.
	 */
	private static String StripEndingSlash(String path)
	{
	   if(path.endsWith(sFileSeparator))
	   {
	        return path.substring(0,path.length()-1);
	   }
	   return path;
	}

	// splits an encoded drive prefix ("X%3A") off a path: [0]=rest, [1]=drive with separator
	private static String[] ExtrDrive(String p)
	{
	   String[] retval = new String[2];
	   retval[0] = p;
	   retval[1] = "";
	   // Matches only when chars 1 to 3 are "%3A", case ignored. Example: "C%3A/dir/x" gives rest
	   // "dir/x" and drive "C%3A/".
	   if(p.length()>3 && p.substring(1,4).equalsIgnoreCase("%3A"))
	   {
	        retval[1] = p.substring(0,4)+sFileSeparator;
	        retval[0] = p.substring(4);
	        if(retval[0].startsWith(sFileSeparator)) retval[0] = retval[0].substring(1);
	   }
	   return retval;
	}

	/**
	 * On macOS, returns the folder of the first share whose own host and name match. Elsewhere it
	 * enumerates the shares afresh through the native call on every request, without using the
	 * cached tables. Returns null when nothing matches or the lookup fails.
	 */
	public static String FolderForShareName(String shareNam)
	{
		String retval = null;
		try
		{
		    if(sShareInfoProvider!=null)
		    {
		        BG_TShareInfoProvider.TShareInfo[] shares = sShareInfoProvider.getShared(true);
		        for(int i=0;retval==null && i<shares.length;i++)
		            if(shares[i].Matches(shares[i].getHost(),shareNam)) retval=shares[i].getPath();
		    }
		    else
		    {
		        Hashtable results=new Hashtable(20);
		        CalcExportsEnumShares(results);
		        retval = (String) results.get(shareNam);
		    }
		}catch(Throwable t){t.printStackTrace();}
		return retval;
	}
    public String LocalName() throws Exception{
    	if(sMountInfoProvider!=null) return LocalNameOSX();
    	else return LocalName(false);
    }
	/**
	 * Only the exact protocol "file" is accepted. Drive paths such as "C:/x" become "C:\x". A path
	 * on this host is mapped through the export tables unless unc is set. Anything else becomes
	 * "\\host\path" with backslashes.
	 */
	public String LocalName(boolean unc) throws Exception{
		String retval=null;
		if(iProtocol.compareTo(sFileProtocol)!=0) throw new Exception("BG_TURL:Not a file URL");
		if(iPath.length()>1 && iPath.charAt(1)==':' && (iPath.length()==2 || iPath.charAt(2)=='/')) retval = iPath.replace('/','\\');
		else
		{


	        boolean examineShares=false;
	        if(!unc)
	        {
		        // Hosts are compared by short name. The full local name is used when it has no
		        // domain part.
		        String localhost = sShortLocalHostName;
		        if(localhost==null) localhost = HostName();
		        if(localhost!=null)
		        {
		            String urlHost = GetShortHost();
		            examineShares=localhost.equalsIgnoreCase(urlHost);
		        }
	        }
	        String sharePath=null;
	        if(examineShares)
	        {
	        	int ind = iPath.indexOf('/');
	        	String share = ind<0 ? iPath: iPath.substring(0,ind);
		        // The tables are built once and reused until ResetShares forces a rebuild.
		        if(sExportedFileSystems==null) CalcExports();

		        sharePath = CalcShare(share);
	        }

	        if(sharePath!=null)
	        {
	            // Example: exports map "Data" to "D:\data" and iPath is "Data/jobs/a". The result
	            // is "D:\data/jobs/a", then "D:\data\jobs\a" after swapping slashes. When the
	            // folder ends in "\", as "D:\" does, the leading '/' of the tail is skipped to
	            // avoid a doubled separator.
	            StringBuffer l = new StringBuffer(80).append(sharePath);

	            int ind = iPath.indexOf('/');
	            if(ind>=0)
	            {
	                if(sharePath.endsWith("\\")) l.append(iPath.substring(ind+1));
	                else l.append(iPath.substring(ind));
	            }
		        retval=l.toString().replace('/','\\');
	        }else retval = new StringBuffer(80).append("\\\\").append(iHost).append("\\").append(iPath.replace('/','\\')).toString();
		}

		return retval;
	}

	/**
	 * Tries, in order: a UNC name directly, the macOS providers, the native mapped-drive lookup,
	 * the longest matching local share, and finally the plain path on this host. For example,
	 * "C:\tmp\x" with no matching share becomes path "C:/tmp/x" on the local host.
	 */
	public static BG_TURL LocalToBG_TURL(String localName) throws Exception
	{
		BG_TURL retval=null;
		if(localName.startsWith("\\\\")) retval = UNC2URL(localName);
		else if(sMountInfoProvider!=null) retval = LocalToBG_TURLOSX(localName);
		else{
	        String unc = CalcUNCImport(localName);
        	if(unc!=null) retval = UNC2URL(unc);
	        else
	        {
		        retval = CalcURLExport(localName);
		        if(retval==null) retval = new BG_TURL(HostName(),localName);
	        }
		}
		return retval;
	}

	/**
	 * "\\srv\Share\a" gives server "srv" and path "Share\a". A missing or empty server part
	 * throws.
	 */
	static BG_TURL UNC2URL(String unc) throws Exception
	{
        if(!unc.startsWith("\\\\")) throw new Exception("BG_TURL:Bad UNC Format:"+unc);
        int ind1 = unc.indexOf('\\',2);
        if(ind1<=2) throw new Exception("BG_TURL:Bad UNC Format:"+unc);
        String server = unc.substring(2,ind1);
        String path   = unc.substring(ind1+1);
        return new BG_TURL(server,path);
	}

    /**
     * Resolves "." and ".." by text alone, without touching the file system.
     */
    public void CanonicalizePath2(){try{SetPath(RemoveDots(iPath));}catch(Throwable e){e.printStackTrace();}}

	/**
	 * Works only when the local file exists. Path segments are matched from the end against the
	 * canonical path, ignoring case, and take its spelling until the first segment that differs.
	 * Example: iPath "data/Jobs/a.txt" and canonical "D:/Data/jobs/A.txt" give "Data/jobs/A.txt".
	 * The share name may then be re-spelled to match an exported key that differs only in case.
	 */
	public void CanonicalizePath(){
		try{
			File f = new File(LocalName());
			if(f.exists()){
		        String p = Back2ForwSlash(f.getCanonicalPath());
		        String[] pp1 = iPath.split("/");
		        String[] pp2 = p.split("/");

		        int i = pp2.length -1;
		        int j = pp1.length-1;
		        for(;i>=0 && j>=0 && pp2[i].equalsIgnoreCase(pp1[j]);i--,j--) pp1[j] = pp2[i];

		        String thisHost = HostName();
		        int idx = thisHost.indexOf('.');
		        if(idx>0) thisHost = thisHost.substring(0,idx);
		        if(thisHost.equalsIgnoreCase(HostName()))
		        {
		        	String shr = ShareName();
		        	String rshr = null;
		        	Hashtable exps = CalcExports();
		        	if(exps.get(shr)==null)
		        	{
		        		Enumeration en = exps.keys();
		        		while(rshr==null && en.hasMoreElements())
		        		{
		        			String s = (String)en.nextElement();
		        			if(s.equalsIgnoreCase(shr)) rshr = s;
		        		}
		        		if(rshr!=null && !shr.equals(rshr))
		        		{
		        			for(int i1=0;i1<pp1.length;i1++) if(pp1[i1].equals(shr)) pp1[i1] = rshr;
		        		}
		        	}
		        }

                StringBuffer buf = new StringBuffer(250);
		        for(int i1=0;i1<pp1.length;i1++)
		        {
		        	if(i1>0) buf.append("/");
		        	buf.append(pp1[i1]);
		        }

		        iPath = buf.toString();
            }
		}catch(Throwable e){e.printStackTrace();}
	}

	public boolean IsAncestorOf(BG_TURL u) {return IsAncestorOf(u,false);}

	public boolean IsParentOf(BG_TURL u) {return IsAncestorOf(u,true);}

	private boolean IsAncestorOf(BG_TURL u,boolean par)
	{
	  boolean retval=false;
	  if(u==null) return retval;

	  String parStr = toString2(false);
	  String chdStr = u.toString2(false);
      if(parStr.length()<chdStr.length())
      {
            String parStrLC = parStr.toLowerCase()+"/";
            String chdStrLC = chdStr.toLowerCase();
            retval = chdStrLC.startsWith(parStrLC);
            if(!retval) return retval;
            if(par)
            {
                int idx=chdStrLC.indexOf('/',parStrLC.length()+1);
                if(idx>0) return false;
            }

            // Rechecks the part from the first '/' onward with case. The share segment therefore
            // stays case-insensitive, as in equals.
            if(retval && !sCaseInsensitiveComparing)
            {
                int ind1=iPath.indexOf(sFileSeparator.charAt(0));
                if(ind1>=0)
                {
                    retval = u.iPath.substring(ind1).startsWith(iPath.substring(ind1));
                }
            }
      }
	  return retval;
	}
	/**
	 * Returns null when the native library cannot answer or the name is not on a mapped drive.
	 */
	private static String CalcUNCImport(String localName)
	{
		BG_TUtils.LoadDLL();
		String retval = null;
		try{retval = GetUNC(localName);}catch(Throwable e) {e.printStackTrace();}
		return retval;
	}

	/**
	 * Picks the share whose folder is the longest case-insensitive prefix of localName and ends at
	 * a separator boundary, so "D:\database" does not match a share at "D:\data". It then builds
	 * "\\host\share\rest" and parses that. Returns null when no share covers the name.
	 */
	private static BG_TURL CalcURLExport(String localName) throws Exception
	{
        Hashtable shares = CalcExports();
        String localNameLow = localName.toLowerCase();
        int maxL = 0;
        String maxShare=null;
        ArrayList<String> maxShareCandidates = new ArrayList<String>(4);
        for(Enumeration e=shares.keys();e.hasMoreElements();)
        {
            String share = (String)e.nextElement();
            String sharePath = ((String)shares.get(share)).toLowerCase();
            if(localNameLow.startsWith(sharePath))
            {
                int l = sharePath.length();
                if(l>0 && (sharePath.charAt(l-1)=='/' || sharePath.charAt(l-1)=='\\')) l--;
                // l was shortened past a trailing separator, so the char at l must be a separator,
                // or the name must end exactly there.
                if(localName.length()!=l && localName.charAt(l)!='/' && localName.charAt(l)!='\\') continue;
                if(l<maxL) continue;
                if(l>maxL) maxShareCandidates.clear();
                maxL = l;
                maxShareCandidates.add(share);
            }
        }

        if(maxShareCandidates.size()==1) maxShare=maxShareCandidates.get(0);
        else if(maxShareCandidates.size()>=2)
        {
        	// prefer the longest non-administrative (not ending in '$') share
        	for(String c: maxShareCandidates)
        	{
        		// On a tie in folder length, the longest share name not ending in '$' wins. If
        		// every candidate ends in '$', the first candidate is used.
        		if(!c.endsWith("$") && (maxShare==null || c.length()>maxShare.length())) maxShare = c;
        	}
        	if(maxShare==null) maxShare = maxShareCandidates.get(0);
        }

        if(maxShare!=null)
        {
        	String host = HostName();
            String path;
            // maxL+1 skips the separator that follows the share folder.
            if(localName.length()<=maxL) path = "";
            else path = localName.substring(maxL+1);
            StringBuffer unc = new StringBuffer(80);
            unc.append("\\\\").append(host).append("\\").append(maxShare).append("\\").append(path);
            return UNC2URL(unc.toString());
        }
        return null;
	}



	/**
	 * GetRegistryEntries returns key and value arrays in alternating order, GetUNC maps a local
	 * name to UNC form, and GetShares fills a table of share name to folder.
	 */
	private static native int[][] GetRegistryEntries(String keyPath);
	private static native String  GetUNC(String localName);
	private static native void    GetShares(Hashtable results);

    public static void ResetShares() throws Exception
    {
    	if(sShareInfoProvider!=null) sShareInfoProvider.getShared(true);
    	else CalcExports(true);
    }
	static Hashtable CalcExports() {return  CalcExports(false);}

	/**
	 * viaRegistry is always false here, so tables come from GetShares. Both static tables are
	 * replaced together, and the upper-case index is rebuilt from the new table.
	 */
	static Hashtable CalcExports(boolean forced)
	{
		boolean doCalc = forced;
		boolean viaRegistry = false;
        if(sExportedFileSystems==null) doCalc = true;

        if(doCalc)
        {
	        Hashtable rt1=new Hashtable(20);
	        if(viaRegistry) CalcExportsViaRegistry(rt1); else CalcExportsEnumShares(rt1);

			Hashtable rt2=new Hashtable(20);
			for(Enumeration en = rt1.keys();en.hasMoreElements();)
			{
				String share = (String)en.nextElement();
				rt2.put(share.toUpperCase(),share);
			}
			sExportedFileSystems = rt1; sExportedFileSystems2 = rt2;
        }
        return sExportedFileSystems;

	}

	/**
	 * Requires CalcExports to have run, because both tables are read without a null check. Tries
	 * an exact share name first, then the case-insensitive index.
	 */
	private static String CalcShare(String share)
    {
        String retval=(String)sExportedFileSystems.get(share);
        if(retval==null)
        {
        	String rt = (String)sExportedFileSystems2.get(share.toUpperCase());
        	if(rt!=null) retval = (String)sExportedFileSystems.get(rt);
        }
        return retval;
    }

	/**
	 * The table is cleared before filling. If the native call fails, it is left empty or partly
	 * filled and the error is printed.
	 */
	private static void CalcExportsEnumShares(Hashtable results)
    {
		BG_TUtils.LoadDLL();

        synchronized(results)
        {
            results.clear();
            try{GetShares(results);}catch(Throwable e) {e.printStackTrace();}
        }
    }

	private static void CalcExportsViaRegistry(Hashtable results)
    {
		BG_TUtils.LoadDLL();

        synchronized(results)
        {
            results.clear();
            try
            {
                int[][] intArrArr=GetRegistryEntries(sRegistryShares);
                if(intArrArr!=null && intArrArr.length>0)
                {
                    // Entries come in pairs: even index holds the share name, odd index holds the
                    // zero-separated value string.
                    for(int i=0;i<intArrArr.length;i+=2)
                    {
                        int[] intArr = intArrArr[i];
                        String key   = IntArr2String(intArr);
                        intArr = intArrArr[i+1];
                        String val   = CalcMountPointFromRegVal(intArr,0);
                        results.put(key,val);
                    }
                }
                else
                    throw new Exception("BG_TURL:CalcExports:no info from registry.");


            }catch(Throwable e) {e.printStackTrace();}
        }
    }

	public static void DBGHelper1()
	{
		System.out.println("BG_TURL:CalcExports Results:");
		try
		{
	        BG_THumanReadableOutputStream cons = new BG_THumanReadableOutputStream(System.out);
	        Hashtable results=new Hashtable(20);
	        CalcExportsViaRegistry(results);
	        cons.WriteObject(results);
		}catch(Exception e){e.printStackTrace();}
        System.out.println("BG_TURL:CalcExports Done");
	}

	public static void DBGHelper2()
	{
		System.out.println("BG_TURL:GetShares Results:");
		try
		{
	        BG_THumanReadableOutputStream cons = new BG_THumanReadableOutputStream(System.out);
	        Hashtable results=new Hashtable(20);
	        CalcExportsEnumShares(results);
	        cons.WriteObject(results);
		}catch(Exception e){e.printStackTrace();}
        System.out.println("BG_TURL:GetShares Done");
	}


	/**
	 * Uses the name cached at class load if it exists. Otherwise it looks the name up again and
	 * returns "" on failure.
	 */
	private static String HostName()
	{
        if(sLocalHostName!=null) return sLocalHostName;
        String host="";
        try{host=InetAddress.getLocalHost().getHostName();}catch(Exception e){e.printStackTrace();}
        return host;
	}

    /**
     * Each int is written as a char and encoded with the platform default charset, and
     * ByteArrayOutputStream.toString decodes with that same charset.
     */
    private static String IntArr2String(int[] intArr)
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(intArr.length+5);
        try
        {
        	OutputStreamWriter bO = new OutputStreamWriter(bOut);
            for(int i=0;i<intArr.length;i++) bO.write(intArr[i]);
            bO.flush();
            bO.close();
        }
        catch(Exception e){e.printStackTrace();}

        return bOut.toString();
    }

    // scans the zero-separated registry value for the "Path=" entry
    private static String CalcMountPointFromRegVal(int[] intArr,int off)
    {
        // Skips past the next zero from off, then takes the run up to the following zero. A
        // missing terminator yields null.
        int ind;
        for(ind = off;ind<intArr.length && intArr[ind]!=0;ind++);
        if(ind>=intArr.length) return null;
        ind++;
        int beg = ind;
        off = beg;
        for(;ind<intArr.length && intArr[ind]!=0;ind++);
        int end = ind;
        if(ind>=intArr.length) return null;
        int[] mntP = new int[end-beg];
        for(int i=0;i<mntP.length;i++) mntP[i]=intArr[beg+i];
        String pathVal = IntArr2String(mntP);
        // If this entry is not the path, recursion restarts at its start, so the next call moves
        // on to the entry after it. Example: [x,0,"Type=0",0,"Path=C:\s",0] returns "C:\s".
        if(pathVal.startsWith("Path="))
            return pathVal.substring("Path=".length());
        else
            return CalcMountPointFromRegVal(intArr,off);
    }

    // maps private-use characters 0xF001..0xF02A back to the characters they stand for
    public static String UnSFM(String name)
    {
      String retval = name;
      if(name!=null)
      {
        char[] buf=null;
        for(int i=0;i<name.length();i++)
        {
          char ch = name.charAt(i);
          if(ch>=0xf001 && ch<=0xf02a)
          {
              // The copy is made only once a mapped char is found, so names without one are
              // returned as the same instance.
              if(buf==null) buf = name.toCharArray();
              if(ch>=0xf020 && ch<=0xf02a)
              {
                  // Example: 0xF021 maps to table entry 1, '*'. Chars from 0xF001 to 0xF01F simply
                  // lose the 0xF000 offset.
                  buf[i]=sUnSFMChars[ch-0xf020];
              }
              else
              {
                  buf[i]=(char)(ch-0xf000);
              }
          }
          else
          {
            if(buf!=null) buf[i]=ch;
          }
        }
        if(buf!=null) retval = new String(buf);
      }
      return retval;
    }

	/**
	 * Letters, digits and "/-_.*@" pass through, and a space becomes "%20". Every other char
	 * becomes its UTF-8 bytes as lowercase %xx, so "ä" becomes "%c3%a4" and ':' becomes "%3a",
	 * which ExtrDrive still recognizes because it ignores case.
	 */
	public static String ToHex(String st)
	{
		if(st==null) return null;
		StringBuffer retval = new StringBuffer(st.length()+20);
		char[] charArr = new char[1];
		for(int i=0;i<st.length();i++)
		{
			char ch = st.charAt(i);
			if( (ch>='0' && ch<='9') ||
				(ch>='a' && ch<='z') ||
				(ch>='A' && ch<='Z') ||
				(ch=='/') ||
				(ch=='-') ||
				(ch=='_')||
				(ch=='.')||
				(ch=='*')||
				(ch=='@')
			)
			{
				retval.append(ch);
			}
			else if(ch==' ')
			{
				retval.append("%20");
			}
			else
			{
			    try
			    {
			        charArr[0] = ch;
			        byte[] bytes = (new String(charArr)).getBytes("UTF8");
			        for(int j=0;j<bytes.length;j++)
			        {
			            String ss = Integer.toHexString(bytes[j]&0xff);
			            retval.append('%');
			            if(ss.length()<2) retval.append("0");
			            retval.append(ss);
			        }
			    }catch(Exception e){e.printStackTrace();}
			}
		}

		return retval.toString();
	}
	/**
	 * Reverses ToHex and also turns '+' into a space, so "a%20b+c" decodes to "a b c". Each input
	 * char yields at most one byte, which bounds the array. The collected bytes are decoded as
	 * UTF-8. Non-ASCII input chars are rejected.
	 */
	public static String FromHex(String st,boolean relaxed) throws BG_EHRSyntaxError
	{
		byte[] bytes  = new byte[st.length()];
		int k=0;
		for(int i=0;i<st.length();i++)
		{
			char ch = st.charAt(i);
			if( (ch>='0' && ch<='9') ||
				(ch>='a' && ch<='z') ||
				(ch>='A' && ch<='Z') ||
				(ch=='/')||(ch=='-') || (ch=='_')|| (ch=='.')||
				(ch=='*')||
				(ch=='@')||
				(ch=='~')
			)
				bytes[k++] = (byte)(ch&0xff);
			else if(ch=='+')
				bytes[k++] = (byte)(' ');
			else if(ch=='%')
			{
				// A '%' with fewer than two following chars fails here, or in the substring call
				// below, which also reports invalid hex digits.
				if(i+2>st.length()) throw new BG_EHRSyntaxError("FromHex:missing hex digits");
					int hx;
					try{ hx=Integer.valueOf(st.substring(i+1,i+3),16);} catch(Throwable e) {throw new BG_EHRSyntaxError("FromHex:invalid hex digits");}
					bytes[k++]=(byte)(hx&0xff);
					i+=2;
			}
			else if(relaxed && (ch==':'||ch=='&'||ch=='='||ch=='$'||ch=='!'||ch=='\''||ch=='('||ch==')'))
				bytes[k++] = (byte)(ch&0xff);
			else
				throw new BG_EHRSyntaxError("FromHex:illegal char <"+ch+">");
		}

		String retval=null;
		try
		{
			retval = new String(bytes,0,k,"UTF8");
		}catch(Exception e){throw new BG_EHRSyntaxError("FromHex:UnsupportedEncoding UTF8");}

		return retval;
	}

	private static void CheckIllegalChars(String st)throws BG_EHRSyntaxError
	{
		for(int i=0;i<st.length();i++)
		{
        	char ch = st.charAt(i);
            if(ch<0x80)
	        {
	            if(ch=='<' || ch=='>') throw new BG_EHRSyntaxError("not allowed:"+ch);
	        }
		}
	}


	/**
	 * Runs only when "/." appears after the first char. Segments are walked from the end, "." is
	 * dropped, and each run of ".." skips that many earlier segments. Example: "Share/a/b/../c"
	 * becomes "Share/a/c". A leading ".." is kept, and if an exception occurs the input is
	 * returned unchanged.
	 */
	private static String RemoveDots(String v)
	{
        String retval = v;
        if(v==null) return retval;
	    try
	    {
	        String rt = retval;
		    if(rt.indexOf("/.")>0)
		    {
		    	String[] ps = rt.split("/");
		    	String[] tgt = new String[ps.length];

		    	int i = ps.length -1;
		    	int j = i;
		    	while(i>=0)
		    	{
		    		if(ps[i].equals("..") && i>=1)
		    		{
		    			int goback = 1; i--;
		    			while(ps[i].equals("..") && i-goback>=1) {i--; goback++;}
		    			i -= goback;
		    		}
		    		else if(ps[i].equals("."))
		    		{
		    			i--;
		    		}
		    		else
		    			tgt[j--] = ps[i--];

		    	}
		    	StringBuffer buf = new StringBuffer(v.length()+1);
		    	for(int k=j+1;k<tgt.length;k++)
		    	{
		    		if(k!=j+1) buf.append("/");
		    		buf.append(tgt[k]);
		    	}
		    	rt = buf.toString();
		    }
            retval = rt;
        }catch(Throwable t){t.printStackTrace();}
	    return retval;
	}

	/**
	 * Matches the full local name, or the short names when the local name has a domain part, with
	 * case ignored.
	 */
	private boolean isOnLocalHost()
	{
		boolean retval=false;
		if(iHost!=null)
		{
			retval = iHost.equalsIgnoreCase(HostName());
			if(!retval && sShortLocalHostName!=null) retval = sShortLocalHostName.equalsIgnoreCase(GetShortHost());
		}
		return retval;
	}

	/**
	 * Splits off the share (first segment) and the rest. Each lookup runs first on cached data and
	 * then, if nothing was found, on refreshed data. Local URLs map through the shares, falling
	 * back on the second pass to the default mount point plus the path. Remote URLs need a mount
	 * owned by the current user, for example a mount at /Volumes/Jobs turns "Jobs/a" into
	 * "/Volumes/Jobs/a". Returns null when nothing is mounted.
	 */
	private String LocalNameOSX() throws Exception
	{
		String retval = null;
		String path=iPath;
		String share=path;
        int idx=path.indexOf(sFileSeparator);
        if(idx>0) {share=path.substring(0,idx);path=path.substring(idx);}
        else path="";

		boolean onLocalHost = isOnLocalHost();
		for(int j=0;retval==null && j<2;j++)
		{
			if(onLocalHost)
			{
			    BG_TShareInfoProvider.TShareInfo[] shares = sShareInfoProvider.getShared(j==1);
			    for(int i=0;retval==null && i<shares.length;i++)
			    {
			        if(shares[i].Matches(iHost,share)) retval = shares[i].getPath()+path;
			    }
			    if(j==1 && retval==null){
			    	if("".equals(share)) retval = iPath;
			    	else retval = sDefaultOSXMountPoint+iPath;
			    }
			}
            else
            {
                BG_TMountInfoProvider.TMountInfo[] mounts = sMountInfoProvider.getMounted(j==1);
			    for(int i=0;retval==null && i<mounts.length;i++)
                    if(mounts[i].Matches(iHost,share) && mounts[i].OwnerMatches()) retval = mounts[i].getPath()+path;
            }
		}
		return retval;
	}

	/**
	 * On each pass, a matching share with the longest homing length wins outright. Otherwise the
	 * longest matching mount with a length above zero is used. The second pass uses refreshed
	 * data. The URL is built from the owner's share name plus the remainder of localName after the
	 * matched length.
	 */
	private static BG_TURL LocalToBG_TURLOSX(String localName) throws Exception
	{
		BG_TURL retval = null;

		for(int j=0;retval==null && j<2;j++)
		{
		    int bestShareInd=-1;
		    int bestShareLen=-1;
		    BG_TShareInfoProvider.TShareInfo[] shares = sShareInfoProvider.getShared(j==1);
		    for(int i=0;i<shares.length;i++)
		    {
		        int clen = shares[i].IsHoming(localName);
		        if(clen>=0 && clen>bestShareLen) {bestShareLen=clen;bestShareInd=i;}
		    }
		    if(bestShareInd>=0)
		    {
		        String path = shares[bestShareInd].getShareName()+"/"+localName.substring(bestShareLen);
		        retval = new BG_TURL(shares[bestShareInd].getHost(),path);
		        break;
		    }

		    BG_TMountInfoProvider.TMountInfo[] mounts = sMountInfoProvider.getMounted(j==1);
		    int bestMountInd=-1;
		    int bestMountLen=-1;
		    for(int i=0;i<mounts.length;i++)
		    {
		        int clen = mounts[i].IsHoming(localName);
		        if(clen>0 && clen>bestMountLen) {bestMountLen=clen;bestMountInd=i;}
		    }
		    if(bestMountInd>=0)
		    {
		        String path = mounts[bestMountInd].getShareName()+"/"+localName.substring(bestMountLen);
		        retval = new BG_TURL(mounts[bestMountInd].getHost(),path);
		    }
		}

		return retval;
	}

	/**
	 * Command-line entry for checking URL-to-local and local-to-URL mapping and for listing mounts
	 * and shares. PrintUsage ends the process, so the null checks on cmd and src never fall
	 * through.
	 */
	public static void main(String[] args)
	{
        int k=0;String cmd = null;String src=null;

        while(k<args.length)
        {
            String arg = args[k];
            k++;
            if(arg.compareTo("-cmd")==0) {if(k>=args.length)PrintUsage();cmd = args[k];k++;}
            else if(arg.compareTo("-src")==0) {if(k>=args.length)PrintUsage();src = args[k];k++;}
            else if(arg.compareTo("-help")==0) PrintUsage();
        }

        if(cmd==null) PrintUsage();

        if(cmd.equals("tolocal"))
        {
            if(src==null) PrintUsage();
            System.out.println("Looking up localname for "+src);
            try
            {
                BG_TURL url = new BG_TURL(src);
                String localSpec = url.LocalName();
                System.out.println("Result:"+localSpec);
            }catch(Throwable t){t.printStackTrace();}
        }
        else if(cmd.equals("tourl"))
        {
            if(src==null) PrintUsage();
            System.out.println("Constructing url for "+src);
            try
            {
                BG_TURL url = LocalToBG_TURL(src);
                if(url!=null) System.out.println("Result:"+url.toString2());
                else System.out.println("No Result: could not construct a url for "+src);
            }catch(Throwable t){t.printStackTrace();}
        }
        else if(cmd.equals("listmounts"))
        {
            System.out.println("Mounts:");
            try
            {
                if(sMountInfoProvider!=null)
                {
                    BG_TMountInfoProvider.TMountInfo[] mounts = sMountInfoProvider.getMounted(true);
                    for(int i=0;i<mounts.length;i++) System.out.println(mounts[i]);
                }
            }catch(Throwable t){t.printStackTrace();}
        }
        else if(cmd.equals("listshares"))
        {
            System.out.println("Shares:");
            try
            {
                if(sShareInfoProvider!=null)
                {
                	BG_TShareInfoProvider.TShareInfo[] shares = sShareInfoProvider.getShared(true);
                    for(int i=0;i<shares.length;i++) System.out.println(shares[i]);
                }
                else
                {
                    BG_THumanReadableOutputStream cons = new BG_THumanReadableOutputStream(System.out);
                    Hashtable results=new Hashtable(20);
                    CalcExportsEnumShares(results);
                    cons.WriteObject(results);
                }
            }catch(Throwable t){t.printStackTrace();}
        }
        else if(cmd.equals("mountpoint"))
        {
           // src may be null here, since this command does not check for it.
           System.out.println("mountpoint for "+src+" : "+FolderForShareName(src));
        }


    }

    /**
     * Prints the commands, listing listmounts only on macOS, and then exits the JVM with status 0.
     */
    private static void PrintUsage()
    {
        System.out.println("Usage: ");
        System.out.println("-cmd tolocal -src <url> ");
        System.out.println("-cmd tourl   -src <localname> ");
        if(sMountInfoProvider!=null) System.out.println("-cmd listmounts");
        System.out.println("-cmd listshares");
        System.out.println("-cmd mountpoint -src <sharename>");
        System.out.println("");
        System.out.println("Examples:");
        System.out.println("-cmd tolocal -src file://fileserver.example/ExampleJobContainer/TestJob");
        System.out.println("-cmd tourl   -src /Users/data/ExampleJobContainer/TestJob");
        System.out.println("-cmd tourl   -src C:\\data\\ExampleJobContainer\\TestJob");
        System.exit(0);
    }
}
