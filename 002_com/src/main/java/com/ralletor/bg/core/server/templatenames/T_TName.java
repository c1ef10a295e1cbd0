package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class T_TName implements T_IProxyProvider {
	/**
	 * TName types
	 */
	public static final Byte sName=new Byte((byte)1);
	public static final Byte sURL=new Byte((byte)2);
	public static final Byte sNumber=new Byte((byte)3);
	public static final Byte sTime=new Byte((byte)4);
	public static final Byte sAutoNumber=new Byte((byte)5);
	public static final Byte sIntern=new Byte((byte)6);


	/**
	 * TName LookupTypes
	 */
	public static final Byte sTable=new Byte((byte)1);
	public static final Byte sServerQuery=new Byte((byte)2);
	public static final Byte sServerQueryNoCache=new Byte((byte)3);
	public static final Byte sDBQuery=new Byte((byte)4);
	public static final Byte sTimeLookup=new Byte((byte)5);

	/**
	 * TName TOKENs
	 */
	public static final String sBToken="<";
	public static final String sEToken="/>";
	private static final int sBTokenLen=sBToken.length();
	private static final int sETokenLen=sEToken.length();

	/**
	 * TName-types for initialization
	 */
	static final String sExclCatFilter="@exclcat@,";
	static final String sTypeName="Name";
	static final String sTypeTime="Time";
	static final String sTypeNumber="Number";
	static final String sTypeAutoNumber="AutoNumber";
	static final String sTypeURL="URL";

	/**
	 * filtering for "Define (BG_TTree...)"
	 */
	public  static final Byte sFilterNone    =new Byte((byte)1);
	public  static final Byte sFilterSnort   =new Byte((byte)2);


	/**
	 * default keywords
	 */
	public static final String sValue="Value";
	public static final String sFormat="Format";
	private static final String sType="Type";
	private static final String sCategory="Category";
	private static final String sDescription="Description";
	private static final String sLocalization="LocalizationFile";
	static final String sJFormat="JFormat";
	private static final String sLoc="Info";
	private static final String sTypeHandler="TypeHandler";
	private static final String sLookupHandler="LookupHandler";
	private static final String sElem="Elem";
	private static final String sExtract="Extract";
	private static final String sRegEx="RegEx";
	private static final String sLocalised="Localised";
	private static final String sCacheFilled="CacheFilled";
	private static final String sVarSet="VarSet";
	private static final String sTypeUI="TypeUI";

	/**
	 * debug
	 * use system property "tname.debug" to set this standard level. 
	 */
	private static int sDebugLevel=0; // 0=critical errors, 1=normal errors, 2=all
	static{
		try{
			// Integer.getInteger returns the default 0 when the property is missing or not a
			// number.
			sDebugLevel=Integer.getInteger("tname.debug",0).intValue();
		}catch(Throwable e){
			//
		}
	}
	/**
	 * Each instance starts with the level read at class load. SetDebugLevel changes only this
	 * instance.
	 */
	private int iDebugLevel=sDebugLevel;

	/**
	 * Environment-table.
	 */
	private Hashtable iEnv=new Hashtable(20);

	/**
	 * optional lookup-User-Handler
	 * delivers the value for a name
	 */
	private T_ILookupHandler iGlobalUserLH;

	/**
	 * optional type-User-Handler
	 * builds the "resolved-expression"
	 * the expression has replaced the name with the value
	 */
	private T_ITypeHandler iGlobalUserTH;

	/**
	 * optional list of disabled categories
	 * not defined or null means no category disabled
	 */
	private String iDisabledCategories;

	/**
	 * list of proxies based on unique remoteHost/ServerName
	 */
private Hashtable iProxies=new Hashtable(5);
private boolean iKeepProxies=false;
private ArrayList iVariableSets=new ArrayList(5);
void AddVariableSet(String v){
	synchronized(iVariableSets){
		// Each set is kept once, in the order first seen.
		if (iVariableSets.contains(v)==false){
			iVariableSets.add(v);
		}
	}
}

public void SetUserLookupHandler(T_ILookupHandler lh){
	iGlobalUserLH=lh;
}
public void SetUserTypeHandler(T_ITypeHandler lh){
	iGlobalUserTH=lh;
}
private static String MakeHSKey(String host,String server){
	// The lookup is case-insensitive. ("Host","Srv") and ("host","SRV") both give "host_srv".
	return host.toLowerCase()+"_"+server.toLowerCase();
}
public void  SetKeepProxies(boolean v){
	iKeepProxies=v;
}
boolean IsKeepProxies(){
	return iKeepProxies;
}
public Hashtable GetKeptProxies(){
	// This returns the live table, not a copy.
	return iProxies;
}
public BGM_TClient GetBGMClient(String host,String server){
	return (BGM_TClient)iProxies.get(MakeHSKey(host,server));
}
void InjectBGMClient(String host,String server,BGM_TClient clt){
	iProxies.put(MakeHSKey(host,server),clt);
}
/**
 * Undefine the specified key.
 * @param key
 */
public void UnDefine (String key) {
	iEnv.remove (key);
}
private int UnDefineVarSet(String varSet){
	int retval=0;
	if(varSet!=null){
		synchronized(iEnv){
			String []entries=GetAllKeys();
			int i;
			for(i=0;i<entries.length;i++){
				if (BelongsToVarSet (entries [i], varSet)) {
					UnDefine (entries [i]);
					retval++;
				}
			}
		}
	}
	return 0-retval;
}
/**
 * check if key has been already defined
 * @param key
 * @return true if defined
 */
public boolean IsDefined (String key) {
	return iEnv.containsKey (key);
}
/**
 * disable certain cats for resolving.
 * to avoid resolving of certain categories in the name-template.
 * E.g. to avoid lookup to archives wich can't hold the data...
 * @return the old one
 */
public String SetDisabledCategories(String cats){
	String retval=iDisabledCategories;
	iDisabledCategories=cats;
	return retval;
}
/**
 * Is the specified category enabled for resolving.
 * @param cat
 * @return true if enabled (default)
 */
private boolean IsCategoryEnabledForResolving(String cat){
	boolean retval=true;
	// This is a substring test. A disabled list "Archive,Pool" disables category "Pool" and also
	// "Arch". A null list or null category means enabled.
	if((iDisabledCategories!=null) && (cat!=null)){
		retval=(iDisabledCategories.indexOf(cat)<0);
	}
	return retval;
}
/*********************************************************************
 * metods for env-access
 *
 ******************************************************************/
/*---------------------------------------------------------------------------*/
/**
 * returns a string-array containing all the keys (names)
 */
public String [] GetAllKeys() {
	String []retval=null;

	// The keys are copied under the iEnv lock, so callers can undefine keys while walking the
	// array. The loop stops at whichever ends first, the array or the enumeration.
	synchronized (iEnv) {
		retval = new String [iEnv.size ()];
		Enumeration en = iEnv.keys ();
		int i;

		for (i=0; i<retval.length && en.hasMoreElements (); i++) {
			retval [i] = (String) en.nextElement ();
		}
	}
	return retval; 
}
/*****************************************************************************
 * 
 * Public methods
 *
 *****************************************************************************/
/**
 * clear all keys-cache
 */
public void ClearCaches(){
	String []keys=GetAllKeys();
	int j;
	for(j=0;j<keys.length;j++){
		ClearCache(keys[j]);
	}
}

/**
 * clear a key-cache
 */
public void ClearCache(String key){
	Hashtable elem = (Hashtable)iEnv.get (key);

	if (elem==null) {
		return;
	}
	// Only values flagged by SetCacheFilled are dropped. Values set by Define or SetValue stay.
	Object v=elem.remove(sCacheFilled);
	if (v!=null) {
		elem.remove(sValue);
	}
}
/**
 * Defines a name with the given type and lookup.
 * Initialises value and format depending on the type.
 * @param key
 * @param type could be sName, sNumber, ...
 */
public boolean Define (String key, Byte type, Byte lookup) {
	boolean retval=true;
	Hashtable envElement=new Hashtable(5);

	try {
		envElement.put (sType, type);
		// Any previous entry is replaced entirely, so its category, value and handlers are lost.
		// The entry is stored before the setters run, because they throw for unknown keys.
		iEnv.remove (key);
		iEnv.put (key, envElement);

		SetTypeHandler (key, new T_TGenericTypeHandler (type));
		// The lookup handler is set before the initial value, because a cached server query lookup
		// clears the value.
		SetLookupHandler (key, lookup);
		// Number types start at 0 with "%d", a Name with table lookup starts at "", and Time gets
		// "%H%M%S". URL and Intern get no value.
		if (sNumber.equals (type) || sAutoNumber.equals (type)) {
			envElement.put (sFormat, "%d");
			SetValue (key, new Integer (0));  // init with 0
		} else if (sName.equals (type)) {
			if (sTable.equals (lookup)) {
				SetValue (key, "");  // init with ""
			}
		} else if (sTime.equals (type)) {
			envElement.put (sFormat, "%H%M%S");  // HHMMSS
		} else if (sURL.equals (type)) {
			// no Value (do nothing)
		} else if (sIntern.equals (type)) {
			// no Value (do nothing)
		}
	} catch (Exception e) {
		if (iDebugLevel>=1) {
			e.printStackTrace ();
		}

		retval=false;
	}

	return retval;
}
/**
 * Defines a name in the env.
 * used internally by Define (BG_TTree)...
 * @param key => Name as <key/>
 * @info defines a Name-Element
 */
public boolean Define (String key,BG_TTree info) {
	return Define(key,info,null, sFilterNone,null);
}
boolean Define (String key,BG_TTree info,String fcat,Byte filtering,String varSet) {
	// The first definition wins. An existing key is left untouched and false is returned, so later
	// local, server or pool configs cannot override it.
	if(IsDefined(key)){
		//name defined, do nothing
		return false;
	}
	boolean retval=true;

	try {
		String typ=(String)info.GetDataOfChild (sType, '/');
		if (typ==null) {
			throw new T_EException ("Type null for template name "+key);
		}
		// This is the same substring test. "@exclcat@,Archive" skips names of category Archive,
		// while "Archive,Pool" keeps only names of those categories.
		if (fcat!=null) { // fcat includes the listed categories, with sExclCatFilter prefix it excludes them
			String cat=(String)info.GetDataOfChild (sCategory, '/');
			boolean excl=fcat.startsWith(sExclCatFilter);
			int idx=fcat.indexOf (cat);
			if (excl) {
				if (idx>0) {
					return false;
				}
			} else {
				if (idx<0) {
					return false;
				}
			}
		}
		// Only names whose Method is XMPXPath, XPath or ScopeSNScript are kept.
		if (sFilterSnort.equals(filtering)) {
			// don't use this TName if NOT snort
			String meth=(String)info.GetDataOfChild ("Method", '/');
			if (
				("XMPXPath".equals(meth)==false) && // A Method
				("XPath".equals(meth)==false) && // A Method
				("ScopeSNScript".equals(meth)==false) // e.g. Ethereal Method
			) {
				return false;
			}
		}

		// Each Add method rebuilds the entry through Define(key,type,lookup) before reading
		// optional children. A Name without a Value child defaults to "?".
		if (sTypeName.equals (typ)) {
			AddNameTemplateName (key, info, "?");
		} else if (sTypeTime.equals (typ)) {
			AddTimeTemplateName (key, info, null);
		} else if (sTypeNumber.equals (typ)) {
			AddNumberTemplateName (key, info, false, null);
		} else if (sTypeAutoNumber.equals (typ)) {
			AddNumberTemplateName (key, info, true, null);
		} else if (sTypeURL.equals (typ)) {
			AddUrlTemplateName (key, info, null);
		} else {
			throw new T_EException ("Type unknown for template name "+key);
		}

		// This must follow the Add call, because it needs the entry. A server query replaces the
		// lookup handler set there.
		ParseForServerQuery (key, info);

		// read other attributes
		String loc=(String)info.GetDataOfChild (sLoc, '/');
		if (loc!=null) {
			SetLocalization (key, loc);
		}

		String locFil=(String)info.GetDataOfChild (sLocalization, '/');
		if (locFil!=null) {
			SetLocalizationFile (key, locFil);
		}

		String cat=(String)info.GetDataOfChild (sCategory, '/');
		if (cat!=null) {
			SetCategory (key, cat);
		}

		String des=(String)info.GetDataOfChild (sDescription, '/');
		if (des!=null) {
			SetDescription (key, des);
		}

		String elem=(String)info.GetDataOfChild (sElem, '/');
		if (elem!=null) {
			SetElem (key, elem);
		}

		String extract=(String)info.GetDataOfChild (sExtract, '/');
		if (extract!=null) {
			SetExtract (key, extract);
		}

		String regex=(String)info.GetDataOfChild (sRegEx, '/');
		if (regex!=null) {
			SetRegEx (key, regex);
		}
		String typeui=(String)info.GetDataOfChild (sTypeUI, '/');
		if (typeui!=null) {
			SetTypeUI (key, typeui);
		}
		SetVarSet(key,varSet);
	} catch (Exception e) {
		if (iDebugLevel>=1) {
			e.printStackTrace ();
		}

		retval=false;
	}

	return retval;
}
/**
 * counts templatenames defined by a template tree
 * added entries are not overwritten
 * can be called multiple times with for e.g. local, server and pool configs
 * @param tnInfo can be null (no templates)
 * @return number of defined names. may be 0.
 */
public int Define (BG_TTree tnInfo) {
	return Define(tnInfo,null,null);
}
int Define (BG_TTree tnInfo,String fcat, Byte filtering,String varSet){
	int retval=0;

	if (tnInfo!=null) {
		String []chs=tnInfo.GetChildrenList ();
		BG_TTree ch;
		int i;
		for(i=0;i<chs.length;i++){
			ch=tnInfo.GetChild (chs [i]);
			if (Define (chs [i], ch,fcat, filtering,varSet)) {
				retval++;
			}
		}
	}
	return retval;
}


public int Define(BG_TTree tnInfo,String fcat,String varSet) {
	return Define (tnInfo, fcat,sFilterNone,varSet);
}
/*---------------------------------------------------------------------------*/
/*************************************************************************
 * 
 * methods for importing
 * 
 **************************************************************************/
private void AddNameTemplateName (String key, BG_TTree info, String value) throws T_EException {
	String v;
	if(IsDefined(key)) {
		UnDefine(key);
	}
	Define(key,sName,sTable);
	// optional Value
	v=(String)info.GetDataOfChild (sValue, '/');
	if(v==null){
		v=value;
	}
	SetValue (key, v);
	
	// optional Format else set to default by Define(...)
	v=(String)info.GetDataOfChild (sFormat, '/');
	if(v!=null){
		SetFormat (key, v);
	}
}
private void AddNumberTemplateName (String key, BG_TTree info, boolean auto, Integer value) throws T_EException {
	Integer v;
	if(IsDefined(key)) {
		UnDefine(key);
	}
	Define(key,(auto ? sAutoNumber : sNumber),sTable);

	// optional Value
	v=(Integer)info.GetDataOfChild (sValue, '/');
	if(v==null){
		v=value;
	}
	if(v!=null){
		SetValue (key, v);
	}
	// optional Format else set to default by Define(...)
	String fmt=(String)info.GetDataOfChild (sFormat, '/');
	if(fmt!=null){
		SetFormat (key, fmt);
	}
	
}
private void AddTimeTemplateName (String key, BG_TTree info, String jfmt) throws T_EException {
	if(IsDefined(key)) {
		UnDefine(key);
	}
	Define(key,sTime,sTimeLookup);

	// optional Format else set to default by Define(...)
	String v=(String)info.GetDataOfChild (sFormat, '/');
	if (v!=null) {
		SetFormat (key, v);
	} else if (jfmt != null) {
		SetJFormat (key, jfmt);
	}
}
private void AddUrlTemplateName (String key, BG_TTree info, BG_TURL value) throws T_EException {
	Object v;
	if(IsDefined(key)) {
		UnDefine(key);
	}
	Define(key,sURL,sTable);

	// optional Value
	v=info.GetDataOfChild (sValue, '/');
	if(v==null){
		v=value;
	}
	if(v!=null){
		SetValue (key, v);
	}
}
private void ParseForServerQuery (String key, BG_TTree info) throws T_EException {
	String server=(String)info.GetDataOfChild ("Server", '/'); //optional
	String method=(String)info.GetDataOfChild ("Method", '/'); //optional
	Hashtable params=(Hashtable)info.GetDataOfChild ("Params", '/'); //optional
	if(params==null){
		params=new Hashtable(4);
	}

	// Without both Server and Method, the name keeps the lookup set by Define. Host defaults to
	// "localhost", and Cached defaults to false, which selects sServerQueryNoCache.
	if ((server==null)||(method==null)) {
		return;
	}
	
	String host=(String)info.GetDataOfChild ("Host", '/'); //optional
	Boolean cached=(Boolean)info.GetDataOfChild ("Cached", '/'); //optional
	if(cached==null){
		cached=Boolean.FALSE;
	}
	if(host==null){
		host="localhost";
	} 
	int i;
	Object Pi;
	// Children P1..P9 are merged into Params, overriding entries of the same name.
	for(i=1;i<=9;i++){

		Pi=info.GetDataOfChild ("P"+i, '/'); //optional
		if(Pi!=null){
			params.put ("P"+i, Pi);
		}
	}

	SetServerQuery (key, cached.booleanValue (), host, server, method, params);
}
public void setResetHandler(T_INameRefreshHandler refreshHandler) {
	this.iRefreshHandler=refreshHandler;
}

public void RecallVariableSets (CFS_TProxy proxy){
 if(iRefreshHandler!=null){
	 iRefreshHandler.refresh();
 }
}

/**
 * sets format for a specific key
 * may be "[kg#]-format" or "jformat"
 * e.g.
 * <Name Format=[Kg#]5Tgross.mdt>400000000</Name>
 * or
 * <JMS Name=Joe Jformat=[Hello <Name/>]20>Hello Joe   </JMS>
 * @param key
 * @param formatString
 * @throws T_ENoSuchKeyException if key not defined
 */
public void SetFormat (String key, String formatString) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);

	if (elem != null) {
		elem.remove (sJFormat);
		elem.put (sFormat, formatString);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * sets the jformat for a specific key (removes the format)
 * @param key
 * @param formatString
 * @throws T_ENoSuchKeyException if key not defined
 */
public void SetJFormat (String key, String formatString) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);

	if (elem != null) {
		elem.remove (sFormat);
		elem.put (sJFormat, formatString);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * returns the format for a specific key
 * default is jFormat (if defined)
 * @param key
 * @return formatStr may be null
 * @throws T_ENoSuchKeyException if key not defined
 */
public String GetFormat (String key) throws T_ENoSuchKeyException {
	Hashtable elem=(Hashtable)iEnv.get (key);

	if (elem != null) {
		// JFormat takes precedence over Format. Normally only one of them is stored, since each
		// setter removes the other.
		String retval=(String)elem.get (sJFormat);
		if (retval!=null) {
			return retval;
		}
		return (String)elem.get (sFormat);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * sets the element for a specific key
 * @param key
 * @param elem
 * @throws T_ENoSuchKeyException if key not defined
 */
public void SetElem (String key, String elem) throws T_ENoSuchKeyException {
	Hashtable elm = (Hashtable)iEnv.get (key);

	if (elm != null) {
		elm.put (sElem, elem);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * returns the element for a specific key
 * may be null if not defined 
 * @param key
 * @return elemStr
 * @throws T_ENoSuchKeyException if key not defined
 */
public String GetElem (String key) throws T_ENoSuchKeyException {
	return (String)GetV (key, sElem);
}
/**
 * sets the extract for a specific key
 * @param key
 * @param extract
 * @throws T_ENoSuchKeyException if key not defined
 */
public void SetExtract (String key, String extract) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		elem.put (sExtract, extract);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * returns the extract for a specific key
 * may be null if not defined 
 * @param key
 * @return extract
 * @throws T_ENoSuchKeyException if key not defined
 */
public String GetExtract (String key) throws T_ENoSuchKeyException {
	return (String)GetV (key, sExtract);
}
/**
 * sets the regEx for a specific key
 * @param key
 * @param regex
 * @throws T_ENoSuchKeyException if key not defined
 */
public void SetRegEx (String key, String regex) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		elem.put (sRegEx, regex);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * returns the regEx for a specific key
 * may be null if not defined 
 * @param key
 * @return regEx
 * @throws T_ENoSuchKeyException if key not defined
 */
public String GetRegEx (String key) throws T_ENoSuchKeyException {
	return (String)GetV (key, sRegEx);
}
/**
 * sets the special ui type for a specific key
 * may be used to handle URLTypes as urls even if not ending with
 * file-extensions or starting with "download"
 * @param key
 * @param typeui is "URL" as url
 * @return false if key not defined or type not allowed 
 */

private boolean SetTypeUI(String key, String typeui){
	Hashtable elem=(Hashtable)iEnv.get (key);
	boolean retval=false;
	// Only "URL" is accepted, and it is stored as the sURL byte.
	if ((elem!= null)&&(sTypeURL.equals(typeui))) {
		elem.put (sTypeUI, sURL);
		retval=true;
	}
	return retval;
}
/**
 * returns the special ui type for a specific key
 * @param key
 * @return UI Type, null if not set or key not defined
 */

public Byte GetTypeUI(String key){
	Hashtable elem=(Hashtable)iEnv.get (key);
	return(elem!=null)?(Byte)elem.get (sTypeUI):null;
}

/*---------------------------------------------------------------------------*/
/**
 * The method sets the value for a specific Name.
 *
 * @param key => define key
 * @param value=> new value
 * @error running in a Exception if the type of key and the type of value differs
 */
public void SetValue (String key, Object value) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
	Hashtable elem = (Hashtable)iEnv.get (key);

	if (elem != null) {
		// A null value removes the value. URL needs a BG_TURL, Number and AutoNumber need an
		// Integer, Name needs a String, and Time needs a Date. Intern and any other type accept
		// any object.
		if (value==null) {
			elem.remove (sValue);
		} else {
			Byte type=(Byte)elem.get (sType);
			if (sURL.equals (type) && !(value instanceof BG_TURL)) {
				throw new T_EIncompatibleTypeException (key);
			}
			if (sNumber.equals (type) && !(value instanceof Integer)) {
				throw new T_EIncompatibleTypeException (key);
			}
			if (sAutoNumber.equals (type) && !(value instanceof Integer)) {
				throw new T_EIncompatibleTypeException (key);
			}
			if (sName.equals (type) && !(value instanceof String)) {
				throw new T_EIncompatibleTypeException (key);
			}
			if (sTime.equals (type) && !(value instanceof Date)) {
				throw new T_EIncompatibleTypeException (key);
			}

			elem.put (sValue, value);
		}
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * The method gets the value for a specific key
 * @param key => define key
 * @return Object containing value
 * @error running in a Exception if key not defined
 */
public Object GetValue (String key) throws T_ENoSuchKeyException {
	return GetV (key, sValue);
}
/**
 * flags that the value has been cached
 * @param key => define key
 */
protected void SetCacheFilled (String key) {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		elem.put (sCacheFilled, Boolean.TRUE);
	}
}
/*---------------------------------------------------------------------------*/
/**
 * The method resolve a key . The return value is the
 * Value in the default format.
 *
 * @param key => name to resolve
 * @return  String => Value in format string, "<key/>" if not resolved
 */
public String ResolveKey (String key) throws T_ENoSuchKeyException {
	return Resolve (sBToken+key+sEToken);
}
/**
 * resolves and returns URL for a key
 * @param key
 * @return url is null if not resolved
 *  
 */
public BG_TURL ResolveKeyAsURL(String key) throws T_ENoSuchKeyException{
	return ResolveAsURL(sBToken+key+sEToken);
}
public Byte GetType (String key) throws T_ENoSuchKeyException {
	return (Byte)GetV (key, sType);
}
public String GetCategory (String key) throws T_ENoSuchKeyException {
	return (String)GetV (key, sCategory);
}
public void SetCategory (String key, String val) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		elem.put (sCategory, val);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
public String GetDescription (String key) throws T_ENoSuchKeyException {
	String retval=(String)GetV (key, sDescription); 
	if (retval==null) {
		// default
		return "template."+key+".description";
	} else return retval;
}
public void SetDescription (String key, String val) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		elem.put (sDescription, val);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
public String GetLocalization (String key) throws T_ENoSuchKeyException {
	return (String)GetV (key, sLoc);
}
public void SetLocalization (String key, String val) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		elem.put (sLoc, val);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
public String GetLocalised (String key) {
	String retval=null;
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		retval= (String)elem.get (sLocalised);
	} 
	return retval;
}
public void SetLocalised (String key, String val) {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		elem.put (sLocalised, val);
	} 
}
public void SetLocalizationFile (String key, String val) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);

	if (elem != null) {
		elem.put (sLocalization, val);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
public String GetLocalizationFile (String key) throws T_ENoSuchKeyException {
	return (String)GetV (key, sLocalization);
}
/**
 * @return unique List of all defined localizationFiles
 */
public String [] GetLocalizationFiles () {
	Vector retval=new Vector(5);
	String []keys=GetAllKeys();
	String locFil=null;
	int i;
	for(i=0;i<keys.length;i++){
		try{
			locFil=GetLocalizationFile(keys[i]);
		}catch(Throwable e){
			locFil=null;
		}

		if(locFil!=null){
			if(retval.contains(locFil)==false){
				retval.addElement(locFil);
			}
		}
	}
	String []rt=new String[retval.size()];
	retval.toArray(rt);
	return rt;
}
public void SetVarSet (String key, String val) {
	// The variable set is registered even when the key is not defined.
	if(val!=null){
		Hashtable elem = (Hashtable)iEnv.get (key);
	
		if (elem != null) {
			elem.put (sVarSet, val);
		}
		AddVariableSet(val);
	}
}
private boolean BelongsToVarSet (String key, String varSet) {
	boolean retval=false;
	if (varSet!=null) {
		Hashtable elem = (Hashtable)iEnv.get (key);
	
		if (elem != null) {
			retval=(varSet.equals(elem.get (sVarSet)));
		}
	}
	return retval;
}
private Observer iRecallObserver;
private T_INameRefreshHandler iRefreshHandler;

/**
 * sets the observer for updating the limits and values for variable sets
 * when recalling variable sets
 * @param obs
 * @return the old observer
 */
public Observer SetRecallObserver(Observer obs) {
	Observer retval=iRecallObserver;
	iRecallObserver=obs;
	return retval;
}

/*********************************************************************
 * Protected/frame methods
 *
 *
 *********************************************************************/

/*---------------------------------------------------------------------------*/

Object GetV (String key, String what) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		return elem.get (what);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}

/** *******************************************************************
 * asynch support
 * 
 ** *******************************************************************/
/**
 * checks whether the params or the value of the key contain "<jp." names
 * @param key
 * @return
 */
public boolean NeedJPs (String key) {
	boolean retval=false;
	String sea="<jp.";

	Hashtable elem = (Hashtable)iEnv.get (key);

	if (elem != null) {
		Hashtable params=(Hashtable)elem.get ("Params");

		if (params!=null) {
			Iterator it=params.values().iterator();
			Object v;
			// Only String params are searched, and the loop stops at the first hit. The value is
			// checked only if no param matched.
			while (
				(retval==false) && // first has priority
				it.hasNext()
			) {
				v=it.next();
				if (v instanceof String) {
					retval=(((String)v).indexOf (sea)>=0);
				}
			}
		}
		if(retval==false){
			Object v=elem.get (sValue);
			if(v!=null && v instanceof String){
				retval=(((String)v).indexOf (sea)>=0);
			}
		}
	}
	return retval;
}

/**
 * increments the value for key
 * @param key
 * @return
 */
public synchronized Integer Increment (String key) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
	return Crement (key, 1);
}
/**
 * decrements the value for key
 * @param key
 * @return
 */
public synchronized Integer Decrement (String key) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
	return Crement (key, -1);
}
/**
 * @param key
 * @param diff 1 for increment, -1 for decrement, other values ...
 * @return
 */
