/*
 * Holds a job ticket as six mutable collections: ticket-wide info, per-task info, inputs, outputs,
 * parameters and results. Typed getters and setters read and write named keys in these
 * collections. A ticket can be copied whole or derived for a follow-up task, packed to a binary
 * stream, or written and parsed in a bracketed human-readable form. The results map also records
 * output contexts, which are named index ranges over the outputs, and routes. GetOutputsPerContext
 * and GetRoutesPerContext combine these with the channel list in the ticket info to build TWFPath
 * objects, each pairing a context name, its output URLs and a channel definition.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.utl.Pattern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AT_TTicket implements Cloneable, Serializable, BG_IPackable, BG_IHumanReadable {

private final static long serialVersionUID = 1L;


//
// Constants for Results and ExecutionStatus
//
public final static int Status_Ok = 0;
public final static int Status_Warning = 1;
public final static int Status_ChainFailed = 2;
public final static int Status_Error = 3;
public final static int Status_Exception = 4;
public final static int Status_Canceled = 5;
/**
 * Async (127) and the -1 that ExecutionStatus returns when no status is stored both map to no
 * output context name in MapExecutionStatus2Name. The values 2 to 5 all map to "Error".
 */
public final static int Status_Async = 127;
//
// Constants for Priority
//
public final static int Priority_Idle = -128;
public final static int Priority_Low = -50;
public final static int Priority_Normal = 0;
public final static int Priority_High = 50;
public final static int Priority_Rush = 126;
/**
 * Priorities are stored as a signed byte, so SetPriority(int) keeps only the low 8 bits. For
 * example, 128 is stored as -128, the same value as Idle.
 */
public final static int Priority_Immediate = 127;

//
// Static members for Output Context handling
//
private static String sDefault1OutputContext = "DefaultOutputContext";
/**
 * Keys inside the results and ticket-info tables: a single default context name, a
 * context-to-index-range map, per-context data, the route list, and the context definitions with
 * their info.
 */
private static String sKeyOutputContext = "OutputContexts";
private static String sKeyOutputContextData = "OutputContextDatas";
private static String sKeyRoutes = "Routes";
private static String sKeyOutputContextDefs = "OutputContextsDefs";
private static String sKeyOutputContextDefInfos = "OutputContextsDefInfos";
/**
 * Fallback returned by GetOutputContextDefinitions when a ticket defines none. This vector is
 * shared by all tickets, but callers only ever receive a copied array.
 */
private static Vector sDefaultOutputContextDefinitions = new Vector(4);
static {
sDefaultOutputContextDefinitions.addElement("OK");
sDefaultOutputContextDefinitions.addElement("Warning");
sDefaultOutputContextDefinitions.addElement("Error");
}

//
// Data members (package-access only)
//
Hashtable iTicketInfo;
/**
 * These fields, together with iTicketInfo, are the six ticket parts. Pack, unpack, write and read
 * always handle them in this order. The getters return the live collections, and the setters
 * install the caller's collection without copying.
 */
Hashtable iTaskInfo;
Vector    iInputs;
Vector    iOutputs; 
Hashtable iParameters;
Hashtable iResults;

//
// Constructors
//

public AT_TTicket()
{
  // Version() and Revision() unbox without a null check, so a fresh ticket must start with these
  // entries.
  iTicketInfo = new Hashtable();
  iTaskInfo = new Hashtable();
  iInputs = new Vector();
  iOutputs = new Vector();
  iParameters = new Hashtable();
  iResults = new Hashtable();
  SetVersion(1);
  SetRevision(0);
  SetCreationTime();
}

/**
 * With clone set, the new ticket is a full shallow copy made by Assign. Otherwise it is derived
 * for a new task run. Ticket info, inputs and parameters are copied, while outputs and results
 * start empty.
 */
public AT_TTicket(AT_TTicket t, boolean clone)
{
  if (clone)
    Assign(t);
  else
  {
    iTicketInfo = (Hashtable)t.iTicketInfo.clone();
    // This runs on the cloned table, so the new time replaces the copied CreationTime without
    // touching the source ticket.
    SetCreationTime(); // Reset creation time !
    iTaskInfo = (Hashtable)t.iTaskInfo.clone();
    // These keys describe the source's own run, so they are dropped and must be set anew. Other
    // task info, such as user and job data, carries over.
    iTaskInfo.remove("ID");
    iTaskInfo.remove("LogID");
    iTaskInfo.remove("ExecutionStatus");
    iTaskInfo.remove("WFStatus");
    iInputs = (Vector)t.iInputs.clone();
    iOutputs = new Vector();
    iParameters = (Hashtable)t.iParameters.clone();
    iResults = new Hashtable();
  }
}


//
// Public assign methods
//
public AT_TTicket Assign(AT_TTicket t)
{
  // Each part is cloned one level deep: the tables and vectors are new, but their values (nested
  // tables, sequence tickets, chain tickets) stay shared with t.
  iTicketInfo = (Hashtable)t.iTicketInfo.clone();
  iTaskInfo = (Hashtable)t.iTaskInfo.clone();
  iInputs = (Vector)t.iInputs.clone();
  iOutputs = (Vector)t.iOutputs.clone();
  iParameters = (Hashtable)t.iParameters.clone();
  iResults = (Hashtable)t.iResults.clone();
  return this;
}

//
// Public ticket info methods
//
public AT_TTicket SetName(String name)
{
  iTicketInfo.put("Name", name);
  return this;
}


public String Name()
{
  String name = (String)iTicketInfo.get("Name");

  if (null != name)
  {
    return name;
  }
  else
  {
    return "";
  }
}


/** Sets the tags of the ticket; a null or empty array removes them. */
public void setTags(String[] v) {
		if (v ==null	 || v.length==0) {
			iTicketInfo.remove("Tags");
		}
		else {
			// The tags are stored as a Vector because getTags casts the entry back to one. The
			// caller's array itself is not kept.
			final Vector<String> tags = new Vector<String>(Arrays.asList(v));
			iTicketInfo.put("Tags",tags);
		}

}

/** @return the tags of the ticket, or null if there are none */
public String[] getTags() {
	final Vector<String> tags = (Vector<String>)iTicketInfo.get("Tags");
	if (tags ==null || tags.isEmpty()) {
		return null;
	}
	else {
		final String[] tagsArray = new String[tags.size()];
		tags.toArray(tagsArray);
		return tagsArray;
	}
}

/**
 * Returns the text after the last slash, ignoring one trailing slash. For example, "a/b/c" gives
 * "c" and "a/b/" gives "b/". A missing name, or a name without any slash, gives null rather than
 * the name.
 */
public String ShortName()
{
  String retval = null;
  String name = (String)iTicketInfo.get("Name");

  if (null != name)
  {
    int idx;
    if (name.endsWith("/"))
    { idx = name.lastIndexOf('/',name.length()-2); }
    else
    { idx = name.lastIndexOf('/'); }
    if (-1 != idx)
    { retval = name.substring(idx+1); }
  }
  return retval; 
}

public AT_TTicket SetTransparency(boolean transparent)
{
  iTicketInfo.put("Transparency", transparent ? Boolean.TRUE : Boolean.FALSE);
  return this;
}

public boolean Transparency()
{
  Boolean tr = (Boolean)iTicketInfo.get("Transparency");
  if (null != tr)
    return tr.booleanValue();
  else
    return false;
}

/** A ticket coming from a PCCO (forktask) is never treated as transparent. */
private boolean Transparency2() {
	
	// The override needs both the task name "forktask" and a PCCO parameter equal to Boolean.TRUE.
	// A string "true" does not match, so such a ticket falls back to the stored flag.
	if("forktask".equals(this.TaskName()) && Boolean.TRUE.equals(iParameters.get("PCCO")) ) {
		return false;
	}
	else {
		return Transparency();
	}
	
}

public AT_TTicket SetPublic(boolean pub)
{
  iTicketInfo.put("Public", pub ? Boolean.TRUE : Boolean.FALSE);
  return this;
}

public boolean Public()
{
  Boolean tr = (Boolean)iTicketInfo.get("Public");
  if (null != tr)
  { return tr.booleanValue(); }
  else
  { return false; }
}


public void SetUsrDescription(String v) {
  iTicketInfo.put("UsrDesc", v);
}

public String GetUsrDescription() {
  String retval = (String)iTicketInfo.get("UsrDesc");
  if (null != retval)
  { return retval; }
  else
  { return ""; }
}


public void SetCanHandleMultipleInput(boolean val) {
  iTicketInfo.put("CanHandleMultipleInput", val ? Boolean.TRUE : Boolean.FALSE);
}

