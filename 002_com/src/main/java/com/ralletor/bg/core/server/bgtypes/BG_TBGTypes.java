package com.ralletor.bg.core.server.bgtypes;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Fields of the BGTypes class.
 */

public abstract class BG_TBGTypes {

	/**
	   * Version of the BGTypes library.
	   */
	public final static int sVersion = 1;

	/**
	   * Revision of the BGTypes library.
	   */
	public final static int sRevision = 0;

	/**
	   * No more fields.
	   */
	public static final byte sType_TNull = 0;

	/**
	   * TInt8-field and indicator.
	   */
	public static final byte sType_TInt8 = 1;

	/**
	   * TInt16-field and indicator.
	   */
	public static final byte sType_TInt16 = 2;

	/**
	   * TInt32-field and indicator.
	   */
	public static final byte sType_TInt32 = 3;

	/**
	   * TInt64-field and indicator.
	   */
	public static final byte sType_TInt64 = 4;

	/**
	   * TUInt8-field and indicator.
	   */
	public static final byte sType_TUInt8 = 5;

	/**
	   * TUInt16-field and indicator.
	   */
	public static final byte sType_TUInt16 = 6;

	/**
	   * TUInt32-field and indicator.
	   */
	public static final byte sType_TUInt32 = 7;

	/**
	   * TUInt64-field and indicator.
	   */
	public static final byte sType_TUInt64 = 8;

	/**
	   * TBool-field and indicator.
	   */
	public static final byte sType_TBool = 9;

	/**
	   * TChar-field and indicator.
	   */
	public static final byte sType_TChar = 10;

	/**
	   * TFloat-field and indicator.
	   */
	public static final byte sType_TFloat = 11;

	/**
	   * TDouble-field and indicator.
	   */
	public static final byte sType_TDouble = 12;

	/**
	   * IPackable-field and indicator.
	   */
	public static final byte sType_IPackable = 13;

	/**
	   * Superclass.
	   */
	public static final byte sType_Superclass = 14;

	/**
	   * Raw data.
	   */
	public static final byte sType_Raw = 15;

	/**
	   * TAny-field and indicator.
	   */
	public static final byte sType_TAny = 64;

	/**
	   * TString-field and indicator.
	   */
	public static final byte sType_TString = 65;

	/**
	   * TFileInfo-field and indicator.
	   */
	public static final byte sType_TFileInfo = 66;

	/**
	   * TURL-field and indicator.
	   */
	public static final byte sType_TURL = 67;

	/**
	   * TUserInfo-field and indicator.
	   */
	public static final byte sType_TUserInfo = 68;

	/**
	   * TDict-field and indicator.
	   */
	public static final byte sType_TDict = 69;

	/**
	   * TArray-field and indicator.
	   */
	public static final byte sType_TArray = 70;

	/**
	   * TList-field and indicator.
	   */
	public static final byte sType_TList = 71;

	/**
	   * TTime-field and indicator.
	   */
	public static final byte sType_TTime = 72;

	/**
	   * TTree-field and indicator.
	   */
	public static final byte sType_TTree = 73;

	/**
	   * Marks the end of a packable object.
	   */
	public static final byte sType_EndOfPackable = -1;

	/**
	   * Any indicator for illegal type.
	   */
	public static final byte sAnyType_Illegal = 0;

	/**
	   * Any indicator for Java <i>null</i> type.
	   */
	public static final byte sAnyType_Null = 1;

	/**
	   * Any indicator for <i>TInt8</i> type.
	   */
	public static final byte sAnyType_TInt8 = 2;

	/**
	   * Any indicator for <i>TInt16</i> type.
	   */
	public static final byte sAnyType_TInt16 = 3;

	/**
	   * Any indicator for <i>TInt32</i> type.
	   */
	public static final byte sAnyType_TInt32 = 4;

	/**
	   * Any indicator for <i>TInt64</i> type.
	   */
	public static final byte sAnyType_TInt64 = 5;

	/**
	   * Any indicator for <i>TUInt8</i> type.
	   */
	public static final byte sAnyType_TUInt8 = 6;

	/**
	   * Any indicator for <i>TUInt16</i> type.
	   */
	public static final byte sAnyType_TUInt16 = 7;

