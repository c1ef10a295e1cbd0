/*
 * Keeps the logged-on user and the logon server proxy in static fields and runs the flow that
 * fills them. whoAmI returns the cached user or calls whoAmI_Application, which loads the previous
 * logon data, tries an automatic logon when SetAutoLogon was called, and otherwise shows a
 * LoginWindow. ValidatePassword creates a proxy, calls logonEx and stores both the user and the
 * proxy, mapping server errors to UserInfoException message keys. One of these keys carries
 * version parameters that LoginWindow uses to offer an update. After a logon, a changed host or
 * user is written back as the current logon data.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

public class UserInfo
{
	/**
	 * The key that getUserInfoData looks for.
	 */
	private static String sKey_BGTUSERINFO= "BG_TUSERINFO";
    /**
     * Holds host, user and password from SetAutoLogon; while null, no automatic logon is tried.
     */
    private static String[] sAutoLogon = null ;
    private static BG_TUserInfo sUserInfo = null ;
    private static Logon_TProxy sLogonProxy = null ;
    /**
     * A debug message prints when its level is at most this value.
     */
    public static int sDebugLevel =0;
    private static String sMajorVersion = "2.0" ;
    static private String sBuildNumber ;
    static private String sMaintenancePack = "*" ;
    static {
        // The build number and major version are read once, when the class loads.
        sDebugLevel = BGUtilities.GetInteger("userinfo.debug", 0);
        sBuildNumber = BG_TBuildInfo.GetBuildNumber() ;
        sMajorVersion = BG_TBuildInfo.GetMajorVersion() ;
    }
    private UserInfo()
    {
    }

    private static void debug(int level, String s) {
        if(level <= sDebugLevel)
            System.out.println("UserInfo - " + level + " - " + s);
    }

    /**
     * Nulls are allowed: when whoAmI_Application uses these values, a null host becomes the
     * previous host and a null password becomes the user name.
     */
    public static void SetAutoLogon(String host, String usr, String passwd) {
        sAutoLogon = new String[]{host,usr, passwd};
    }
    /**
     * Lazily creates a proxy for the context's server host. A failure is printed and leaves the
     * proxy null, so callers may get null and a later call tries again.
     */
    public synchronized static Logon_TProxy GetLogonServer() {
        if(sLogonProxy == null) 
        {
            try 
            {
                IContext cntxt = Context.getContext();
                String host = cntxt.getServerHost();
                SetLogonProxy(GetLogonServer_(host));
            } catch(Throwable e) 
            {
                e.printStackTrace();
            }
        }
        return sLogonProxy;
    }

    static synchronized void SetLogonProxy(Logon_TProxy pr) {
        sLogonProxy = pr;
    }

    /**
     * A version-conflict BG_EException maps to VERSION_CONFLICT; any other failure maps to
     * BIND_FAILED with the original message.
     */
    private static Logon_TProxy GetLogonServer_(String host) throws UserInfoException
    {
        Logon_TProxy retval = null;
        try 
        {
            retval = new Logon_TProxy(host);
        } catch(Exception e) 
        {
            e.printStackTrace();
            if ( e instanceof BG_EException && 
            		"BGM_EVersionConflict".equals(((BG_EException)e).GetSubClassName()) )
            	throw new UserInfoException("applications.message.VERSION_CONFLICT");
            else
            	throw new UserInfoException("applications.logon.message.BIND_FAILED", e.getMessage());
        }
        return retval;
    }

     /**
      * Returns the cached user without a logon; the result is null until a logon has succeeded.
      */
     public static BG_TUserInfo Who() 
    {
        return sUserInfo;
    }

    public static BG_TUserInfo whoAmI(Frame owner) throws UserInfoException 
    {
    	return whoAmI ( owner, null ) ;
    }    
    
    public static BG_TUserInfo whoAmI(Frame owner, UpdateHandler updateHandler) throws UserInfoException 
    {
        if(sUserInfo != null) return sUserInfo;
        // This is the only call of whoAmI_Application, and it passes false, so ReuseLoggedOnUser
        // is skipped here.
        return whoAmI_Application(owner, false, updateHandler);
    }

    private static BG_TUserInfo whoAmI_Application(Frame owner, boolean singleSignOn, UpdateHandler updateHandler) throws UserInfoException 
    {
        if(singleSignOn)
            sUserInfo  = ReuseLoggedOnUser();
        if(sUserInfo != null) return sUserInfo;        
        IContext cntxt = Context.getContext();
        // arr[0] holds the server model and arr[1] the previous user.
        Object[] arr = BGUtilities.GetPreviousLogonData();
        DefaultComboBoxModel mod = (DefaultComboBoxModel) arr[0];
        String prevHost = (String) mod.getSelectedItem();
        String prevUsr = (String) arr[1];
        String usr = prevUsr;
        if (sAutoLogon !=null )
        {
        	// For example, SetAutoLogon(null, "anna", null) with previous host "srv1" tries host
        	// "srv1", password "anna" and user "anna@srv1".
        	if (sAutoLogon[0]==null)
        		sAutoLogon[0] = prevHost ;
        	if (sAutoLogon[2]==null)
        		sAutoLogon[2] = sAutoLogon[1] ;
	        if (sAutoLogon[1]!=null)
	        	usr = sAutoLogon[1] ;
	        if (sAutoLogon[0]!=null) {
	        	// The auto-logon host is added to the model if missing and then selected, so the
	        	// dialog and the saved data show it.
	        	int i = mod.getIndexOf (sAutoLogon[0]) ;
	        	if (i<0)
	        		mod.addElement(sAutoLogon[0]) ;
	        	if (!sAutoLogon[0].equals (mod.getSelectedItem()))
	        		mod.setSelectedItem(sAutoLogon[0]) ;
	        	if (usr != null){
	        		i = usr.indexOf('@') ;
	        		if ( i < 0) usr = usr + '@' + sAutoLogon[0];
	        	}
		        try {
		        	// Failures are ignored; sUserInfo stays null and the login window opens,
		        	// filled with usr.
		        	ValidatePassword (sAutoLogon[0], usr, sAutoLogon[2], sBuildNumber) ;
				} catch (Throwable t) {
				}
	        }
        } 
        
        if(sUserInfo == null)
        {
        		LoginWindow w = new LoginWindow(owner, mod, usr);
                w.setLocationRelativeTo(null);
                w.setUpdateHandler(updateHandler);
                // The focus grabber is queued before the modal setVisible call and then focuses
                // the field GetComp1 picked.
                SwingUtilities.invokeLater (new BG_TFocusGrabber(w.GetComp1()));
                w.setVisible(true);
                // we know the update has started, because w.getInstallUpdateNow() is true and updateHandler is not null
    			if ( w.getInstallUpdateNow() && updateHandler != null ){
    				// Tells the caller that the client is updating instead of being logged on.
    				throw new UserInfoException("appl.logon.msg.WRONG_VERS2");
    			}
                w.dispose();
        }
        if(sUserInfo != null)
        {
            String currUsr = sUserInfo.GetUserId();
            // The user id gets "@domain" only when the domain differs from the proxy host,
            // ignoring case; for example, "anna" in domain "d1" on host "srv1" becomes "anna@d1".
            if(!(sLogonProxy.GetHost().equalsIgnoreCase(sUserInfo.GetDomain()))) currUsr += ("@" + sUserInfo.GetDomain());
            // The context host and the saved data change only when the host or the user differs
            // from the previous values.
            if(!sLogonProxy.GetHost().equals(prevHost) || !currUsr.equals(prevUsr))
            {
                cntxt.setServerHost(sLogonProxy.GetHost());
                BGUtilities.SetCurrLogonData(mod, prevHost, sLogonProxy.GetHost(), prevUsr, currUsr);
            }
        }
        // A cancelled or failed logon ends here.
        if(sUserInfo==null)
        	throw new UserInfoException("Access forbidden");
        return sUserInfo;
    }

    /**
     * Asks the context's server which user owns the current session. On success it stores the
     * proxy; otherwise it returns null, and exceptions are printed only at debug level 10 or
     * above.
     */
    private static BG_TUserInfo ReuseLoggedOnUser() 
    {
        BG_TUserInfo retval = null;
        Logon_TProxy pr = null;
        IContext cntxt = Context.getContext();
        try {
            String host = cntxt.getServerHost();
            if(host != null) 
            {
                pr = GetLogonServer_(host);
                retval = pr.getCurrentIDEx (sMajorVersion, sBuildNumber, sMaintenancePack);
                debug(1, "Returning UserInfo returned from LogonServer.getCurrentID");
                SetLogonProxy(pr);
                return retval;
            }
        } catch(Exception e) {
            if(sDebugLevel >= 10)
                e.printStackTrace();
        }
        // Reached when the host is null (pr stays null) or after an exception, in which case a
        // proxy that was already created is cancelled.
        if(pr != null) pr.CancelConnection();
        return retval;
    }

    /**
     * Creates a new proxy for each attempt. On success it stores the user and the proxy; on
     * failure it maps the exception's subclass name to a message key.
     */
    static boolean ValidatePassword(String host, String name, String passwd, String buildNr) throws UserInfoException    
    {        
        debug(1, "Validating password");
        try {    
            Logon_TProxy pr = new Logon_TProxy(host);
            // A null password is sent as an empty string.
            if ( passwd == null )
            	passwd = "" ;
            BG_TUserInfo uinfo = pr.logonEx(name, passwd, sMajorVersion, buildNr, sMaintenancePack) ;
            sUserInfo = uinfo;
            SetLogonProxy(pr);
        }catch(BG_EException ex) 
        {        	        	
            // An unknown user, a missing password and a wrong password all produce one message.
            if(ex.GetSubClassName().equals("BG_EThreadPasswordRequired")
            || ex.GetSubClassName().equals("BG_EThreadIllegalUserOrPassword")
            || ex.GetSubClassName().equals("BG_ENoSuchUser"))
            {
                debug(1,"Logon failed:"+ex.GetMessage());
                throw new UserInfoException("applications.logon.message.ILLEGAL_USER_OR_PASSWORD");
            } 
            else if(ex.GetSubClassName().equals("BG_EThreadAccountDisabled")) 
            {
                debug(1,"Logon failed:"+ex.GetMessage());
                throw new UserInfoException("applications.logon.message.ACCOUNT_DISABLED");
            }
            else if(ex.GetSubClassName().equals("BG_ELogonRefused")) 
            {                
            	throw new UserInfoException("appl.logon.msg.LOGON_REFUSED");
            }
            else if(ex.GetSubClassName().equals("BG_EWrongVersion")) 
            {
            	String msg = ex.GetMessage() ;
            	// Messages starting with "appl." are passed on as a parameter; any other text is
            	// parsed as space-separated server version data.
            	if (msg.startsWith("appl."))
            		throw new UserInfoException("appl.logon.msg.LOGON_WRONG_VERSION", msg);
            	else {
            		// Parse the space separated server version data from the message
            		Object[] params = null ;
            		try {
            			String[] nrs = msg.split(" ");
            			ArrayList <String>params1 = new ArrayList<String> (8);
            			/*
            			 * Add the client's major version and build number as the first parameters
            			 */
            			params1.add(sMajorVersion) ;
            			params1.add(buildNr) ; 	
            			// Set the server parameters also as next ones.
            			for (int i =  0; i<nrs.length; i++)
            			 params1.add(nrs [i]) ;
            			while (params1.size() < 3)
            			 	params1.add("?") ;
            			
            			params=new Object[params1.size()];
            			params1.toArray(params);
            		} catch(Throwable t) {
            			throw new UserInfoException("appl.logon.msg.LOGON_WRONG_VERSION", "appl.logon.exception.wrongversion");
            		}
            		throw new UserInfoException("appl.logon.msg.WRONG_VERS2", params);
            	}
            } 
            else 
            {
                ex.printStackTrace();
            	throw new UserInfoException("applications.logon.message.FATAL_ERROR");
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new UserInfoException("applications.logon.message.FATAL_ERROR");
        }
        return sUserInfo != null;
    }
    
    /**
     * Scans CRLF-terminated "key=value" lines and returns the text after the first '=' of the
     * first BG_TUSERINFO line; a last line without CRLF is never checked. For example,
     * "A=1\r\nBG_TUSERINFO=x=y\r\n" returns "x=y", and input with no match throws.
     */
    protected static String getUserInfoData(String cgiData) throws UserInfoException {
    	
    	int nEQ = -1;
    	int nNL = -1;
    	String line = null;
    	String rest = cgiData;
    	String dataKey = null;
    	
	
    	while (-1 != (nNL=rest.indexOf("\r\n"))) {
    		
	    	line = rest.substring(0,nNL);
	    	rest = rest.substring(nNL+2,rest.length());
	    	
	    	nEQ = line.indexOf('=');
	    	if (-1 != nEQ) {
	    		
	    		dataKey = line.substring(0,nEQ);

				if (dataKey.equals(sKey_BGTUSERINFO))
					return line.substring(nEQ+1);
	    	}
    	}
    	throw new UserInfoException("error parsing ISA output data: "+cgiData);
    }
    
    
}
