package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
* <code>WF_TWFToken</code> is an implementation of Petri net tokens in the eProcess world.
* <p>
* @see WF_TWFTokenWrapper
*/
public class WF_TWFToken {

    private static Logger sLogger = Logger.getLogger(WF_TWFToken.class);
    
    /* Cls consts */
    public static final String sStateFree = "F";
    public static final String sStateLocked = "L";
    public static final String sStateConsumed = "C";
    public static final String sStateRejected = "R";
    public static final String sStateStranded = "S";
    private static final String sStateCanceled = "X";
    
    /* Pkg access
    */
    static final String sBootToken = "init";
    
    /* Implementation consts */
    static final int sFState = 1;
    static final int sUsrFlagsBegin = 8;    // First 8 bits are reserved for system
                                            // possible system flags: 1,2,4,8
    static final int sSysInheritableTokenFlagsMask = 250;
    static final int sFlagImport = 1;
    static final int sFlagHandleAsap = 2;
    static final int sFlagHide = 4;
    static final int sFlagPersistencyFailure = 8;

    /* Life */
    private String iID;
    private String iParentID; // parent. Either a token or INIT.
    private String iCloneID; // id of token which is 'a copy of' another token.
    private String iWFID; // our wf
    private String iPlaceID; // our current place.
    private WF_TWFTokenData iData; // our data (the object!)
    private String iState = sStateFree;
    private String iTag;
    private String iMark; 
    private int iFlags = 0;
    private String iNxtPCEID;
    private String iIDForParent; // initial value equals iID
    
    /* Engine-specific state */
    private WF_TWFTokenHandler iWFTokenHandler;
    private int iDirtyFlags;
    private Object iTriggerData;
    
    private boolean iTemporary = false;

    /**
    * Constructor, used by WFTokenHandler to create arrival tokens and token duplicates.
    * <p>
    * @param wfTkH WF_TWFTokenHandler
    * @param id unique token id
    * @param wfID wf id
    * @param plID output place id (== wf output condition id)
    * @param tag tag field, used for multi-instance mode
    * @param mark optional user-definable tag
    * @param data token data
    * @param parentId id of parent token
    * @param cloneId id of token which is 'a copy of' another token
    * @param flags system flags
    */
    WF_TWFToken(WF_TWFTokenHandler wfTkH, String id, String wfID, String plID, String tag, String mark, WF_TWFTokenData data, String parentId, String cloneId, int flags) {
     super();
        iWFTokenHandler = wfTkH;
        iID = id; iParentID = parentId; 
        iCloneID = cloneId;
        iWFID = wfID; iPlaceID = plID; 
        iTag = tag; iMark = mark; iData = data;
        // iFlags starts at 0, so this leaves exactly the passed flags.
        iFlags |= flags;
    }
    
    
    /**
    * Constructor, used by WFTokenHandler to de-wrap tokens and produce new 
    * instances.
    * @param wfTkH WF_TWFTokenHandler
    * @param wr WF_TWFTokenWrapper
    */
    WF_TWFToken(WF_TWFTokenHandler wfTkH, WF_TWFTokenWrapper wr) {
     super();
        
        iWFTokenHandler = wfTkH;
        
        iID = wr.getID(); iParentID = wr.getParentID(); 
        iCloneID = wr.getCloneID();
        iWFID = wr.getWFID(); iPlaceID = wr.getPlaceID();
        iState = wr.getState(); iTag = wr.getTag();
        iMark = wr.getMark();
        iFlags = wr.getFlags(); 
        // A data string that fails to decode, or decodes to another type, is logged and leaves the
        // token with null data. The producer type is applied only when an object was decoded.
        try {
            String chs = wr.getDataChars();
            if (chs != null) {
                iData = (WF_TWFTokenData)HRString2Obj(chs);
                if (iData != null) {
                    iData.setProducerType(wr.getDataProducer());
                }
            }
        } catch (Throwable t) {
            sLogger.error("Problem inflating token data for "+iID, t);
        }
    }
    