public boolean CanHandleMultipleInput() {
  Boolean retval = Boolean.FALSE;
  Object val =  iTicketInfo.get("CanHandleMultipleInput");
  if (null != val) {
    if (val instanceof Boolean)
    { retval = (Boolean)val; }
    else {
      if (val instanceof String) {
        String s = (String)val;
        if (s.startsWith("@P")) {
          String param = s.substring(2);
          if (null != iParameters)
          { retval = (Boolean)iParameters.get(param); }
          if (retval == null)
          { retval = Boolean.FALSE; }
        }
      }
    }
  }
  return retval;
}

public AT_TTicket SetShortTaskID(String task)
{
  iTaskInfo.put("ShortID", task);
  return this;
}

public AT_TTicket SetTaskID(String task)
{
  iTaskInfo.put("ID", task);
  return this;
}


/**
 * Falls back to the full task ID when no short ID was set, so the result is null only if neither
 * is stored.
 */
public String ShortTaskID()
{
  String retval = (String)iTaskInfo.get("ShortID");
  return retval != null ? retval : TaskID();
}


public String TaskID()
{
  return (String)iTaskInfo.get("ID");
}

public AT_TTicket SetLogID(String id)
{
  iTaskInfo.put("LogID", id);
  return this;
}


/**
 * An empty log ID is treated like a missing one and also falls back to TaskID().
 */
public String LogID()
{
  String logid = (String)iTaskInfo.get("LogID");
  return  logid != null && logid.length() > 0 ? logid : TaskID();
}


public AT_TTicket SetTaskName(String task)
{
  iTaskInfo.put("Name", task);
  return this;
}


public String TaskName()
{
  return (String)iTaskInfo.get("Name");
}

public void SetWFID(String wfId) {
	iTaskInfo.put("WFID", wfId);
	
}
public String GetWFID() {
	return (String)iTaskInfo.get("WFID");
	
}

public void SetTKID(String tkId) {
  if (tkId != null)
  { iTaskInfo.put("TKID", tkId); }
}

/**
 * The ID is removed while it is returned, so a second call yields null. SetTKID ignores null, so
 * this method is the only way the entry is cleared.
 */
public String ConsumeTKID() {
  return (String)iTaskInfo.remove("TKID");
}

/** Sub Workflow Task ID = the ID of the corresponding sub workflow task in the layout */
public void SetSWFTID(String swftId){
  if (swftId != null)
  { iTaskInfo.put("SWFTID", swftId); }
  else
  { iTaskInfo.remove("SWFTID"); }
}
public String GetSWFTID() {
  return (String)iTaskInfo.get("SWFTID");
}

/** When the status of the WF needs to be displayed in the canvas, this should
  * be the same as the source canvas Id of the ticket
  */
public void SetCanvasId(String canvasId) {
  if (canvasId != null)
  { iTaskInfo.put("CanvasId", canvasId); }
  else
  { iTaskInfo.remove("CanvasId"); }
}
public String GetCanvasId() {
  return (String)iTaskInfo.get("CanvasId");
}

/** WFP = Workflow Parameters
  * 2 keys are used: WFPID and WFP
  * WFPID is used to know that the WFP parameters belong to.
  * This is required to remove the WFP parameters when the ticket has a different WFID
  *  i.e. when going to a WF task that is not part of the current WF
  */
public void SetWFParams(String id,Hashtable params) {
  // Nothing is stored unless both id and params are given. GetWFParams later returns the table
  // only while WFPID equals the ticket's current WFID.
  if (id != null && params!=null)
  { 
    iTaskInfo.put("WFPID", id); 
    iTaskInfo.put("WFP", params); 
  }
}
public Hashtable GetWFParams() {
  Hashtable retval = null;
  String wfId = GetWFID();
  if (wfId!=null && wfId.equals(iTaskInfo.get("WFPID")))
  { retval = (Hashtable)iTaskInfo.get("WFP"); }
  return retval;
}


/**
 * Drops the parameters when the ticket has no WFID or has moved to a different workflow. With a
 * matching WFID they are kept.
 */
public void VerifyWFParams() {
String wfId = GetWFID();
  if (wfId==null || !wfId.equals(iTaskInfo.get("WFPID"))){ 
    iTaskInfo.remove("WFPID"); 
    iTaskInfo.remove("WFP"); 
  }
}

/** removes the token to workflow parameter map if it does not belong to the current WFID */
public void VerifyT2WFParams() {
// WFPID is shared with the WFP entry. Removing it here therefore also makes GetWFParams return
// null, even though the WFP table itself stays stored.
String wfId = GetWFID();
  if (wfId==null || !wfId.equals(iTaskInfo.get("WFPID"))){ 
    iTaskInfo.remove("WFPID"); 
    iTaskInfo.remove("T2WFPMap"); 
  }
}
public Hashtable GetToken2WorkflowParameterMap() {
	return (Hashtable)iTaskInfo.get("T2WFPMap");
}
public void SetToken2WorkflowParameterMap(Hashtable theToken2WorkflowParametersMap) {
	if(theToken2WorkflowParametersMap==null) {
		iTaskInfo.remove("T2WFPMap");
	}
	else {
		iTaskInfo.put("T2WFPMap", theToken2WorkflowParametersMap);
	}
}

/**
 * Replaces the stored definitions and returns the previous ones as an array, or null if none were
 * stored. Passing null only removes them, after which GetOutputContextDefinitions falls back to
 * OK, Warning and Error.
 */
public String[] SetOutputContextDefinitions(String[] v) {
  Vector pv = (Vector)iTicketInfo.remove(sKeyOutputContextDefs);
  if (null != v) {
    Vector cv = new Vector(v.length+1);
    for (int i=0; i<v.length; i++)
    { cv.addElement(v[i]); }
    iTicketInfo.put(sKeyOutputContextDefs, cv);
  }

  String[] retval = null;
  if (pv != null) {
    retval = new String[pv.size()];
    pv.toArray(retval);
  }
  return retval;
}

public String[] GetOutputContextDefinitions() {
  Vector v = (Vector)iTicketInfo.get(sKeyOutputContextDefs);
  if (null == v)
  { v = sDefaultOutputContextDefinitions; }
  String[] retval = new String[v.size()];
  v.toArray(retval);
  return retval;
}

public void SetOutputContextDefinitionInfo(String nam, Object whatever) {
  // Info is kept per definition name in a table created on first use. Passing null removes the
  // name. FindOutputContextDefByType reads the "Type" key when the info is a Hashtable.
  Hashtable ocdfI = (Hashtable)iTicketInfo.get(sKeyOutputContextDefInfos);
  if (null == ocdfI) {
    ocdfI = new Hashtable(5);
    iTicketInfo.put(sKeyOutputContextDefInfos, ocdfI);
  }
  if (null == whatever) {
    ocdfI.remove(nam);
  } else {
    ocdfI.put(nam, whatever);
  }
}

public Object GetOutputContextDefinitionInfo(String nam) {
  Object retval = null;
  Hashtable ocdfI = (Hashtable)iTicketInfo.get(sKeyOutputContextDefInfos);
  if (null != ocdfI)
  { retval = ocdfI.get(nam); }
  return retval;
}

public AT_TTicket SetUserName(BG_TUserInfo user)
{
  if (null == user)
  { iTaskInfo.remove("UserName"); }
  else {
    Object toPut = user;
    // A loss-prone user is stored as its binary form wrapped in a data block, and UserName()
    // decodes it back. If no binary form is produced, the user object itself is stored.
    if (user.IsLossProne()) {
      byte[] bs = user.ToBGBinary();
      if (null != bs)
      { toPut = new BG_TDataBlock(bs); }
    }
    iTaskInfo.put("UserName", toPut);
  }
  return this;
}

public void SetUserName(BG_TDataBlock user) {
  if (null == user)
  { iTaskInfo.remove("UserName"); }
  else
  { iTaskInfo.put("UserName", user); }
}

public BG_TUserInfo UserName()
{
  BG_TUserInfo retval = null;
  Object usr = iTaskInfo.get("UserName");
  // Handles both storage forms written by the two SetUserName overloads. Any other stored type
  // yields null.
  if (usr instanceof BG_TUserInfo)
  { retval = (BG_TUserInfo)usr; }
  else {
    if (usr instanceof BG_TDataBlock)
    { retval = BG_TUserInfo.FromBGBinary(((BG_TDataBlock)usr).GetData()); }
  }
  return retval;
}

/**
 * Copies the raw stored entry, whether user object or data block, without decoding it. A missing
 * entry on tic removes this ticket's user.
 */
public void TakeOverUserName(AT_TTicket tic) {
  Object v = tic.iTaskInfo.get("UserName");
  if (null == v)
  { iTaskInfo.remove("UserName"); }
  else
  { iTaskInfo.put("UserName", v); }
}