	/**
	   * Any indicator for <i>TUInt32</i> type.
	   */
	public static final byte sAnyType_TUInt32 = 8;

	/**
	   * Any indicator for <i>TUInt64</i> type.
	   */
	public static final byte sAnyType_TUInt64 = 9;

	/**
	   * Any indicator for <i>TBool</i> type.
	   */
	public static final byte sAnyType_TBool = 10;

	/**
	   * Any indicator for <i>TChar</i> type.
	   */
	public static final byte sAnyType_TChar = 11;

	/**
	   * Any indicator for <i>TFloat</i> type.
	   */
	public static final byte sAnyType_TFloat = 12;

	/**
	   * Any indicator for <i>TDouble</i> type.
	   */
	public static final byte sAnyType_TDouble = 13;

	/**
	   * Any indicator for interface is pointer to BG_CTObject.
	   * The pointer type is specified with the Any.
	   */
	public static final byte sAnyType_TPointer = 14;

	/**
	   * Any indicator for interfaceC is pointer to BG_CTObject.
	   * The pointer type is specified with the Any.
	   */
	public static final byte sAnyType_TCPointer = 15;

	/**
	   * Any indicator for interface.
	   * The interface is not packed and no id is sent.
	   */
	public static final byte sAnyType_InterfacePtr = 16;

	/**
	   * Any indicator for interface.
	   * The interface is not packed and no id is sent.
	   */
	public static final byte sAnyType_CInterfacePtr = 17;

	/**
	   * Any indicator for IPackable objects
	   * (i.e. objects derived from BG_TObject).
	   */
	public static final byte sAnyType_IPackable = 18;

	/**
	   * The first Human Readable character.
	   */
	public final static int sType_BegOfHumanReadable = '{';

	/**
	   * The last Human Readable character.
	   */
	public final static int sType_EndOfHumanReadable = '}';

	/**
	   * The first Human Readable character (String format).
	   */
	public final static String sType_BegOfHumanReadableS = "{";

	/**
	   * The last Human Readable character (String format).
	   */
	public final static String sType_EndOfHumanReadableS = "}";

	/**
	 * The package name of the BGTypes classes.
	 */
	public static final String sPackage = "com.ralletor.bg.core.server.bgtypes."; //$NON-NLS-N$

	/**
	   * Internal table used for AnyType determination.
	   */
	private static Hashtable sAnyTypes;

	/**
	   * Internal table used for BG_TIndex to find registered classes
	   * which do not belong to the default JAPI package.
	   */
	private static Hashtable<String, String> sPackageTypes;