    /**
     * Either buffer may be null, in which case private ones are created for this call. A failure
     * while converting the data is logged, and the wrapper then carries no data chars or producer.
     */
    WF_TWFTokenWrapper Wrap(CharArrayWriter BGBuf, BG_THumanReadableOutputStream BGOut) {
        WF_TWFTokenWrapper retval = new WF_TWFTokenWrapper();
        
        retval.setID(iID); retval.setParentID(iParentID); 
        retval.setCloneID(iCloneID);
        retval.setWFID(iWFID); retval.setPlaceID(iPlaceID);
        retval.setState(iState); retval.setTag(iTag);
        retval.setMark(iMark);
        retval.setFlags(iFlags);
        if (iData != null) {
            try {
                retval.setDataChars(ObjAsHRString(BGBuf, BGOut, iData));
                retval.setDataProducer(iData.getProducerType());
            } catch (Throwable t) {
                sLogger.error("Problem deflating token data", t);
            }
        }
        return retval;
    }
    
    /**
    * Create sibling token instances, which are copies (except for their id) 
    * of the present (this) token.
    * @param times number of siblings to be produced
    * @param includeSelf if <code>false</code>, self token will not appear in the result
    * @return siblings (Not included this token if includeSelf parameter is false!!)
    */
    public WF_TWFToken[] Duplicate(int times, boolean includeSelf) {
        // With includeSelf, slot 0 holds this token and the copies start at 1. For example, times
        // 3 gives four entries, with copies numbered 1 to 3.
        int len = includeSelf ? times+1 : times;
        WF_TWFToken[] retval = new WF_TWFToken[len];
        
        int beg = 0;
        if (includeSelf) {
            retval[beg++] = this; 
        }
        for (int i = beg;i < retval.length;i++) {
            // The array index doubles as the copy number. Without self the copies get 'A', 'B',
            // ...; with self they get 'B', 'C', ...
            retval[i] = MakeDuplicate(i);
        }
        return retval;
    }
    
    /**
     * Requires iID to have at least 13 characters, otherwise substring throws; nr 2 puts 'C' at
     * that position. The data is copied through WF_TWFTokenData.Duplicate, while the trigger data
     * is shared by reference.
     */
    private WF_TWFToken MakeDuplicate(int nr) {
        /* the character at index 12 of the id becomes 'A'+nr */
        String newId = iID.substring(0, 12)+(char)('A'+nr)+iID.substring(13);
        WF_TWFTokenData newData = (iData == null) ? iData : iData.Duplicate();
        WF_TWFToken retval = new WF_TWFToken(iWFTokenHandler, newId, iWFID, iPlaceID, iTag, iMark, newData, iParentID, iCloneID, iFlags);
        retval.iState = iState;
        retval.iFlags = iFlags;
        retval.iNxtPCEID = iNxtPCEID;
        retval.iIDForParent = iIDForParent;
        retval.iDirtyFlags = iDirtyFlags;
        retval.iTriggerData = iTriggerData;
        retval.iTemporary = iTemporary;
        return retval;
    }
    
    
    /**
    * Identifies the token.
    * @return String
    */
    public String getID() {
        return iID;
    }
    /**
    * Id of the token which this token is a copy of.
    * @return String
    */
    public String getCloneID() {
        return iCloneID;
    }
    
    /**
     * The id of the parent of this token.
     * 
     * @return String The id of the parent (which may be <code>init</code>).
     */
    public String getParentID() {
        return iParentID;
    }

	/**
	 * Adjust the parent ID
	 * 
	 * @param v The new parent ID
	 */
	public void AdjustParentID(String v) {
		iParentID = v;
	}
	
    /**
     * The id of the parent, or the clone id of the parent if it has one.
     * @return String the id of the parent.
     */
    public String getParentID2() {
        String retval = iParentID;
        // Falls back to the stored parent id when the parent token is not found or has no clone
        // id.
        WF_TWFToken parTk = iWFTokenHandler.FetchToken(iParentID);
        if (parTk != null) {
            if (parTk.getCloneID() != null) {
                retval = parTk.getCloneID();
            }
        }
        return retval;
    }
    