/**
 * An empty string counts as no job ID. Both this setter and JID() treat "" like null.
 */
public void SetJID(String jid) {
  if (null != jid && jid.length()>0)
  { iTaskInfo.put("JID", jid); }
  else
  { iTaskInfo.remove("JID"); }
}

public String JID() {
  String retval = (String)iTaskInfo.get("JID");
  return retval != null && retval.length()>0 ? retval : null;
}


public void SetPPID(String ppid) {
  if (null != ppid && ppid.length()>0)
  { iTaskInfo.put("PPID", ppid); }
  else
  { iTaskInfo.remove("PPID"); }
}


public String ProductPartID() {
  String retval = (String)iTaskInfo.get("PPID");
  return retval != null && retval.length()>0 ? retval : null;
}

/**
 * @param jobName if null, removes the JobName entry
 */
public void SetJobName(String jobName) {
  if(null == jobName)
  { iTaskInfo.remove("JobName"); }
  else
  { iTaskInfo.put("JobName", jobName); }
}

public void SetOrderId(String oid) {
  if(null == oid)
  { iTaskInfo.remove("OrderId"); }
  else
  { iTaskInfo.put("OrderId", oid); }
}

/**
 * Only a String is kept. Null, BG_TAnyNull and any other type all remove the entry.
 */
public void SetSubOrderId(Object soid) {
  if (null == soid) {
    iTaskInfo.remove("SubOrderId");
  } else {
    if (soid instanceof BG_TAnyNull)
    { iTaskInfo.remove("SubOrderId"); } /* distributed */
    else {
      if (soid instanceof String)
      { iTaskInfo.put("SubOrderId", soid); } /* nt */
      else
      { iTaskInfo.remove("SubOrderId"); } /* unsupported type */
    }
  }
}

public String JobName() {
  return (String)iTaskInfo.get("JobName");
}

public String OrderId() {
  return (String)iTaskInfo.get("OrderId");
}

public String SubOrderId() {
  return (String)iTaskInfo.get("SubOrderId");
}

/**
 * Always clears the job folder first, then copies the parent's job ID, even when that ID is null.
 * Without a parent job ID, the job folder URL, job name, order and sub-order are cleared too, so
 * no data from an earlier job lingers. With a null parent, only the job folder is cleared.
 */
public void TakeOverJobInfo(AT_TTicket parentTicket) {
  SetJobFolder(null);
  if (null != parentTicket){
    String jid = parentTicket.JID();
    SetJID(jid);  // even if null !
    if (null == jid) {
	  	SetJobFolderURL(null);
	  	SetJobName(null);
	  	SetOrderId(null);
	  	SetSubOrderId(null);
    }
    else {
	  	// Reads the raw stored entry rather than JobFolderURL(), so the parent's fallback to its
	  	// first input's folder is not copied as an explicit URL.
	  	SetJobFolderURL((BG_TURL)parentTicket.TaskInfo().get("JobFolderURL"));
	  	SetJobName(parentTicket.JobName());
	  	SetOrderId(parentTicket.OrderId());
	  	SetSubOrderId(parentTicket.SubOrderId());
    }
    // always !!!
    Object usr = parentTicket.TaskInfo().get("UserName");
    // Runs whether or not a job ID exists, but never overwrites a user already set on this ticket.
    if (null != usr && iTaskInfo.get("UserName") == null)
    { iTaskInfo.put("UserName",usr); } 
  }
}

/**
 * Defaults to true when no flag was set, unlike CreateOnHold, which defaults to false.
 */
public boolean IsUseJP() {
  Boolean b = (Boolean)iTaskInfo.get("useJP");
  return null != b ? b.booleanValue() : true;
}

public void SetUseJP(boolean v) {
  iTaskInfo.put("useJP", v ? Boolean.TRUE : Boolean.FALSE);
}

public AT_TTicket SetCreateOnHold(boolean hold)
{
  iTaskInfo.put("CreateOnHold", hold ? Boolean.TRUE : Boolean.FALSE);
  return this;
}


public boolean CreateOnHold()
{
  Boolean hold = (Boolean)iTaskInfo.get("CreateOnHold");
  return null != hold ? hold.booleanValue() : false;
}

/**
 * The CreateOnHoldUntil task entry names a parameter, and that parameter's value gives the end of
 * the hold. A Date is used as is, a Number counts milliseconds from now, and a String is a time
 * spec. The result is null when the entry, the parameter or a supported type is missing.
 */
public Date CreateOnHoldUntil() {
  Date retval = null;
  Object obj = null;
  String opt = (String)iTaskInfo.get("CreateOnHoldUntil");
  if (null != opt)
  { obj = iParameters.get(opt); }
  if (null != obj) {
    if (obj instanceof Date)
    { retval = (Date)obj; }
    else {
      long now;
      long warte;
      if (obj instanceof Number) {
        // For example, a value of 60000 yields a date one minute from now.
        now = System.currentTimeMillis();
        warte = ((Number)obj).longValue();
        retval = new Date(now + warte);
      } 
      else {
        if (obj instanceof String) {
          // cal starts at the current time. A spec is either one "day+D@HH:MM" part or two such
          // parts joined by an operator.
          Calendar cal = Calendar.getInstance();
          String dspec = (String)obj;
          String sep = " ";
          try {
          int idx1 = dspec.indexOf(sep);
          // A single spec moves cal D days ahead and sets HH:MM, even if that time has already
          // passed. For example, "day+0@06:00" read at 09:00 gives 06:00 today, with the current
          // seconds kept.
          if (idx1<0) {   // single date spec
              ParseRelativeTimeSpec(dspec,cal);

        	  retval = cal.getTime();
          }
          else {   // earliest - latest spec
              // The two-part form is "FROM AB TO" with single spaces. Only the operator AB is
              // handled; any other operator leaves retval null, so the current time is returned.
              int idx2 = dspec.indexOf(sep,idx1+1);
              String op = dspec.substring(idx1+1,idx2).trim();
              String dspec1 = dspec.substring(0,idx1).trim();
              Calendar cal1 = (Calendar)cal.clone();
              ParseRelativeTimeSpec(dspec1, cal1);
              //
              if ("AB".equals(op)) {   // this is the only one supported so far
                  String dspec2 = dspec.substring(idx2+1).trim();
                  Calendar cal2 = (Calendar)cal.clone();
                  ParseRelativeTimeSpec(dspec2, cal2);
                  // TO is moved forward whole days until it is no longer before FROM. A window
                  // "day+0@22:00 AB day+0@06:00" therefore ends at 06:00 the next day.
                  while (cal2.before(cal1)) {   // from and to in different days
                	  cal2.add(Calendar.DAY_OF_YEAR,1);
                  }
                  // Before today's FROM, the window that started yesterday ends at TO minus one
                  // day. Inside that window the hold ends now; otherwise it ends at today's FROM.
                  // For a 22:00 to 06:00 window, 03:00 returns now and 12:00 returns 22:00 today.
                  if (cal.before(cal1)) {   // we are before "from"
                	  cal2.add(Calendar.DAY_OF_YEAR,-1);
                	  if (cal.before(cal2)) {   // we are before the previous day "to"
                        retval = cal.getTime();
                	  }
                	  else {   //we are between the previous "to" and today "from"
                		  retval = cal1.getTime();
                	  }
                  }
                  else {   // we are after from
                      // At or after today's FROM, the hold ends now while still before TO. Once TO
                      // has passed, it ends at tomorrow's FROM; for an 08:00 to 17:00 window,
                      // 18:00 returns 08:00 tomorrow.
                      if (cal.before(cal2)) {   // we are befor the "to"
                    	  retval = cal.getTime();
                      }
                      else {  // we are after this day "to"
                    	  cal1.add(Calendar.DAY_OF_YEAR,1);  // rotate the "from"
                    	  retval = cal1.getTime();
                      }
                  }
              }
          }
          }
          catch (Throwable t) {
        	  t.printStackTrace();
          }
          // A failed parse, such as a missing "@", ":" or second space, or a non-numeric field, is
          // printed and leaves retval null. The hold then ends at the current time.
          if (retval == null) {   // problem during parse
        	  retval = cal.getTime();
          } 
          
        }
      }
    }
  }
  return retval;
}

/**
 * Changes cal in place. It skips the first four characters, reads D up to "@", HH up to ":" and MM
 * to the end. For example, "day+2@08:30" adds two days and sets 08:30. Zero or negative D adds
 * nothing, and seconds and milliseconds keep their old values.
 */