private synchronized Integer Crement (String key, int diff) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
	// The key must hold an Integer value; number types get 0 from Define. Integer.MAX_VALUE plus 1
	// wraps to Integer.MIN_VALUE.
	Integer v=(Integer)GetV (key, sValue);
	Integer newV=new Integer (v.intValue ()+diff);
	SetValue (key, newV);
	return newV;
}

/**
 * sets a type handler.
 * type handlery return a resolved string.
 */

private void SetTypeHandler (String key, T_ITypeHandler typeHandler) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		elem.put (sTypeHandler, typeHandler);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * Sets a default lookup handler in the hashtable
 * lookup handler fill the value who attained by the key.
 */

private void SetLookupHandler (String key, Byte lookup) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		T_ILookupHandler lh=new TGenericLookupHandler (lookup, this);
		boolean remVal=false;
		// Only the cached server query drops the current value, so it is looked up again. The
		// uncached variant and other lookups keep it.
		if (sServerQuery.equals (lookup)) {
			remVal=true;
		}
		SetLookupHandler (key, lh, remVal);
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * this method sets a lookup handler in the hashtable
 * lookup handler fill the value who attained by the key.
 */

private void SetLookupHandler (String key, T_ILookupHandler lookupHandler, boolean RemoveValue)
	throws T_ENoSuchKeyException {

	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		elem.put (sLookupHandler, lookupHandler);
		if (RemoveValue) {
			elem.remove (sValue); // e.g. Pi changed
		}
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * sets the lookup/source to remote
 */
public void SetServerQuery (
	String key,
	boolean cached, String host, String server, String method,
	Object p1,
	Object p2,
	Object p3) throws T_ENoSuchKeyException {
	Hashtable Pis=new Hashtable(4);
	// Null parameters are left out, so P2 may be present without P1.
	if(p1!=null){
		Pis.put("P1",p1);
	}
	if(p2!=null){
		Pis.put("P2",p2);
	}
	if(p3!=null){
		Pis.put("P3",p3);
	}
	SetServerQuery (key, cached, host, server, method, Pis);
}
private void SetServerQuery (
	String key,
	boolean cached, String host, String server, String method,
	Hashtable params) throws T_ENoSuchKeyException {
	Hashtable elem = (Hashtable)iEnv.get (key);
	if (elem != null) {
		if (host!=null) {
			elem.put ("Host", host);
		}
		elem.put ("Server", server);
		elem.put ("Method", method);
		// An empty params table leaves any earlier Params in place, and a null host keeps the
		// earlier Host.
		if ((params!=null) && (params.size()>0)) {
			elem.put ("Params", params);
		}
		SetLookupHandler (key, (cached ? sServerQuery : sServerQueryNoCache));
	} else {
		throw new T_ENoSuchKeyException (key);
	}
}
/**
 * Resolves string.
 *
 * @param st => string containing names as <key/>
 * @return  String => resolved string, unresolved names are kept
 */
public String Resolve (String st) {
	// Finds the innermost name: the first "/>" and the last "<" before it. The text before the
	// token holds no "/>", so only the rest after it is resolved recursively. A value returned for
	// the token is resolved again inside ResolveToken. Example: "a<x/>b", with x resolving to "1",
	// gives "a" + "1" + Resolve("b") = "a1b".
	int [] tk=FindNextTokenToResolve (st);
	if (tk==null) {
		return st;
	}
	StringBuffer buf=new StringBuffer (st.length ()*2+5); // Estimate memory usage.

	buf.append (st.substring (0, tk [0]));
	buf.append (ResolveToken (st.substring (tk [0]+sBTokenLen, tk [1])));
	buf.append (Resolve (st.substring (tk [1]+sETokenLen)));
	return buf.toString ();

}
/**
 * resolves as a url
 * see setTypeUI for handling of these stranges "URL variables"
 * @param url
 * @return null if not fully resolved or no valid url
 */
public BG_TURL ResolveAsURL (String url){
	BG_TURL retval=null;
	String resolved=Resolve(url);
	if (IsFullyResolved(resolved)){
		retval=AsURL2(resolved);
	}
	return retval;
}

/**
 * method is static
 * @param url (must be fully resolved)
 * @return may be null if url is nothing with any scheme or host or path, e.g. url=""
 */
public static BG_TURL AsURL2 (String url){
	BG_TURL retval=null;
	String resUrl=PrepareToAsURL (url);
	String prefix="file://";
	// Only the part after the scheme prefix is passed to ToHex. A leading "//" without a scheme is
	// treated as a file URL.
	if (resUrl.startsWith (prefix)) { // because / must not be added so url starts with file:///
		resUrl=prefix+BG_TURL.ToHex (resUrl.substring (prefix.length ()));
	} else if(resUrl.startsWith ("//")) {
		resUrl="file:"+ BG_TURL.ToHex (resUrl);
	}
	// A string the BG_TURL constructor rejects gives null instead of an exception.
	try{
		retval=new BG_TURL(resUrl);
	}catch(Exception e){
		//
	}
	return retval;
}
/**
 * resolves an object
 * @param url unresolved with all the tokens ... 
 * @return the given url if resolving is incomplete, unchanged or fails
 * match with IsFullyResolved(BG_TURL) 
 */
public BG_TURL Resolve(BG_TURL url){
	BG_TURL retval=null;
	String toResolve=url.toString2();
	String resolved=Resolve(toResolve);

	// The same url object is returned when any name stays unresolved, when resolving changed
	// nothing, or when the resolved text cannot be parsed.
	if(IsFullyResolved(resolved)==false){
		retval=url;
	} else {
		if (toResolve.equals (resolved)) {
			retval=url;
		} else {
			try {
				retval=BG_TURL.FromString2(resolved);
			} catch (Exception e) {
				if (iDebugLevel>=1) {
					e.printStackTrace ();
				}
				retval=url;
			}
		}
	}
	return retval;
}
/**
 * check if string contains unresolved tokens
 * @param st
 * @return false if partially resolved
 */
public static boolean IsFullyResolved(String st){
	int []rt=FindNextTokenToResolve(st);
	return rt==null;
}
public static boolean IsFullyResolved(BG_TURL url){
	// Only host and path are checked. A null url counts as not resolved.
	if ((url!=null)&& IsFullyResolved(url.GetHost())) {
		return IsFullyResolved(url.GetPath());
	} else {
		return false;
	}
 
}
/**
 * @param st "strings containing <Xy/>" or null is NOT changed
 * @return
 */
public static String OmitUnResolved(String st){
	String retval=st;
	if(st==null){
		return retval;
	}
	StringBuffer buf=new StringBuffer(retval.length());
	int [] rt;
	// iterate
	while ((rt=FindNextTokenToResolve(retval))!=null) {
		buf.setLength(0);
		buf.append(retval.substring(0,rt[0]));
		buf.append(retval.substring(rt[1]+sETokenLen));
		retval=buf.toString();
	}
	return retval;
}
/**
 * Resolves a fragment string in <...> (contained in Token)
 * handles the attributes format="...", elem="...", extract="..." and regex="..."
 *
 * @param st => string to be resolved
 * @return String => String resolved String
 * @error returns "<st/>" if it is not resolved
 */
private String ResolveToken (String st) {

	String retval=null;
	boolean resolved=false;
	String key=null;
	String fmt=null;
	String elem=null;
	String extr=null;
	String regex=null;
	String toparse=null;

	// The key ends at the last space before the first '='. Everything after that space is parsed
	// for attributes. Example: "Name format=\"%05d\"" gives key "Name" and toparse
	// "format=\"%05d\"". Without '=', the whole text is the key, spaces included.
	int idx1=st.indexOf ('=');
	int idx=-1;
	if (idx1>0) {
		idx=st.indexOf (' ');
		int lastSpace;
		if (idx>idx1) {
			// handled just one Name
		} else {
			lastSpace=idx;
			while (((lastSpace=st.indexOf (' ', idx+1))>idx) && (lastSpace<idx1)) {
				idx=lastSpace;
			}
		}
	}
	if (idx>0) {
		key=st.substring (0, idx);
		toparse=st.substring (idx+1);
	} else {
		key=st;
	}

	if (toparse!=null) {
		// Each attribute found is cut out of toparse, in the order format, elem, extract, regex. A
		// value cannot contain a double quote, and an attribute without a closing quote is
		// ignored.
		String search="format=\"";
		idx=toparse.indexOf (search);
		if (idx>=0) {
			int idx2=toparse.indexOf ('\"', idx+search.length ());
			if (idx2>=0) {
				fmt=toparse.substring (idx+search.length (),idx2);
				String t=toparse.substring (0,idx)+
					toparse.substring (idx2+1);
				toparse=t;
			}
		}
		search="elem=\"";
		idx=toparse.indexOf (search);
		if (idx>=0) {
			int idx2=toparse.indexOf ('\"', idx+search.length ());
			if (idx2>=0) {
				elem=toparse.substring (idx+search.length (),idx2);
				String t=toparse.substring (0,idx)+
					toparse.substring (idx2+1);
				toparse=t;
			}
		}
		search="extract=\"";
		idx=toparse.indexOf (search);
		if (idx>=0) {
			int idx2=toparse.indexOf ('\"', idx+search.length ());
			if (idx2>=0) {
				extr=toparse.substring (idx+search.length (),idx2);
				String t=toparse.substring (0,idx)+
					toparse.substring (idx2+1);
				toparse=t;
			}
		}
		search="regex=\"";
		idx=toparse.indexOf (search);
		if (idx>=0) {
			int idx2=toparse.indexOf ('\"', idx+search.length ());
			if (idx2>=0) {
				regex=toparse.substring (idx+search.length (),idx2);
				String t=toparse.substring (0,idx)+
					toparse.substring (idx2+1);
				toparse=t;
			}
		}

	}

	Hashtable templ=((key!=null) ? (Hashtable)iEnv.get (key) : null);
	if (templ != null) {
		boolean enb=IsCategoryEnabledForResolving ((String)templ.get (sCategory));
		if (enb) {

			// Global user handlers take precedence over the key's own handlers. When the global
			// one answers null, the key's own handler is asked.
			T_ILookupHandler lh=iGlobalUserLH;
			T_ITypeHandler th=iGlobalUserTH;

			T_ILookupHandler lh1=(T_ILookupHandler)templ.get (sLookupHandler);
			T_ITypeHandler th1=(T_ITypeHandler)templ.get (sTypeHandler);

			if (lh==null)
				lh=lh1;
			if (th==null)
				th=th1;

			// Both a lookup and a type handler are needed. Otherwise the problem is logged at
			// level 0 and the token is kept.
			if ((lh != null)&& (th != null)) {
				// get the value
				try {
					String oldFmt=null;
					String oldJFmt=null;
					try {
						Object val=null;
						if(iGlobalUserLH!=null){
							val=iGlobalUserLH.Lookup(key,this);
						}
						if((val==null) && (lh1!=null)){
							val=lh1.Lookup (key,this);
						}
						DBG (2,"Lookup for Template:",key+":",(val!=null ? val.toString () : null));
						// A format attribute overrides the stored format only for this call.
						// SetFormat drops the JFormat, so the finally block restores JFormat or
						// Format, or removes the temporary Format when neither existed.
						if (fmt!=null) {
							oldFmt=(String)GetV (key, sFormat);
							oldJFmt=(String)GetV (key, sJFormat);
							SetFormat (key, fmt);
						}
						if(iGlobalUserTH!=null){
							retval=iGlobalUserTH.Handle (key, this, val);
						}
						if (retval==null && (th1!=null)) {
							retval=th1.Handle (key, this, val);
						}
						DBG (2,"TypeHandling for Template:",key+":",(retval!=null ? retval.toString () : null));
					} finally {
						// restore the format of the key
						try {
							if(oldJFmt!=null){
								SetJFormat (key, oldJFmt);
							} else if(oldFmt!=null){
								SetFormat (key, oldFmt);
							} else if(fmt!=null){
								((Hashtable)iEnv.get (key)).remove (sFormat);
							}
						} catch (Throwable e) {
							// ignore
						}
					}
					if (retval!=null) {
						resolved=true;
					}
				} catch (Exception e) {
					if (iDebugLevel>=1) {
						e.printStackTrace ();
					}
					// resolved stays false here, so the token is put back unchanged as "<st/>"
					// below.
					retval=st;
				}
			} else {
				if (lh==null) {
					DBG (0,"Template:",key," no lookup handler");
				}
				if (th==null) {
					DBG (0,"Template:",key," no type handler");
				}
			}
			// The stored elem, extract and regex are used only when the token gave none.
			try {
				if (elem==null) {
					elem=GetElem (key);
				}
				if (extr==null) {
					extr=GetExtract (key);
				}
				if (regex==null) {
					regex=GetRegEx (key);
				}
			} catch (Exception e) {
				// e
			}
		} else {
			DBG (1,"key disabled for resolving:",key,"");
		}
	} else {
		DBG (1,"Template not found:",key,"");
	}
	// Order matters. Nested names in the value are resolved first, then regex, elem and extract
	// are applied, each to the previous result.
	if (resolved) {
		retval=Resolve (retval);
		if (regex != null) {
			retval=ApplyRegEx (retval, regex);
		}
		if (elem != null) {
			retval=ApplyElem (retval, elem);
		}
		if (extr != null) {
			retval=ApplyExtr (retval, extr);
		}
	} else {
		retval=sBToken+st+sEToken;
	}
	return retval;
}
private static int [] FindNextTokenToResolve(String st){
	int [] retval=null;

	int en=st.indexOf (sEToken);
	if (en>0) {
		int bg=st.lastIndexOf (sBToken,en);
		if (bg>=0) {
			retval=new int [2];
			retval [0]=bg;
			retval [1]=en;
		}
	}
	return retval;
}
/**
 * sets the debug level
 * 0=critical
 * 1=error
 * 2=all
 *  
 */
public void SetDebugLevel (int lvl) {
	iDebugLevel=lvl;
}
/**
 * gets the debug level
 * 0=critical
 * 1=error
 * 2=all
 * @return lvl
 */
public int GetDebugLevel () {
	return iDebugLevel;
}
private void DBG (int lvl, String st1,String st2, String st3) {
	// A message prints when lvl is at most the current level, so level 0 messages print unless the
	// level is set below 0.
	if (lvl>iDebugLevel) {
		return;
	}
	System.out.print (st1);
	System.out.print (st2);
	System.out.println (st3);
}
/**
 * omits ':', '<' and '>' in the path behind the host and the first path part
 * @param url
 */
private static String PrepareToAsURL(String url){
	String retval=url;
	int idx=retval.indexOf ("//");
	if (idx>0) {
		idx=retval.indexOf ('/',idx+2);
		if (idx>0) {
			int idx2=retval.indexOf ('/',idx+1);
			if (idx2>0) {
				retval=retval.substring (0,idx2+1)+OmitChars (retval.substring (idx2+1), ":<>");
			}
		}
	}
	return retval;
}
/**
 * omits chars from a string
 * @param toOmit (e. g. ":")
 * @param st the string
 * @return string may be the same as st with all the chars being omitted or a now obj
 */
public static String OmitChars (String st, String toOmit) {
	String retval=st;
	StringBuffer buf=null;
	int i;

	for (i=0;i<st.length ();i++) {
		char ch=st.charAt (i);
		if (toOmit.indexOf (ch)>=0) {

			// The buffer is created only at the first omitted character, copying the part before
			// it. With nothing to omit, st itself is returned.
			if (buf==null) {
				buf=new StringBuffer (st.length ());
				buf.append (st.substring (0, i)); // the big part ...
			}
		} else {
			if (buf!=null) {
				buf.append (ch);
			}
		}
	}
	return (buf==null ? retval : buf.toString ());
}
private static String ApplyElem (String st,String elem) {
	String retval="";
	try {
		// elem is "delimiter,index", split at the last comma, so the delimiter may itself be a
		// comma (",,2"). Only the first delimiter character is used, and a negative index means 0.
		int idx=elem.lastIndexOf (",");
		String delim=elem.substring (0, idx);
		int nr=Integer.valueOf (elem.substring (idx+1)).intValue ();
		if (delim.length ()>1) {
			delim=delim.substring (0,1);
		}
		if (nr<0) {
			nr=0;
		}
		String v;
		boolean isDelim;
		int val=0; // counts values since the last delimiter
		int i=0;
		// Delimiters are returned as tokens so that empty fields count. A delimiter right after a
		// value only closes it, while a second delimiter yields "". Example: "a;;c" with ";,2"
		// gives fields "a", "", "c" and returns "c". An index past the last field returns "".
		StringTokenizer tok=new StringTokenizer (st, delim, true);
		while (tok.hasMoreTokens ()) {
			v=tok.nextToken ();
			isDelim=(delim.indexOf (v)>=0);
			if (isDelim) {
				if (val>0) {
					val=0;
					continue;
				} else {
					v="";
				}
			} else {
				val++;
			}
			if (nr==i) {
				retval=v;
				break;
			}
			i++;
		}
	} catch (Throwable e) {
		e.printStackTrace ();
		retval=st;
	}
	return retval;
}
private static String ApplyExtr (String st,String extr) {
	String retval="";
	try {
		// extract is "start,length". A start below 0 becomes 0, a negative length takes the rest,
		// length 0 gives "", and the end is clipped. Example: "abcdef" with "2,3" gives "cde". A
		// start at or past the end gives "".
		int idx=extr.lastIndexOf (",");
		int start=Integer.valueOf (extr.substring (0, idx)).intValue ();
		int len=Integer.valueOf (extr.substring (idx+1)).intValue ();
		if (start<0)
			start=0;
		if (start<st.length ()) {
			if (len<0) {
				retval=st.substring (start);
			} else if (len>0) {
				int en=start+len;
				if (en>st.length ()) {
					en=st.length ();
				}
				retval=st.substring (start,en);
			}
		}
	} catch (Throwable e) {
		e.printStackTrace ();
		retval=st;
	}
	return retval;
}
private String ApplyRegEx (String st,String regex) {
	String retval="";
	// The pattern may itself contain names, which are resolved first. The whole value must match,
	// and group 1 is returned. No match gives "". A pattern without a group throws inside the try,
	// and st is returned unchanged.
	if (!IsFullyResolved (regex)) {
		regex=Resolve (regex);
	}
	try {
		Pattern p=Pattern.compile (regex);
		Matcher m=p.matcher (st);
		if (m.matches ()) {
			retval=m.group (1); // use the first subexpr
		}
	} catch (Throwable e) {
		e.printStackTrace ();
		retval=st;
	}
	return retval;
}


/*********************************************************************
 * public user-methods
 *
 *********************************************************************/

public String GetVisibility (String name) {
	// default: visible
	return "1";
}
public String GetUserInfo (String name) {
	// default: nix
	return null;
}
public String GetUserDescription (String name) {
	// default: nix
	return null;
}


}  // end class