    // falls back to the token's own id when no explicit value was set
    String getIDForParent() {
        return (iIDForParent != null) ? iIDForParent : iID;
    }
    void setIDForParent(String v) {
        iIDForParent = v;
    }
    
    void setFlag(int flag) {
        iFlags |= flag;
    }
    
    void clearFlag(int flag) {
        iFlags &= ~flag;
    }
    
    boolean isFlagSet(int flag) {
        return (iFlags&flag) != 0;
    }
    
    int getFlags() {
        return iFlags;
    }
    
    /**
    * Predicate: the token has the import flag set.
    * @return boolean
    */
    public boolean isImport() {
        return isFlagSet(sFlagImport);
    }
    
    /**
    * Set user flags in the token. The passed flags are OR-ed into the 
    * Application-defined bits of the flags field. 
    * The first 8 bits of the tokenflags field are reserved for system use.
    * @param flags user flags
    */
    public void setUsrFlags(int flags) {
        // Only the low 24 bits of flags survive the shift. For example, setUsrFlags(3) ORs in
        // 0x300.
        int val = flags<<sUsrFlagsBegin;
        iFlags |= val;
    }
    
    /**
    * Get the present, Application-defined user flags. 
    * Use with setUsrFlags() call.
    * @return int
    * @see setUsrFlags
    */
    public int getUsrFlags() {
        // msk is ~255, which clears the system bits; iFlags 0x302 yields 3. The shift is signed,
        // so a set bit 31 gives a negative result.
        int msk = ~((1<<sUsrFlagsBegin)-1);
        int retval = iFlags & msk;
        retval >>= sUsrFlagsBegin;
        return retval;
    }
    
    /** 
    * The workflow instance that the tokens lives in.
    * @return WF_TWFInstance
    */
    public WF_TWFInstance getWF() {
        return iWFTokenHandler.FetchWF(iWFID);
    }
    
    public String getWFID() {
        return iWFID;
    }
    
    /** 
    * This is the id of the PCE (process control element, a node in the petri net) that 
    * the token lives at. 
    * @return String
    */
    public String getPCEID() {
        return iNxtPCEID;
    }
    
    /** 
    * This is the type of the PCE (process control element, a node in the petri net) that 
    * the token lives at. Falls back to the PCE of the token's place.
    * @return String
    */
    public String getPCEType() {
    	// The next PCE wins. The place's PCE is used when no next PCE is set, when it is not
    	// found, or when its type is null. The workflow instance is dereferenced without a null
    	// check.
    	String retval = null;
    	WF_TWFProcessControlElement pce = null;
    	WF_TWFInstance wf = getWF();
    	if (iNxtPCEID != null) {
    		pce = wf.getPCE(iNxtPCEID);
    		if (pce != null) {
    			retval = pce.getType();
    		}
    	}
    	if (retval == null) {
    		if (iPlaceID != null) {
    			WF_TWFInstance.TPlace pl = wf.iNet.FindPlace(iPlaceID);
    			if (pl != null) {
    				pce = pl.getPCE();
    			}
    			if (pce != null) {
    				retval = pce.getType();
    			}
    		}
    	}
    	return retval;
    }
    
	/** 
	 * The code for the appropriate output context definition.
	 * <p/>
	 * @return String
	 */
	public String getPCEOutputContextDefinition() {
		// Unlike getPCEType, the place's PCE is consulted only when the next PCE is unset or not
		// found. Only an output condition yields a value; any other PCE gives null.
		String retval = null;
		WF_TWFProcessControlElement pce = null;
		WF_TWFInstance wf = getWF();
		if (iNxtPCEID != null) {
			pce = wf.getPCE(iNxtPCEID);
		}
		if (pce == null) {
			if (iPlaceID != null) {
				WF_TWFInstance.TPlace pl = wf.iNet.FindPlace(iPlaceID);
				if (pl != null) {
					pce = pl.getPCE();
				}
			}
		}
		if (pce != null) {
			if (pce instanceof WF_TWFOutputCond) {
				retval = ((WF_TWFOutputCond) pce).getOutputContextDefinition();
			}
		}
		return retval;
	}
    