private static void ParseRelativeTimeSpec(String dspec, Calendar cal)
{
  int idx1 = dspec.indexOf("@");
  int idx2 = dspec.indexOf(":",idx1);

  int days = Integer.parseInt(dspec.substring("day+".length(),idx1));
  int hh = Integer.parseInt(dspec.substring(idx1+1,idx2));
  int mm = Integer.parseInt(dspec.substring(idx2+1));
   
  if (days>0) {
	cal.add(Calendar.DAY_OF_YEAR,days);
  }
  cal.set(Calendar.HOUR_OF_DAY,hh);
  cal.set(Calendar.MINUTE,mm);

}


public AT_TTicket SetCreationStage(String stage)
{
  iTaskInfo.put("CreationStage", stage);
  return this;
}


public String CreationStage()
{
  return (String)iTaskInfo.get("CreationStage");
}


public AT_TTicket SetVersion(int v)
{
  // Stored as a Short, so only the low 16 bits of v are kept.
  iTicketInfo.put("Version", new Short((short)v));
  return this;
}


public int Version()
{
  // Unboxes without a null check. A table installed through SetTicketInfo or BG_UnPack must
  // contain "Version", and likewise "Revision" for Revision().
  return ((Short)iTicketInfo.get("Version")).intValue();
}


public AT_TTicket SetRevision(int v)
{
  iTicketInfo.put("Revision", new Short((short)v));
  return this;
}


public int Revision()
{
  return ((Short)iTicketInfo.get("Revision")).intValue();
}


public AT_TTicket SetCreationTime()
{
  iTicketInfo.put("CreationTime", new Date());
  return this;
}


public AT_TTicket SetCreationTime(Date date)
{
  iTicketInfo.put("CreationTime", date);
  return this;
}

public AT_TTicket SetPriority(int t)
{
  // The int is cast to a byte, which wraps values outside -128 to 127. Priority() returns Normal
  // while no entry is stored.
  iTicketInfo.put("Priority", new Byte((byte)t));
  return this;
}

/**
 * A null Byte is ignored, so the existing priority stays rather than being cleared.
 */
public final void SetPriority(Byte prio) {
  if (null != prio)
  { iTicketInfo.put("Priority", prio); }
}


public int Priority()
{
  int retval = Priority_Normal;
  Byte prio = (Byte)iTicketInfo.get("Priority");
  if (null != prio)
  { retval = prio.intValue(); }
  return retval;
}

public void SetInheritPriority(boolean v) {
  iTicketInfo.put("InheritPriority", v ? Boolean.TRUE : Boolean.FALSE);
}

public boolean IsInheritPriority() {
  Boolean rt = (Boolean)iTicketInfo.get("InheritPriority");
  return null != rt ? rt.booleanValue() : true;
}


public Date CreationTime()
{
  return (Date)iTicketInfo.get("CreationTime");
}


public AT_TTicket SetDeviceName(String device)
{
  iTaskInfo.put("DeviceName", device);
  return this;
}


public String DeviceName()
{
  return (String)iTaskInfo.get("DeviceName");
}


public String TaskDestination()
{
  // A sequence ticket has no single device, so it reports an empty destination. A ticket without a
  // device name does the same.
  String device = IsSequence() ? null : DeviceName();

  return device == null ? "" : device;
}


public AT_TTicket SetMasterName(String film)
{
  iTaskInfo.put("MasterName", film);
  return this;
}


public String MasterName()
{
  return (String)iTaskInfo.get("MasterName");
}


public AT_TTicket SetExecutionStatus(int status)
{
  // ExecutionStatus() returns -1 while no status is stored, and the derived-ticket constructor
  // removes the entry so the status starts unset.
  iTaskInfo.put("ExecutionStatus", new BG_TUInt32(status));
  return this;
}


public int ExecutionStatus()
{
  BG_TUInt32 rt = (BG_TUInt32)iTaskInfo.get("ExecutionStatus");
  return null != rt ? rt.intValue() : -1;
}

public void SetWFStatus(Short status) {
	iTaskInfo.put("WFStatus", status);
}
public Short WFStatus() {
	return (Short)iTaskInfo.get("WFStatus");
}
public void ClearWFStatus() {
	iTaskInfo.remove("WFStatus");
}

public AT_TTicket SetLoadLevel(int level)
{
  iTaskInfo.put("LoadLevel", new Byte((byte)level));
  return this;
}


public int LoadLevel()
{
  Byte load = (Byte)iTaskInfo.get("LoadLevel");
  return load == null ? 0 : load.intValue();
}


public AT_TTicket SetDebugLevel(long level)
{
  iTaskInfo.put("DebugLevel", new BG_TUInt32(level));
  return this;
}


public long DebugLevel()
{
  if (iTaskInfo.containsKey("DebugLevel"))
    return ((BG_TUInt32)iTaskInfo.get("DebugLevel")).longValue();
  else
    return (long)0;
}


public AT_TTicket SetDebugFlags(long flags)
{
  iTaskInfo.put("DebugFlags", new BG_TUInt32(flags));
  return this;
}


public long DebugFlags()
{
  if (iTaskInfo.containsKey("DebugFlags"))
    return ((BG_TUInt32)iTaskInfo.get("DebugFlags")).longValue();
  else
    return (long)0;
}


public AT_TTicket SetDebugFlag(byte flag, boolean set)
{
  // flag is a bit position, so flag 3 sets or clears mask 8 in the stored flags. The change is
  // written back through SetDebugFlags.
  SetDebugFlags(set ? (DebugFlags() | (1 << flag)) : (DebugFlags() & ~(1 << flag)));
	return this;
}


public boolean DebugFlag(byte flag)
{
	return ((DebugFlags() & (1 << flag)) != 0L);
	}


public boolean CheckDebug(long flags, long level)
{
	// Every bit in flags must be set and the level must be at least level. For example, flags 5
	// requires bits 0 and 2, and flags 0 passes on the level alone.
	return ((DebugFlags() & flags) == flags) && (DebugLevel() >= level);
	}


public AT_TTicket SetSourceType(String typ)
{
  SetSourceType(typ,null);
  return this;
}

/**
 * Also sets or clears the source, so the one-argument SetSourceType always removes any stored
 * source.
 */
public void SetSourceType(String typ, Object src) {
  if (typ != null)
  { iTaskInfo.put("SourceType", typ); }
  else
  { iTaskInfo.remove("SourceType"); }
  SetSource(src);
}

public String SourceType()
{
  String src = (String)iTaskInfo.get("SourceType");
  if (null != src)
  { return src; }
  else
  { return ""; }
}

public AT_TTicket SetSource(Object src) {
  if(src != null)
  { iTaskInfo.put("Source",src); }
  else
  { iTaskInfo.remove("Source"); }
  return this;
}

public Object Source() {
  return iTaskInfo.get("Source");
}

public AT_TTicket SetJobFolder(String job)
{
  if(job == null)
  { iTaskInfo.remove("JobFolder"); }
  else
  { iTaskInfo.put("JobFolder", job); }

  return this;
}


public String JobFolder()
{
  String job = (String)iTaskInfo.get("JobFolder");
  if (null != job)
  { return job; }
  else
  { return ""; }
}



public AT_TTicket SetJobFolderURL(BG_TURL url)
{
  if (url == null)
  { iTaskInfo.remove("JobFolderURL"); }
  else
  { iTaskInfo.put("JobFolderURL", url); }

  return this;
}


/**
 * Without an explicit URL, falls back to the parent of the first input, which must be a BG_TURL.
 * With no inputs it returns null.
 */
public BG_TURL JobFolderURL() throws Exception
{
  BG_TURL url = (BG_TURL)iTaskInfo.get("JobFolderURL");
  if (null != url) {
    return url;
  } else {
    return iInputs.size() > 0 ? ((BG_TURL)iInputs.elementAt(0)).Parent() : null;
  }

}


/**
 * An empty string removes the entry. Both overloads share the "OutputDir" key, so OutputDir() may
 * return a String or a BG_TURL.
 */
public AT_TTicket SetOutputDir(String reldir) {
  if (reldir.length() > 0)
  { iTaskInfo.put("OutputDir", reldir); }
  else
  { iTaskInfo.remove("OutputDir"); }
  return this;
}

public AT_TTicket SetOutputDir(BG_TURL absdir)
{
  iTaskInfo.put("OutputDir", absdir);
  return this;
}

/**
 * The stored value is returned as is, whatever its type. Only an absent entry triggers the
 * first-input fallback.
 */
public Object OutputDir() throws Exception {
  if (iTaskInfo.containsKey("OutputDir"))
  { return iTaskInfo.get("OutputDir"); }
  else
  { return iInputs.size() > 0 ? ((BG_TURL)iInputs.elementAt(0)).Parent() : null; }
}