	static {
	  // These prefixes are joined with simple class names so that each key below is the fully
	  // qualified name that Class.getName() returns.
	  final String JavaLang = "java.lang.";
	  final String JavaUtil = "java.util.";

	  // Maps an exact runtime class name to its Any type byte. Keys are matched exactly, so a
	  // subclass of a listed class is not found here.
	  sAnyTypes = new Hashtable(16);
	  sAnyTypes.put("com.ralletor.bg.core.server.bgtypes.BG_TUInt8" , new Byte(sAnyType_TUInt8));
	  sAnyTypes.put("com.ralletor.bg.core.server.bgtypes.BG_TUInt16", new Byte(sAnyType_TUInt16));
	  sAnyTypes.put("com.ralletor.bg.core.server.bgtypes.BG_TUInt32", new Byte(sAnyType_TUInt32));
	  sAnyTypes.put("com.ralletor.bg.core.server.bgtypes.BG_TUInt64", new Byte(sAnyType_TUInt64));
	  sAnyTypes.put(JavaLang + "Byte"     , new Byte(sAnyType_TInt8));
	  sAnyTypes.put(JavaLang + "Short"    , new Byte(sAnyType_TInt16));
	  sAnyTypes.put(JavaLang + "Integer"  , new Byte(sAnyType_TInt32));
	  sAnyTypes.put(JavaLang + "Long"     , new Byte(sAnyType_TInt64));
	  sAnyTypes.put(JavaLang + "Boolean"  , new Byte(sAnyType_TBool));
	  sAnyTypes.put(JavaLang + "Character", new Byte(sAnyType_TChar));
	  sAnyTypes.put(JavaLang + "Float"    , new Byte(sAnyType_TFloat));
	  sAnyTypes.put(JavaLang + "Double"   , new Byte(sAnyType_TDouble));
	  // GetAnyTypeForClass rewrites every List to the Vector name and every Map to the Hashtable
	  // name, so these two entries cover all lists and maps.
	  sAnyTypes.put(JavaUtil + "Hashtable", new Byte(sAnyType_IPackable));
	  sAnyTypes.put(JavaUtil + "Vector"   , new Byte(sAnyType_IPackable));
	  sAnyTypes.put(JavaLang + "String"   , new Byte(sAnyType_IPackable));

	  // Because java.util.Date is listed here, a plain Date is always packable. Only Date
	  // subclasses depend on SetStreamAnyDateClass.
	  sAnyTypes.put(JavaUtil + "Date", new Byte(sAnyType_IPackable));

	  // Maps a simple type name to the package prefix used to build its class name. Names missing
	  // from this table fall back to sPackage.
	  sPackageTypes = new Hashtable<String, String>(10);

	  // Register available BGTypes (types that are not registered here
	  // are looked up in the default package)
		RegisterBGType("CFS_TLink", "com.ralletor.bg.core.server.configserver."); //$NON-NLS-N$
		RegisterBGType("AT_TTicket", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TInfo", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TPublicParameterGroup", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TPublicParameter", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TRestrictedValue", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TSimpleType", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TUnitType", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TRPCType", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TURLType", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TListType", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TCustomSettingsType", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TInkSelectionType", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("AT_TPopupType", "com.ralletor.bg.core.server.ticket."); //$NON-NLS-N$
		RegisterBGType("DB_TFilter", "com.ralletor.bg.core.server.gen.db."); //$NON-NLS-N$
		RegisterBGType("DB_TFilterSet", "com.ralletor.bg.core.server.gen.db."); //$NON-NLS-N$
		RegisterBGType("DB_TOrderBy", "com.ralletor.bg.core.server.gen.db."); //$NON-NLS-N$
		RegisterBGType("M_TMsg", "com.ralletor.bg.core.server.gen.mail."); //$NON-NLS-N$
		RegisterBGType("M_TBytesDataSource", "com.ralletor.bg.core.server.gen.mail."); //$NON-NLS-N$
		RegisterBGType("J_TJobWrapper", "com.ralletor.bg.core.server.elm.job."); //$NON-NLS-N$
		RegisterBGType("J_TOrderWrapper", "com.ralletor.bg.core.server.elm.job."); //$NON-NLS-N$
		RegisterBGType("J_TCatWrapper", "com.ralletor.bg.core.server.elm.job."); //$NON-NLS-N$
		RegisterBGType("J_TJobParamWrapper", "com.ralletor.bg.core.server.elm.job."); //$NON-NLS-N$
		RegisterBGType("J_TInkWrapper", "com.ralletor.bg.core.server.elm.job."); //$NON-NLS-N$
		RegisterBGType("J_TCustomerWrapper", "com.ralletor.bg.core.server.elm.job."); //$NON-NLS-N$
		RegisterBGType("TD_TTodoWrapper", "com.ralletor.bg.core.server.todo.todoserver."); //$NON-NLS-N$
		RegisterBGType("MS_TWrapper", "com.ralletor.bg.core.server.elm.ms."); //$NON-NLS-N$
		RegisterBGType("MS_TNameWrapper", "com.ralletor.bg.core.server.elm.ms."); //$NON-NLS-N$
		RegisterBGType("PL_TPlateSepWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph."); //$NON-NLS-N$
		RegisterBGType("PL_TFlexoPlateWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph."); //$NON-NLS-N$
		RegisterBGType("MQ_TQEntryWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph."); //$NON-NLS-N$
		RegisterBGType("MQ_TMQWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph."); //$NON-NLS-N$
		RegisterBGType("MQ_TMQSizeWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph."); //$NON-NLS-N$
		RegisterBGType("BUC_TPoint", "com.dorviza.server.buc.clt."); //$NON-NLS-N$
		RegisterBGType("BUC_TAuth", "com.dorviza.server.buc.clt."); //$NON-NLS-N$
		RegisterBGType("SD_TJob", "com.dorviza.server.snd.clt."); //$NON-NLS-N$
		RegisterBGType("SD_TNestingSetting", "com.dorviza.server.snd.clt."); //$NON-NLS-N$
		RegisterBGType("SD_TStockEntry", "com.dorviza.server.snd.clt."); //$NON-NLS-N$
		RegisterBGType("SD_THis2Entry", "com.dorviza.server.snd.clt."); //$NON-NLS-N$
		RegisterBGType("DEV_TDevice", "com.dorviza.server.dev.clt."); //$NON-NLS-N$
		RegisterBGType("NTF_TFTPFile", "com.ralletor.bg.core.server.notify.server."); //$NON-NLS-N$
		RegisterBGType("EntityBag", "com.ralletor.bg.core.server.products.bs.entity."); //$NON-NLS-N$
		// The package here has no trailing separator. RegisterBGType appends ".", so the lookup
		// still builds "com.ralletor.bg.core.server.products.bs.session.ProductFilter".
		RegisterBGType("ProductFilter", "com.ralletor.bg.core.server.products.bs.session"); //$NON-NLS-N$
		RegisterBGType("P_TStatus", "com.ralletor.bg.core.server.products.bs.entity."); //$NON-NLS-N$
		RegisterBGType("DefaultInkSettings", "com.ralletor.bg.core.server.products.bs.entity."); //$NON-NLS-N$
		RegisterBGType("WF_TWFTokenWrapper", "com.dorviza.wf.eng."); //$NON-NLS-N$
		RegisterBGType("WF_TWFTokenData", "com.dorviza.wf.eng."); //$NON-NLS-N$
		RegisterBGType("BG_TStringRule", "com.dorviza.core.predicate."); //$NON-NLS-N$
		RegisterBGType("BG_TDateRule", "com.dorviza.core.predicate."); //$NON-NLS-N$
		RegisterBGType("BG_TChoiceRule", "com.dorviza.core.predicate."); //$NON-NLS-N$
		RegisterBGType("BG_TCompoundChoiceRule", "com.dorviza.core.predicate."); //$NON-NLS-N$
		RegisterBGType("BG_TURLRule", "com.dorviza.core.predicate."); //$NON-NLS-N$
		RegisterBGType("BG_TMeasureRule", "com.dorviza.core.predicate."); //$NON-NLS-N$
		RegisterBGType("BG_TComparisonPredicate", "com.dorviza.core.predicate."); //$NON-NLS-N$
		RegisterBGType("BG_TCompoundPredicate", "com.dorviza.core.predicate."); //$NON-NLS-N$
		RegisterBGType("BG_TExistsPredicate", "com.dorviza.core.predicate."); //$NON-NLS-N$
		RegisterBGType("BG_TSmartNameRule", "com.dorviza.core.predicate."); //$NON-NLS-N$
		// A prefix ending in "$" builds the binary name of a nested class, for example
		// "...BGM_TProxy$BGM_EException". Class.forName needs this form, and a "." would not load
		// the class.
		RegisterBGType("BGM_EException", "com.ralletor.bg.core.server.bgmware.BGM_TProxy$"); //$NON-NLS-N$
		RegisterBGType("BGM_ECannotChangeService", "com.ralletor.bg.core.server.bgmware.BGM_TProxy$"); //$NON-NLS-N$
		RegisterBGType("BGM_ECannotChangePassword", "com.ralletor.bg.core.server.bgmware.BGM_TProxy$"); //$NON-NLS-N$
		RegisterBGType("BGM_ECannotQueryService", "com.ralletor.bg.core.server.bgmware.BGM_TProxy$"); //$NON-NLS-N$
		RegisterBGType("BGM_EServerNotFound", "com.ralletor.bg.core.server.bgmware.BGM_TProxy$"); //$NON-NLS-N$
		RegisterBGType("BGM_EServerCouldNotStart", "com.ralletor.bg.core.server.bgmware.BGM_TProxy$"); //$NON-NLS-N$
		RegisterBGType("BGM_EShutdownInProgress", "com.ralletor.bg.core.server.bgmware.BGM_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CFS_EConfigException", "com.ralletor.bg.core.server.configserver.CFS_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CFS_EIllegalPath", "com.ralletor.bg.core.server.configserver.CFS_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CFS_EValueNotSet", "com.ralletor.bg.core.server.configserver.CFS_TProxy$"); //$NON-NLS-N$
		RegisterBGType("Logon_EException", "com.ralletor.bg.core.server.logonsrv.Logon_TProxy$"); //$NON-NLS-N$
		RegisterBGType("BG_ECouldNotCreateUser", "com.ralletor.bg.core.server.logonsrv.Logon_TProxy$"); //$NON-NLS-N$
		RegisterBGType("BG_EFileInfoException", "com.ralletor.bg.core.server.fileserver.FS_TProxy$"); //$NON-NLS-N$
		RegisterBGType("BG_ECouldNotGetFileInfo", "com.ralletor.bg.core.server.fileserver.FS_TProxy$"); //$NON-NLS-N$
		RegisterBGType("STAG_EException", "com.dorviza.server.storeagent.client.STAG_TProxy$"); //$NON-NLS-N$
		RegisterBGType("STAG_EDownloadFailed", "com.dorviza.server.storeagent.client.STAG_TProxy$"); //$NON-NLS-N$
		RegisterBGType("STAG_EInstallFailed", "com.dorviza.server.storeagent.client.STAG_TProxy$"); //$NON-NLS-N$
		RegisterBGType("STAG_ENoInternetAccess", "com.dorviza.server.storeagent.client.STAG_TProxy$"); //$NON-NLS-N$
		RegisterBGType("STAG_EStoreDown", "com.dorviza.server.storeagent.client.STAG_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CW_EException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CW_EAccessDeniedException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CW_EAccountDisabledException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CW_EAccountLockedOutException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CW_EAccountExpiredException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CW_ELogonFailureException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$"); //$NON-NLS-N$
		RegisterBGType("CW_EUnknownHostException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$"); //$NON-NLS-N$
		RegisterBGType("AT_ETicketException", "com.ralletor.bg.core.server.ticket.AT_TProxy$"); //$NON-NLS-N$
		RegisterBGType("AT_EIllegalPath", "com.ralletor.bg.core.server.ticket.AT_TProxy$"); //$NON-NLS-N$
		RegisterBGType("AT_ENoSuchTicket", "com.ralletor.bg.core.server.ticket.AT_TProxy$"); //$NON-NLS-N$

	  // These fields are declared below this block without initializers, so these assignments stay
	  // in effect. Adding an initializer to those declarations would run after this block and
	  // overwrite them.
	  sInternKeyStringsForClass = new Vector<String>(5);
	  // By default classes load through this class's own loader. SetClassLoader can replace it
	  // afterwards.
	  iClassLoader = BG_TBGTypes.class.getClassLoader();
	}

	/**
	   * Internal Vector used by some classes to keep pure have intern key strings
	   * (i.e. strings are allocated in Hashtable without intern()
	   * => need to be indexed the same).
	   */
	private static Vector<String> sInternKeyStringsForClass;

	/**
	   * The ClassLoader to be used for Class loading.
	   */
	private static ClassLoader iClassLoader;

	/**
	   * Register BG_Types which are not part of this package.
	   * @param name the (class)name of the type
	   * @param pck the packagename of the type
	   */
	public static final void RegisterBGType(String name, String pck) {
	  // A prefix is left as given when it already ends in "." (a package) or "$" (an outer class).
	  // Any other prefix gets "." appended.
	  if((!pck.endsWith(".")) && (!pck.endsWith("$"))) {
		pck = pck + ".";
	  }
	  // Registering the same name again replaces the earlier prefix. A null name or package throws
	  // NullPointerException.
	  sPackageTypes.put(name.intern(), pck);
	}

	/**
	   * Get a class with BG_Type specification.
	   * @param name of the class to get the specification for
	   * @return specified class
	   * @exception ClassNotFoundException
	   */
	static final Class GetBGClassFor(String name) throws ClassNotFoundException {
	  // Get the fully qualified name and load specified class
	  // with the configured ClassLoader
	  return Class.forName(GetBGFullClassNameFor(name) , true , iClassLoader);
	}

	/**
	   * Get the full qualfied classname specification for the specified class.
	   * @param name The name of the class as it would appear
	   *             in the current or included package list.
	   * @return full qualified classname for the specified class
	   */
	static final String GetBGFullClassNameFor(String name) {
	  // Get the package name
	  String p = sPackageTypes.get(name);
	  // Example: "BG_TDataBlock" is not registered, so it resolves to
	  // "com.ralletor.bg.core.server.bgtypes.BG_TDataBlock".
	  if(p == null) {
		// Not a private class => use default JAPI
		p = sPackage;
	  }
	  // Add the class name.
	  return(p + name);
	}

	/**
	 * This is a single static flag that affects every caller in the class loader. Access is not
	 * synchronized.
	 */
	private static boolean sStreamAnyDateClass = false;

	/**
	   * Set the Java <i>Date</i> stream handling property.
	   * <br><br>When set, objects of class <i>Date</i> (and subclasses) are
	   * treated as packable when their Any type is determined.
	   * @param tf Treat <i>java.util.Date</i> objects as packable
	   * @return Previous state
	   */
	public static boolean SetStreamAnyDateClass(boolean tf) {
	  // Returning the old value lets a caller restore the previous setting after a temporary
	  // change.
	  boolean old = sStreamAnyDateClass;
	  sStreamAnyDateClass = tf;
	  return old;
	}

	/**
	   * Get the <i>BG_TAnyType</i> corresponding with
	   * an Object reference.
	   * @param obj The value
	   * @return The type
	   */
	static final byte GetAnyTypeForClass(Object obj) {
	  // Test Java <null> pointer
	  if(obj == null) {
		// Null gets its own Any type and is never reported as illegal.
		return(sAnyType_Null);
	  }
	  // Determine class
	  String cls;
	  // Lists and maps are normalised before the lookup, so every implementation maps the same way
	  // as Vector and Hashtable.
	  if(obj instanceof List) {
		cls = Vector.class.getName();
	  }
	  else {
		if(obj instanceof Map) {
		  cls = Hashtable.class.getName();
		}
		else {
		  cls = obj.getClass().getName();
		}
	  }
	  // Search the Standard hash table
	  Byte t = (Byte)sAnyTypes.get(cls);
	  // The table is checked first, so String, Hashtable and Vector are classified even though
	  // they are not BG_IPackable.
	  if(null != t) {
		return((byte)t);
	  }
	  // Further decoding
	  if(obj instanceof BG_IPackable) {
		// This covers any class that implements BG_IPackable but is not named in the table.
		return(sAnyType_IPackable);
	  }
	  // This only changes the result for Date subclasses, because an exact Date was already found
	  // in the table.
	  if(sStreamAnyDateClass && ((obj instanceof Date))) {
		// Special provision for streaming Java Date objects.
		return(sAnyType_IPackable);
	  }
	  // Not Packable
	  return(sAnyType_Illegal);
	}

	/**
	   * Get internal "tell" which class, defines objects which should use the
	   * "intern()" facility for all its contained key strings.
	   */
	static final boolean GetInternKeyStringsForClass(String cls) {
		// Vector.contains compares with equals, so the argument does not need to be interned.
		return(sInternKeyStringsForClass.contains(cls));
	}

	/**
	   * Set internal "tell" which class, defines objects which should use the
	   * "intern()" facility for all its contained key strings.
	   */
	public final static void SetInternKeyStringsForClass(String cls , boolean tf) {
		if(tf) {
			// Duplicates are not checked. Each add needs its own remove, because removeElement
			// removes only the first match.
			sInternKeyStringsForClass.addElement(cls.intern());
		}
		else {
			sInternKeyStringsForClass.removeElement(cls);
		}
	}


	/**
	 * Internal setting of classloader. This use be used if non standard classloading
	 * has possibly have taken place.
	 * @param classLoader
	 */

	public static void SetClassLoader(ClassLoader classLoader) {
	  // The loader is used by GetBGClassFor for all later lookups. Passing null makes
	  // Class.forName use the bootstrap loader.
	  iClassLoader = classLoader;
	}
}