    void setNxtPCEID(String v) {
        iNxtPCEID = v;
    }
    
    /**
    * This is the object that is carried by the token.
    * @return WF_TWFTokenData
    */
    public WF_TWFTokenData getData() {
        return iData;
    }
    
    void setData(WF_TWFTokenData v) {
        iData = v;
    }
    
    /**
     * Shares the other token's data object rather than copying it, so changes made through either
     * token are seen by both.
     */
    public void TakeOverData(WF_TWFToken tk)  {
        iData = tk.getData();
    }
    
    void setTemporary(boolean v) {
        iTemporary = v;
    }
    
    boolean isTemporary() {
        return iTemporary;
    }
    
    
    String getPlaceID() {
        return iPlaceID;
    }
    
    /**
    * Predicate: token is in an input place.
    * @return boolean
    */
    public boolean isInInputPlace() {
        return WF_TWFInstance.TPlace.IsInputPlace(getPlaceID());
    }
    
    /**
    * Predicate: token is in the place that is input for an output condition.
    * @return boolean
    */
    public boolean isInOutputConditionInputPlace() {
        return WF_TWFInstance.TPlace.IsOutputConditionInputPlace(getPlaceID());
    }
    
    WF_TWFTokenHandler getWFTokenHandler() {
        return iWFTokenHandler;
    }
    
    
    // This field, 'Tag', is used for multi-instance-mode.
    String getTag() {
        return iTag;
    }
    
    void setTag(String v) {
        iTag = v;
    }
    
    // The mark is an optional user-definable tag.
    String getMark() {
        return iMark;
    }
    
    void setMark(String v) {
        iMark = v;
    }
    
    String getState() {
        return iState;
    }
    void setState_(String v) {
        iState = v;
    }
    
    boolean isLocked() {
        return sStateLocked.equals(iState);
    }
    
    boolean isConsumed() {
        return sStateConsumed.equals(iState);
    }
    
    boolean isStranded() {
        return sStateStranded.equals(iState);
    }
    
    /**
    * Predicate: is the Token in the state 'rejected'.
    */
    public boolean isRejected() {
        return sStateRejected.equals(iState);
    }
    
    /**
    * Predicate: is the Token in the state 'processed' (consumed, rejected or stranded).
    * @return boolean
    */
    public boolean isProcessed() {
        // Free, locked and canceled tokens all count as not processed.
        if (sStateConsumed.equals(iState)) {
            return true;
        }
        return sStateRejected.equals(iState) || sStateStranded.equals(iState);
    }
    
    /**
    * Mark the token consumed.
    */
    public void setConsumed() {
        // Only marks the state dirty and does not notify the handler. setStranded, setLocked and
        // setFree do the opposite: they notify but set no dirty bit.
        iState = sStateConsumed;
        
        iDirtyFlags |= sFState;
    }
    
    /**
    * Mark the token rejected.
    */
    public void setRejected() {
        iState = sStateRejected;
        
        iDirtyFlags |= sFState;
    }
    
    public void resetFree() {
        iState = sStateFree;
        
        iDirtyFlags |= sFState;
    }
    
    // These setters notify the token handler only when the state actually changes.
    void setStranded() {
        boolean upd = !sStateStranded.equals(iState);
        iState = sStateStranded;
        if (upd) {
            iWFTokenHandler.TokenStateUpdated(this);
        }
    }
    
    void setLocked() {
        boolean upd = !sStateLocked.equals(iState);
        iState = sStateLocked;
        if (upd) {
            iWFTokenHandler.TokenStateUpdated(this);
        }
    }
    