public AT_TTicket SetOutputBaseName(String name)
{
  iTaskInfo.put("OutputBaseName", name);
  return this;
}

public String OutputBaseName()
{
  return (String)iTaskInfo.get("OutputBaseName");
}



/**
 * An empty name removes the entry instead of storing it, so OutputName falls back again. name must
 * not be null, because length() is called on it.
 */
public AT_TTicket SetOutputName(String name)
{
  if (name.length() > 0)
  { iTaskInfo.put("OutputName", name); }
  else
  { iTaskInfo.remove("OutputName"); }
  return this;
}

public String OutputName() {
  String name;
  // falls back to the output base name, then to the first input's file part
  if (iTaskInfo.containsKey("OutputName"))
    name = (String)iTaskInfo.get("OutputName");
  else {
    if ((name = OutputBaseName()) == null) {
	  if (iInputs.size() > 0)
		  name = ((BG_TURL)iInputs.elementAt(0)).FilePart();
	  else
		  name = null;
    }
  }
  return name;
}

// like OutputName(), but without the output base name fallback
public String OutputNameEx() {
  String name;
  if (iTaskInfo.containsKey("OutputName"))
    name = (String)iTaskInfo.get("OutputName");
  else {
    if (iInputs.size() > 0)
      name = ((BG_TURL)iInputs.elementAt(0)).FilePart();
    else
      name = null;
  }
  return name;
}


/**
 * Returns the live table, so changes made through it alter this ticket.
 */
public Hashtable TicketInfo()
{
  return iTicketInfo;
}


/**
 * Installs d as is. Version(), Revision() and the Channels lookups all read from the new table.
 */
public AT_TTicket SetTicketInfo(Hashtable d)
{
  iTicketInfo = d;
  return this;
}


public Hashtable TaskInfo()
{
  return iTaskInfo;
}


public AT_TTicket SetTaskInfo(Hashtable d)
{
  iTaskInfo = d;
  return this;
}


public Vector Inputs()
{
  return iInputs;
}


public AT_TTicket SetInputs(Vector inputs)
{
  iInputs = inputs;
  return this;
}


public Vector Outputs()
{
  return iOutputs;
}


public AT_TTicket SetOutputs(Vector outputs)
{
  iOutputs = outputs;
  return this;
}


public Hashtable Parameters()
{
  return iParameters;
}


public AT_TTicket SetParameters(Hashtable d)
{
  iParameters = d;
  return this;
}

public Hashtable WorkflowParameters()
{
  return (Hashtable)Parameters().get("WorkFlowParameters");
}

/**
 * Creates and stores an empty vector on first use, so even a read adds a "PublicParameters" entry.
 */
public Vector PublicParameters()
{
  Vector retval = (Vector)iTicketInfo.get("PublicParameters");
  if(retval == null) {
    iTicketInfo.put("PublicParameters",retval = new Vector());
  }
  return retval;
}

public AT_TTicket SetPublicParameters(Vector d)
{
  if(d == null) {
    iTicketInfo.remove("PublicParameters");
  } else {
    iTicketInfo.put("PublicParameters",d);
  }
  return this;
}

//
// Public result methods
//
public Hashtable Results()
{
  return iResults;
}


public AT_TTicket SetResults(Hashtable d)
{
  iResults = d;
  return this;
}

/**
 * Creates the results table if needed. A null v only removes the reports.
 */
public void SetReports(Vector v)
{
  if(iResults == null) {
    iResults = new Hashtable(5);
  }
  iResults.remove("Reports");
  if (null != v)
  { iResults.put("Reports",v); }
}


public Vector GetReports()
{
  if(null != iResults)
  { return (Vector)iResults.get("Reports"); }
  else
  { return null; }
}

/**
 * When no reports exist yet, v itself is stored, so later AddReports calls append to the caller's
 * vector.
 */
public void AddReports(Vector v) {
  Vector reports = GetReports();
  if (null == reports) {
    SetReports(v);
  }
  else
  { reports.addAll(v); }
}


//
// Public -not very OO- sequence methods
//
public boolean IsSequence()
{
  return iParameters.containsKey("SequenceTickets");
}


/**
 * Creates and stores an empty vector when missing. After any call, IsSequence() is therefore true,
 * because it only checks for the key.
 */
public Vector SequenceTickets()
{
  Vector t = (Vector)iParameters.get("SequenceTickets");

  if (t == null)
  {
    t = new Vector();
    iParameters.put("SequenceTickets", t);
  }

  return t;
}


public AT_TTicket SetSequenceTickets(Vector t)
{
  iParameters.put("SequenceTickets", t);
  return this;
}


//
// Public ticket chain methods
//
public Hashtable TicketChain()
{
  return (Hashtable)iTicketInfo.get("TicketChain");
}


public AT_TTicket SetTicketChain(Hashtable chain)
{
  if (chain != null)
  { iTicketInfo.put("TicketChain", chain); }
  else
  { iTicketInfo.remove("TicketChain"); }
  return this;
}

public AT_TTicket RemChain(String filetype)
{
  Hashtable chain = (Hashtable)iTicketInfo.get("TicketChain");
  if (null != chain)
  { chain.remove(filetype); }
  return this;
}

/**
 * Keys may list several file-type entries separated by commas. GetMatchingChainEntry matches
 * against each of them when no key equals the requested type exactly.
 */
public AT_TTicket AddChain(String filetype, AT_TTicket ticket)
{
  Hashtable chain = (Hashtable)iTicketInfo.get("TicketChain");
  if (null == chain) {
    chain = new Hashtable(5);
    iTicketInfo.put("TicketChain",chain);
  }
  chain.put(filetype, ticket);
  return this;
}

public String GetMatchingChainEntry(String filetype)
{
  Hashtable chain = (Hashtable)iTicketInfo.get("TicketChain");
  return GetMatchingChainEntry(chain,filetype);
}

/**
 * An exact key wins; otherwise the first key with a matching entry, in enumeration order, is used.
 * A null result means no chain or no match.
 */
public AT_TTicket GetChain(String filetype)
{
  AT_TTicket retval = null;
  Hashtable chain = (Hashtable)iTicketInfo.get("TicketChain");
  if (null != chain) {
    String key = GetMatchingChainEntry(filetype);
    if (null != key)
    { retval = (AT_TTicket)chain.get(key); }
  }
  return retval;
}


/**
 * BG_UnPack reads the parts back in exactly this order, so both methods must change together.
 */
public void BG_Pack(BG_IOutputStream out) throws IOException
  {
  out.WriteObject(iTicketInfo);
  out.WriteObject(iTaskInfo);
  out.WriteObject(iInputs);
  out.WriteObject(iOutputs);
  out.WriteObject(iParameters);
  out.WriteObject(iResults);
  }


public void BG_UnPack(BG_IInputStream in) throws IOException
  {
  // Every part is replaced by what the stream holds, and the casts require tables and vectors in
  // the packed order.
  iTicketInfo = (Hashtable)in.ReadObject();
  iTaskInfo = (Hashtable)in.ReadObject();
  iInputs = (Vector)in.ReadObject();
  iOutputs = (Vector)in.ReadObject();
  iParameters = (Hashtable)in.ReadObject();
  iResults = (Hashtable)in.ReadObject();
  }

/**
 * Each part is written as "[NAME] = value" at one extra indent level. BG_ReadFrom matches the
 * names, not their order.
 */
public void BG_WriteTo(PrintWriter s) throws IOException
{
	BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(s);

	String indent = out.IncrementIndent();

	out.WriteRawln("");

	out.WriteRaw(indent + "[TICKET] = ");
	out.WriteObject(iTicketInfo);

	out.WriteRaw(indent + "[TASK] = ");
	out.WriteObject(iTaskInfo);

	out.WriteRaw(indent + "[INPUTS] = ");
	out.WriteObject(iInputs);

	out.WriteRaw(indent + "[OUTPUTS] = ");
	out.WriteObject(iOutputs);

	out.WriteRaw(indent + "[PARAMETERS] = ");
	out.WriteObject(iParameters);

	out.WriteRaw(indent + "[RESULTS] = ");
	out.WriteObject(iResults);
	out.DecrementIndent();
}

/**
 * Reads "[TOPIC] =" headers and one object per header until a closing brace. Topics are
 * case-insensitive and may come in any order or repeat, with the last value winning. Parts that
 * are not read keep their current values, and an unknown topic raises a syntax error.
 */