    void setFree() {
        boolean upd = !sStateFree.equals(iState);
        iState = sStateFree;
        if (upd) {
            iWFTokenHandler.TokenStateUpdated(this);
        }
    }
    
    // Dirtyness
    boolean isDirty() {
        return iDirtyFlags != 0;
    }
    void ClearDirtyFlags() {
        iDirtyFlags = 0;
    }
    
    private boolean isDirty(int flag) {
        return (iDirtyFlags&flag) != 0;
    }
    
    void ClearDirtyFlag(int flag) {
        iDirtyFlags &= ~flag;
    }
    
    /**
     * Assumes iID is at least as long as relaunchID. The new id keeps the old length, which the
     * tag loop below relies on.
     */
    void AdaptIDs(String relaunchID) {
        // Replace the leading part of the ids (own, parent, clone, tag segments and
        // ids collected by a joiner) with the relaunch id.
        
        iID = relaunchID+iID.substring(relaunchID.length());
        // The boot token and parent ids no longer than relaunchID keep their value.
        if (iParentID != null && iParentID.length() > relaunchID.length() && !sBootToken.equals(iParentID)) {
            iParentID = relaunchID+iParentID.substring(relaunchID.length());
        }
        if (iCloneID != null && iCloneID.length() > relaunchID.length()) {
            iCloneID = relaunchID+iCloneID.substring(relaunchID.length());
        }
        if (iTag != null && iTag.length() > 0) {
            // The tag is read as consecutive segments of id length, and the first
            // relaunchID-length characters of each whole segment are overwritten. Example: with id
            // length 20 and tag length 45, the segments at 0 and 20 are rewritten and the last 5
            // characters stay.
            char[] chs = iTag.toCharArray();
            int len1 = iID.length();
            int j = chs.length/len1;
            for (int i = 0;i < j;i++) {
                relaunchID.getChars(0, relaunchID.length(), chs, i*len1);
            }
            iTag = new String(chs);
        }
        WF_TWFTokenData tkData = getData();
        if (tkData != null && "joiner".equals(tkData.getProducerType())) {
        	// The collected ids are rewritten inside the vector returned for this token. Any
        	// failure is ignored; an error while building newIds leaves that vector unchanged.
        	try {
        		WF_TWFProcessControlElement.TJoinerTokenDataHandler jtdH = new WF_TWFProcessControlElement.TJoinerTokenDataHandler();
        		Vector<String> ids = jtdH.getCollectedIds(this);
        		ArrayList newIds = new ArrayList(1+ids.size());
        		for (Iterator<String> it1 = ids.iterator();it1.hasNext();) {
        			newIds.add(relaunchID+it1.next().substring(relaunchID.length()));
        		}
        		ids.clear();
        		ids.addAll(newIds);
        	} catch (Throwable t) {
        	}
        }
    }
    
    /* ---------- transformation 'helpers' */
    private static Object HRString2Obj(String s) throws Exception {
        BG_THumanReadableInputStream bgIn =
            new BG_THumanReadableInputStream(new StringReader(s));
        return bgIn.ReadObject();
    }
    
    /**
     * A passed output stream must write into the passed buffer, because the result is read from
     * BGBuf. Locking on BGOut keeps callers that share one pair from interleaving the reset, write
     * and read steps.
     */
    private static String ObjAsHRString(CharArrayWriter BGBuf_, BG_THumanReadableOutputStream BGOut_, Object obj) throws Exception {
        CharArrayWriter BGBuf = BGBuf_;
        BG_THumanReadableOutputStream BGOut = BGOut_;
        if (BGBuf == null) {
            BGBuf = new CharArrayWriter(8192);
        }
        if (BGOut == null) {
            BGOut = new BG_THumanReadableOutputStream(new PrintWriter(BGBuf));
        } 
        BGOut.SetIndentEnabled(false);
        String retval = null;
        synchronized (BGOut) {
            BGBuf.reset();
            BGOut.WriteObject(obj);
            retval = BGBuf.toString();
        }
        return retval;
    }
    
 }