public void BG_ReadFrom(StreamTokenizer s) throws IOException, BG_EHRSyntaxError
{
	BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(s);

	for(;;)
	{
    String topic = BG_EatTopic(s);

    if(topic == null)
		{
      // Pushes the "}" back so the caller that opened the block can consume it.
      s.pushBack();
      return;
			}

		topic = topic.toUpperCase();

    if("TICKET".equals(topic))
      iTicketInfo = (Hashtable)in.ReadObject();
    else if("TASK".equals(topic))
      iTaskInfo = (Hashtable)in.ReadObject();
    else if("INPUTS".equals(topic))
      iInputs = (Vector)in.ReadObject();
    else if("OUTPUTS".equals(topic))
      iOutputs = (Vector)in.ReadObject();
    else if("PARAMETERS".equals(topic))
      iParameters = (Hashtable)in.ReadObject();
    else if("RESULTS".equals(topic))
      iResults = (Hashtable)in.ReadObject();
    else
      throw new BG_EHRSyntaxError("AT_TTicket:unexpected:" + topic);
	}
}


/**
 * Expects the tokens "[", a word, "]" and "=". Returns null only when a "}" comes first. Any other
 * sequence raises a syntax error carrying the tokenizer's line number from before the header.
 */
private static String BG_EatTopic(StreamTokenizer s) throws IOException, BG_EHRSyntaxError
{
	String msg    = " at line " + String.valueOf(s.lineno());
	String retval = null;
	int    token  = s.nextToken();

	if(token == '}')
		return retval;
	else if(token != '[')
		throw new BG_EHRSyntaxError("Missing [ " + msg);

	token             = s.nextToken();

	if(token != StreamTokenizer.TT_WORD)
		throw new BG_EHRSyntaxError("Unexpected character " + msg);

	retval = new String(s.sval);

	token = s.nextToken();

	if(token != ']')
		throw new BG_EHRSyntaxError("Missing ] " + msg);

	token = s.nextToken();

	if(token != '=' )
		throw new BG_EHRSyntaxError("Missing = " + msg);


	return retval;
}

//
// Public Results // Output Context / Outputs handling ... warning do not mix!
//
public void SetAsOutputContext(String nam, Vector outputs) {
  SetAsOutputContext(nam,outputs,null);
}

/**
 * Replaces the outputs and records one context name covering all of them, after removing any
 * multi-context map and its data. When no usable name is given, the status supplies it, for
 * example status 1 gives "Warning". For status -1 or 127 no name results and nothing new is
 * stored. Data is kept only together with a name.
 */
public void SetAsOutputContext(String nam, Vector outputs, Object data) {
  iOutputs = outputs;
  if (null == nam || nam.length()<= 0 || nam.equals("file")) // ignore default name "file" !
  { nam = MapExecutionStatus2Name(ExecutionStatus()); } // pick  a default.
  if (null == iResults)
  { iResults = new Hashtable(); }
  else {
    iResults.remove(sKeyOutputContext);
    iResults.remove(sKeyOutputContextData);
  }
  if (null != nam) {
    iResults.put(sDefault1OutputContext,nam);
    if (null != data){
      Hashtable ocDatas = new Hashtable(4);
      ocDatas.put(nam,data);
      iResults.put(sKeyOutputContextData,ocDatas);
    }
  }
}

/** @param oc output context names mapped on the output URLs of each context;
 * the outputs are concatenated and each context gets its index range */
public void SetMultiOutputContext(Hashtable<String,Vector<BG_TURL>> oc) {
  // Appends each context's files to a new output list and records their inclusive index range. For
  // example, A with 2 files followed by B with 3 gives "0-1" and "2-4", in hashtable iteration
  // order. An empty list gives a range such as "5-4", which ExtractOutputs reads as no outputs.
  // Ranges stored by earlier calls stay in the map.
  Hashtable ctxs = PrepareOutputContextResult();
  Vector outputs = new Vector(10);
  Iterator it = oc.entrySet().iterator();
  while (it.hasNext()) {
    Map.Entry ent = (Map.Entry)it.next();
    String ctx = (String)ent.getKey();
    Vector<BG_TURL> files = (Vector)ent.getValue();

    int beg = outputs.size();
    int end = beg + files.size()-1;
    String indices = "" + beg + "-" + end;
    outputs.addAll(files);
    ctxs.put(ctx,indices);
 }
 iOutputs = outputs;
}

/**
 * Replaces all per-context data with the entries of ocData. Context ranges and outputs are left
 * untouched.
 */
public void SetMultiOutputContextData(Hashtable<String,Object> ocData) {
  if (null == iResults) {
    iResults = new Hashtable();
  }
  Hashtable ctxD = (Hashtable)iResults.get(sKeyOutputContextData);
  if (null == ctxD) {
    ctxD = new Hashtable(4);
    iResults.put(sKeyOutputContextData,ctxD);
  } else {
    ctxD.clear();
  }
  ctxD.putAll(ocData);
}


public void addOutputContextData(String nam, Object v) {
  if (null == iResults) {
    iResults = new Hashtable();
  }
  Hashtable ctxD = (Hashtable)iResults.get(sKeyOutputContextData);
  if (null == ctxD) {
    ctxD = new Hashtable(4);
    iResults.put(sKeyOutputContextData,ctxD);
  }
  ctxD.put(nam,v);
} 


public void DefineOutputContext(String nam, String indices) { 
  DefineOutputContext(nam,indices,null);
}

/**
 * Adds or replaces one context range without changing the outputs, so the indices must already fit
 * iOutputs. Null data removes that context's data.
 */
public void DefineOutputContext(String nam, String indices, Object data) {
  Hashtable ctxs = PrepareOutputContextResult();
  ctxs.put(nam, indices);
  Hashtable<String,Object> ocDatas = (Hashtable)iResults.get(sKeyOutputContextData);
  if (null == ocDatas) {
    ocDatas = new Hashtable(10);
    iResults.put(sKeyOutputContextData,ocDatas);
  }
  if (null != data) {
    ocDatas.put(nam,data);
  } else {
    ocDatas.remove(nam);
  }
}

/**
 * Switches the results to the multi-context form by dropping the single default name. Returns the
 * live range map, created if missing.
 */
private Hashtable PrepareOutputContextResult() {
  if (null == iResults) {
    iResults = new Hashtable();
  } else {
    iResults.remove(sDefault1OutputContext);
  }
  Hashtable retval = (Hashtable)iResults.get(sKeyOutputContext);
  if (null == retval) {
    retval = new Hashtable(4);
    iResults.put(sKeyOutputContext,retval);
  }
  return retval;
}

public Object getOutputContextData(String nam) {
  Object retval = null;
  if (null == iResults) { return retval; }
  Hashtable<String,Object> ocDatas = (Hashtable)iResults.get(sKeyOutputContextData);
  if (null != ocDatas) {
    retval = ocDatas.get(nam);
  }
  return retval;
}

/**
 * Parses comma-separated inclusive "beg-end" ranges; for example, "0-1,4-4" picks outputs 0, 1 and
 * 4. Pieces without exactly one dash, such as "3", are skipped, and indices past the list make
 * elementAt throw. An empty output list gives an empty result, and a null list gives null.
 */
private Collection ExtractOutputs(String indices) {
  if (null == iOutputs) { return null; }
  ArrayList retval = new ArrayList(1+iOutputs.size());
  if (iOutputs.size()>0) {
    // we can have ranges "beg-end" separated by ','
    String[] intvs = indices.split(",");
    for (int i=0; i<intvs.length; i++) {
      String[] begends = intvs[i].split("-");
      if (null != begends && begends.length == 2) {
        int[] inds = new int[begends.length];
        for (int j=0; j<inds.length; j++) { inds[j] = Integer.parseInt(begends[j]); }
        for (int j=inds[0]; j<=inds[1]; j++) {  retval.add(iOutputs.elementAt(j)); }
     }
    }
  }
  return retval;
}

//
// Public Routes creation
//
public void AddRoute(String route, String outputContext) {
  // Routes are kept in insertion order, and GetChannelNameForContextName takes the first one whose
  // context matches. A null context is stored as "".
  if (null == iResults) {
    iResults = new Hashtable();
  }
  if (null == outputContext)
  { outputContext = ""; }
  Vector routes = (Vector)iResults.get(sKeyRoutes);
  if (null == routes) {
    routes = new Vector(4);
    iResults.put(sKeyRoutes,routes);
  }
  Hashtable rou = new Hashtable(3);
  rou.put("Channel",route);
  rou.put("OutputContext",outputContext);
  routes.addElement(rou);
}

/**
 * For each path, the context name is mapped to a channel name through the routes, or used directly
 * when no route exists, and then resolved to a channel definition.
 */
public TWFPath[]  GetRoutesPerContext() {
  TWFPath retval[] = GetOutputsPerContext();
  if (null != retval) {
   for (int i=0; i<retval.length; i++) {
     String channel = GetChannelNameForContextName(retval[i].getName());
     Hashtable channelDef = GetCreateChannelByName(channel);
     retval[i].setChannel(channelDef);
   }
  }
  return retval;
}

/**
 * Builds one path named "Transparent" that carries all inputs. Its channel is resolved like any
 * other context's.
 */
public TWFPath[] GetRouteForTransparent() {
  TWFPath[] retval = new TWFPath[1];
  retval[0] = new TWFPath("Transparent");
  Hashtable channelDef = GetCreateChannelByName(retval[0].getName());
  retval[0].AddAsOutput(iInputs);
  retval[0].setChannel(channelDef);
  return retval;
}

private Hashtable GetCreateChannelByName(String nam) {
  Hashtable retval = GetChannelByName(nam);
  if (null == retval)
  { retval = GetChannelByExecutionStatus(ExecutionStatus()); }
  if (null == retval) {
    int es = ExecutionStatus();
    if (0 == es || 1 == es) {
      retval = new Hashtable(3);
      if (null != nam)
      { retval.put("Name",nam); }
      retval.put("TicketChain","@TicketChain");
    }
  }
  return retval;
}

private Hashtable GetChannelByExecutionStatus(int es) {
  String nam = MapExecutionStatus2Name(es);
  Hashtable retval = null;
  if (null != nam)
  { retval = GetChannelByName(nam); }
  return retval;
}

/**
 * Statuses not listed here, such as 6, also give null.
 */
private static String MapExecutionStatus2Name(int es) {
  String retval = null;
  if (127 != es && -1 != es) {
    if (0 == es)
    { retval = "OK"; }
    else {
      if (1 == es)
      { retval = "Warning"; }
      else {
        if (2 == es || 3 == es || 5 == es || 4 == es)
        { retval = "Error"; }
      }
    }
  }
  return retval;
}

/**
 * Channel entries without a name are skipped. The result is never null, only empty.
 */
public String[]  GetChannelNames() {
  ArrayList rt = null;
  Vector channels = (Vector)iTicketInfo.get("Channels");
  if (null != channels) {
    Iterator it = channels.iterator();
    while (it.hasNext()) {
      Hashtable channelEnt = (Hashtable)it.next();
      String nam = (String)channelEnt.get("Name");
      if (null != nam) {
        if (null == rt) {
          rt = new ArrayList(channels.size()+1);
        }
        rt.add(nam);
      }
    }
  }
  String[] retval;
  if (null == rt) {
    retval = new String[0];
  } else {
    retval = new String[rt.size()];
    rt.toArray(retval);
  }
  return retval;
}

/**
 * Returns the first channel with that name, or null for a null name or no match.
 */
public Hashtable GetChannelByName(String nam) {
  Hashtable retval = null;
  if (null != nam) {
    Vector channels = (Vector)iTicketInfo.get("Channels");
    if (null != channels) {
      Iterator it = channels.iterator();
      while (null == retval && it.hasNext()) {
        Hashtable channelEnt = (Hashtable)it.next();
        if (nam.equals(channelEnt.get("Name")))
        { retval = channelEnt; }
     }
   }
  }
  return retval;
}


//--------------------------------------------------------------------------------------------------
// Returns the WF plan for a given channel by name
//--------------------------------------------------------------------------------------------------
public Hashtable GetChannelWFPlan(String nam) {
	return ExtractWFPlanFromChannel(GetChannelByName(nam));
	}
//--------------------------------------------------------------------------------------------------
// Returns the WF plan out of the channel hashtable
//--------------------------------------------------------------------------------------------------
private Hashtable ExtractWFPlanFromChannel(Hashtable ch)
{
	// A channel's TicketChain is either the plan table itself or a string "@a/b" walked through
	// nested tables starting at the ticket info. "@TicketChain" thus yields this ticket's chain. A
	// missing step or a string without "@" gives null.
	Hashtable retval = null;

	if (null != ch) {
		Object o = ch.get("TicketChain");
		if (null != o) {
			if (o instanceof Hashtable) {
				retval = (Hashtable)o;
	       		} else if (o instanceof String) {
	       			String resource = (String)o;
	       			if (resource.startsWith("@")) {
	       				String ps[] = resource.substring(1).split("/");
	       				Hashtable start = iTicketInfo;
	       				int i = 0;
	       				while (null != start && i < ps.length) {
	       					start = (Hashtable)start.get(ps[i]);
	       					i++;
	       				}
	      				retval = start;
	 			}
			}
		}
	}

	return retval;
}

/**
 * An exact key is returned directly. Otherwise each key is split on commas, and the first key with
 * a part for which Pattern.matches(filetype, part) holds is returned. Which key wins among several
 * depends on enumeration order.
 */
public static String GetMatchingChainEntry(Hashtable chain, String filetype)
{
  String retval = null;
  if (null != chain) {
    if (!chain.containsKey(filetype)) {
      // see if one matches
      Enumeration en = chain.keys();
      while (en.hasMoreElements()) {
        String key = (String)en.nextElement();
        StringTokenizer tkns = new StringTokenizer(key,",",false);
        while (tkns.hasMoreTokens()) {
          if (Pattern.matches(filetype,tkns.nextToken())) {
            retval = key;
            break;
          }
        }
        if (retval != null) { break; }
      }
    } else {
      retval = filetype;
    }
  }
  return retval;
}


/**
 * An inner class, so getOutputs and getTicketChain work against the enclosing ticket's data and
 * channel table.
 */
public class TWFPath {

  private String iContext;
  private ArrayList iLOutputs;
  private Hashtable iChannel;

  TWFPath(String nam) {
    iContext = nam;
  }

  /**
   * Outputs accumulate across calls. Nulls are skipped, and any element that is not a BG_TURL
   * aborts the call with an exception after earlier elements were already added.
   */
  void AddAsOutput(Collection v) {
    if (null != v) {
      if (null == iLOutputs) {
        iLOutputs = new ArrayList(20);
      }
      Iterator it = v.iterator();
      while (it.hasNext()) {
        Object obj = it.next();
        if (null == obj) {
          continue;
        } else {
          if (!(obj instanceof BG_TURL))
          { throw new IllegalArgumentException("Unexpected output:"+obj.getClass().getName()); }
          iLOutputs.add(obj);
        }
      }
    }
  }

  void setChannel(Hashtable h) { iChannel=h; }

  public String getName() { return iContext; }

  /**
   * Returns null when no collection was ever added; an added but empty collection gives an empty
   * array.
   */
  public BG_TURL[] getOutputs() { 
    BG_TURL[] retval = null;
    if (null != iLOutputs) {
      try {
        retval = new BG_TURL[iLOutputs.size()];
        iLOutputs.toArray(retval);
      } catch (Throwable t) {
        System.out.println("Corrupt output data in ticket for "+TaskName()+" / "+ShortTaskID());
        t.printStackTrace();
      }
    }
    return retval; 
  }

  public Hashtable getTicketChain() {
    return ExtractWFPlanFromChannel(iChannel);
  }
}


/**
 * Returns the channel of the first route for this context, or the context name itself when no
 * route matches.
 */
private String GetChannelNameForContextName(String context) {
  String retval = null;
  Vector routes = null;
  if (null != iResults) {
    routes = (Vector)iResults.get(sKeyRoutes);
  }
  if (null != routes) {
    Iterator it = routes.iterator();
    while (null == retval && it.hasNext()) {
      Hashtable routeEnt = (Hashtable)it.next();
      if (context.equals(routeEnt.get("OutputContext")))
      { retval = (String)routeEnt.get("Channel"); }
    }
  }
  if (null == retval) {
    retval = context;
  }
  return retval;
}

public TWFPath[] GetOutputsPerContext() {
  return DoGetOutputsPerContext(Transparency2());
}

//
// this  method intends to override the default being used in executions that run in non proxied environments
//

public TWFPath[] GetOutputsPerContextTO(boolean transp) {
	return DoGetOutputsPerContext(transp);
}


/**
 * Transparent mode yields one path with all inputs under the best-matching context. Otherwise a
 * stored range map yields one path per context, and without one a single path holds all outputs
 * under the stored or computed name.
 */
private TWFPath[] DoGetOutputsPerContext(boolean transp) {
  ArrayList rt = new ArrayList(5);
  if (transp) {
    // ignore all other information ...
    String defCtx = CalcBestMatchingOutputContext();
    TWFPath co = new TWFPath(defCtx);
    co.AddAsOutput(iInputs);
    rt.add(co);
  } else {
  if (null != iResults) {
    Hashtable ctxs = (Hashtable)iResults.get(sKeyOutputContext);
    if (null != ctxs) {
      // new style
      Iterator it = ctxs.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry)it.next();
        TWFPath co = new TWFPath((String)entry.getKey());
        String indices = (String)entry.getValue();
        Collection c = ExtractOutputs(indices);
        co.AddAsOutput(c);
        rt.add(co);
      }
    } else {
      // old-style: no or one output context stored
      String defCtx = (String)iResults.get(sDefault1OutputContext);
      if (null == defCtx)
      { defCtx = CalcBestMatchingOutputContext(); }
      TWFPath co = new TWFPath(defCtx);
      if (null != iOutputs)
        co.AddAsOutput(iOutputs);
      rt.add(co);
    }
  }
  }
  // rt is empty only when results are missing or the range map is empty. This fallback adds one
  // path, so the returned array is never null.
  if (rt.size() <= 0) { // no output context stored !
    // old-style: like Transparent
    TWFPath co = new TWFPath(MapExecutionStatus2Name(ExecutionStatus()));
    if (null != iOutputs)
      co.AddAsOutput(iOutputs);
    rt.add(co);
  }
  TWFPath[] retval = null;
  if (rt.size() > 0) {
    retval = new TWFPath[rt.size()];
    rt.toArray(retval);
  }
  return retval;
}

/**
 * For error statuses it picks the last defined context whose info type is "Error", otherwise
 * "Error" itself. For other statuses it uses the stored single context name, otherwise the status
 * name.
 */
private String CalcBestMatchingOutputContext() {
  String retval = null;
  String dc = MapExecutionStatus2Name(ExecutionStatus());
  if ("Error".equals(dc))
  { 
    retval = dc;
    String rt = FindOutputContextDefByType(dc);
    if (null != rt)
    { retval = rt; }
  } else {
    retval = (String)iResults.get(sDefault1OutputContext);
    if (null == retval)
    { retval = dc; }
  }
  return retval;
}

private String FindOutputContextDefByType(String tp) {
  String retval = null;

  // iterate generic output contexts backwards
  Vector v = (Vector)iTicketInfo.get(sKeyOutputContextDefs);
  if (null != v) {
    // Walks backwards, so a later definition of the same type takes precedence over an earlier
    // one.
    ListIterator it = v.listIterator(v.size());
    while (null == retval && it.hasPrevious()) {
      String ocd = (String)it.previous();
      Object ocdi = GetOutputContextDefinitionInfo(ocd);
      if (null != ocdi && ocdi instanceof Hashtable) {
        Hashtable ocdih = (Hashtable)ocdi;
        if (tp.equals(ocdih.get("Type")))
        { retval = ocd; }
      }
    }
  }


  return retval;
}

/**
 * Applies published parameter values to this ticket.
 * 
 * @param pubParams entries with 2 elements (option reference, value) !
 * @return a <tt>ArrayList</tt> with the <tt>Throwable</tt> objects occured
 * (null iff no error)
 */
public ArrayList<Throwable> ApplyPubParams(Hashtable pubParams) {
	// Only the map's values are used, each a two-element vector holding a reference and a value.
	// Each failure is recorded with the last reference read, and the remaining entries are still
	// applied.
	ArrayList<Throwable> retval = null;
	String optRef = null;
	Iterator<Vector> it = pubParams.values().iterator();
	while (it.hasNext()) {
		try {
			Vector p = it.next();
			optRef = (String)p.elementAt(0);
			Object optVal = p.elementAt(1);
			Apply1PubParam(this,optRef,optVal);
		} catch (Throwable t) {
			if (null == retval)
			{ retval = new ArrayList<Throwable>(10); }
			retval.add(new Exception("Problem resolving option reference "+optRef,t));
		}
	}
	return retval;
}

private static final String sPfxSeqTic = "/SequenceTicket[";

private static final String sPfxTicChain = "/TicketChain[";

/**
 * pre: optRefs ^= ( (optRef '\n')+ )?
 * optRef ^= "/SequenceTicket[" optIndex "]"? "/" optRef
 *         | \/TicketChain[" optIndex "]"? "/" optRef
 *         | optName
 * optIndex ^= \d+
 * optName ^= (^[/[])+
 */
private static void Apply1PubParam(AT_TTicket tic, String ref, Object val) {


  // For example, "/SequenceTicket[2]/Speed" applies "/Speed" to sequence ticket 2.
  if (ref.startsWith(sPfxSeqTic)) {
	int idx = ref.indexOf(']',sPfxSeqTic.length());  // no error handling ...
	int nr = Integer.parseInt(ref.substring(sPfxSeqTic.length(),idx));
	Apply1PubParam((AT_TTicket)tic.SequenceTickets().elementAt(nr),ref.substring(idx+1),val);
  } else {
    if  (ref.startsWith(sPfxTicChain)) {
      int idx = ref.indexOf(']',sPfxTicChain.length());  // no error handling ...
      int nr = Integer.parseInt(ref.substring(sPfxTicChain.length(),idx));
      AT_TTicket t = tic;
      // Index n steps into the chain n+1 times, each time taking the first value in iteration
      // order. [0] is the first chained ticket, and [1] is that ticket's first chained ticket.
      while (nr>=0) {
    	  Hashtable h = t.TicketChain();
    	  Iterator it = h.values().iterator();
    	  t = (AT_TTicket)it.next();
    	  nr--;
      }
      Apply1PubParam(t,ref.substring(idx+1),val);
    } else {

      // Leading slashes are stripped, each following "/" segment steps into a nested parameter
      // table, and the last segment names the entry.
      while (ref.startsWith("/"))
      { ref = ref.substring(1); }
      
      Hashtable h = tic.Parameters();
      String rf = ref;
      int idx = rf.indexOf('/');
      while (idx>0) {
        h = (Hashtable)h.get(rf.substring(0,idx));
        rf = rf.substring(idx+1);
        idx = rf.indexOf('/');
      }
      // otherwise it is a simple name
      idx = rf.indexOf('[');
      // A plain name puts the value into the table. "C[1]" instead sets element 1 of the existing
      // vector C, so "A/B/C[1]" changes that vector inside table B inside table A.
      if (idx<0) {
        h.put(rf,val);
      } else {
        Vector v =  (Vector)h.get(rf.substring(0,idx));
        int idx2 = rf.indexOf(']',idx);
        int nr = Integer.parseInt(rf.substring(idx+1,idx2));
        v.setElementAt(val,nr);
      }
    }
  }
}

public Object putResultZipped(String key, byte[] val) throws IOException{
	return putZipped(this.iResults,key,val);
}

public Object putParameterZipped(String key, byte[] val) throws IOException{
	return putZipped(this.iParameters,key,val);
}

public byte[] getResultUnZipped(String key) throws IOException {
	return getUnZipped(this.iResults,key);
	
}

public byte[] getParameterUnZipped(String key) throws IOException {
	return getUnZipped(this.iParameters,key);
	
}

/**
 * Stores the gzip-compressed bytes as a data block and returns the previous value under key. A
 * null key or null value stores nothing and returns null.
 */
public static Object putZipped(Hashtable h, String key, byte[] val) throws IOException{
	Object retval=null;
    
	if (key==null) {
		return retval;}
	if(val==null) {
		return retval;
	}
    ByteArrayOutputStream buf = new ByteArrayOutputStream(8*1024);
    // Compress the bytes
    GZIPOutputStream zipOut = new GZIPOutputStream(buf);
    zipOut.write(val,0,val.length);
    // The stream is finished and closed before the buffer is read, so the stored bytes include the
    // complete gzip trailer.
    zipOut.finish();
    zipOut.flush();
    zipOut.close();
    
    
    BG_TDataBlock dbl = new BG_TDataBlock(buf.toByteArray());
    retval=h.put(key, dbl);
	return retval;
    
}

/**
 * Returns the decompressed bytes only for a data block entry. A missing entry or any other type
 * gives null.
 */
public static byte[] getUnZipped(Hashtable h, String key) throws IOException {
	byte[] retval=null;
	Object rt=h.get(key);
	if (rt!=null && rt instanceof BG_TDataBlock){
		byte[] bytes=((BG_TDataBlock)rt).GetData();
		  
	    ByteArrayOutputStream buf = new ByteArrayOutputStream(8*1024);
	    ByteArrayInputStream bIn = new ByteArrayInputStream(bytes);
	    GZIPInputStream zipIn = new GZIPInputStream(bIn);
	    byte[] readBuf = new byte[1024];
	    // Reads 1 KB at a time until read reports no more data, then returns all collected bytes.
	    for (;;) {
	      int rd = zipIn.read(readBuf,0,readBuf.length);
	      if (rd<= 0)
	        break;
	      buf.write(readBuf,0,rd);
	    }
	    retval = buf.toByteArray();
	    zipIn.close();
	}
	return retval;
	
}

}
