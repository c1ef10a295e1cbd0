/*
 * Holds the per-run state of one task execution for a workflow token. Process control elements
 * write into it from their Execute methods: they set bit flags, set a mark or tag, override user
 * token flags, append output data per channel, and add or remove dependency triggers. A tag set
 * here overrides the token's own tag. Task spec details, token data handlers and token filters are
 * found through the token's workflow instance and the configurator.
 */
package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class WF_TTaskExecution {
	private static Logger sLogger = Logger.getLogger(WF_TTaskExecution.class);

	public final static String sDefaultOutChannel = "OK";
	public final static String sDefaultErrorChannel = "Error";
	public final static String sAnyOutChannel = "@AnyOut@";
	public final static String sAnyErrorChannel = "@AnyError@";
	/**
	 * Typed as Object so that isBootTrigger can compare it with any trigger datum by equals.
	 */
	final static Object sBootTrigger = "Booting";

	
	/**
	 * Bits that setFlag ORs into iFlags. This class only adds bits and never clears one. For
	 * example, WF_TWFOutputCond sets sFlagStopWF for type end-state-errorstop.
	 */
	final static int sFlagStopWF = 0x1;
	final static int sFlagPauseWF = 0x2;
	/**
	 * Private because only setTag sets it. It records that a tag was set explicitly, even to null.
	 */
	private final static int sFlagTagSet = 0x4;
	final static int sFlagNoExecedEv = 0x8;
	final static int sFlagWaitProcessedW1 = 0x10;
	final static int sFlagHandleAsap = 0x20;
	
	private WF_TWFToken iWFToken;
	private String iExecType;
	private int iFlags;
	private String iTag;
	private String iMark;
	/**
	 * Stays -1 until setDist2End is called.
	 */
	private short iDist2End = -1;
	/**
	 * A mask of zero makes ApplyUsrTokenFlags return the token flags unchanged.
	 */
	private int iUsrTokenFlagsMask = 0;
	private int iUsrTokenFlags;
	private ArrayList<TOutData> iOutData;
	private ArrayList<String> iAddedDepTriggers;
	private ArrayList<String> iRemovedDepTriggers;
	private String[] iActTriggers;
	private Object[] iActTriggerDatas;
	private WF_TConfigurator iConfigurator;
	
	WF_TTaskExecution(WF_TWFToken tk) {
		iWFToken = tk;
	}
	
	void setExecType(String v) {
		iExecType = v;
	}
	String getExecType() {
		return iExecType;
	}
	
	void setMark(String v) {
		iMark = v;
	}
	
	String getMark() {
		return iMark;
	}
	
	void setFlag(int flag) {
		iFlags |= flag;
	}
	
	boolean isFlagSet(int flag) {
		return ((iFlags & flag) > 0);
	}
	
	void setTag(String v) {
		iTag = v;
		setFlag(sFlagTagSet);
	}
	
	/**
	 * An explicitly set tag wins, even a null one. Otherwise the token's tag is used, and null is
	 * returned when there is no token.
	 */
	String getTag() {
		String retval = null;
		if (isFlagSet(sFlagTagSet)) 
			retval = iTag;
		else if (iWFToken != null)
			retval = iWFToken.getTag();
		return retval;
	}
	
	void setUsrTokenFlags(int mask, int val) {
		iUsrTokenFlagsMask = mask;
		iUsrTokenFlags = val;
	}
	
	/**
	 * User bit j maps to token bit j+8, and only masked bits change. Example: mask 0x3, val 0x1
	 * gives msk 0x300 and val 0x100, so bit 8 is set and bit 9 cleared. Token flags 0x200
	 * therefore become 0x100. Applies only while the mask is positive.
	 */
	int ApplyUsrTokenFlags(int tokenFlags) {
		int retval = tokenFlags;
		if (iUsrTokenFlagsMask > 0) {
			int msk = (iUsrTokenFlagsMask << 8);
			int val = (iUsrTokenFlags << 8);
			for (int i = 8; i < 32; i++) {
				int flg = 1 << i;
				if ((msk & flg) != 0) {
					if ((val & flg) != 0)
						retval |= flg;
					else
						retval &= ~flg;
				}
			}
		}
		return retval;
	}
	
	void setConfigurator(WF_TConfigurator v) {
		iConfigurator = v;
	}
	WF_TConfigurator getConfigurator() {
		return iConfigurator;
	}
	
	void setDist2End(short v) {
		iDist2End = v;
	}
	
	public short getDist2End() {
		return iDist2End;
	}
	
	public WF_TWFToken getWFToken() {
		return iWFToken;
	}
	
	/**
	 * Looks up the handler by the producer type of the token data. Returns null when that type is
	 * null, and needs a configurator once the type is non-null.
	 */
	WF_ITokenDataHandler getTokenDataHandler() {
		WF_ITokenDataHandler retval = null;
		WF_TWFTokenData tkData = iWFToken.getData();
		String typ = tkData.getProducerType();
		if (typ != null) {
			retval = iConfigurator.getTokenDataHandler(typ);
		}
		return retval;
	}
	
	WF_ITokenFilter getTokenFilter() {
		WF_ITokenFilter retval = null;
		WF_TWFTokenData tkData = iWFToken.getData();
		String typ = tkData.getProducerType();
		if (typ != null) {
			retval = iConfigurator.GetTokenFilter(typ);
		}
		return retval;
	}
	
	/**
	 * Resolves the token's element in its workflow instance. Only a WF_TWFTask yields a value, and
	 * every other case returns null.
	 */
	public String getTaskSpecDetail(String tag) {
		String retval = null;
		WF_TWFInstance wf = iWFToken.getWF();
		if (wf != null) {
			WF_TWFProcessControlElement pce = wf.getPCE(iWFToken.getPCEID());
			if (pce != null && pce instanceof WF_TWFTask) {
				retval = ((WF_TWFTask)pce).getActionKey(tag);
			}
		}
		return retval;
	}
	
	public Element getTaskSpecElement(String nam) {
		Element retval = null;
		WF_TWFInstance wf = iWFToken.getWF();
		if (wf != null) {
			WF_TWFProcessControlElement pce = wf.getPCE(iWFToken.getPCEID());
			if (pce != null && pce instanceof WF_TWFTask) {
				retval = ((WF_TWFTask)pce).getActionElement(nam);
			}
		}
		return retval;
	}
	
	static final class TOutData {
		private String iChannel;
		private Object iData;
		private String iParentId;
		
		TOutData(String ch, Object d, String p) {
			iChannel = ch;
			iData = d;
			iParentId = p;
		}
		
		String getChannel() {
			return iChannel;
		}
		
		Object getData() {
			return iData;
		}
		
		String getParentId() {
			return iParentId;
		}
	}
	
	/**
	 * Returns null, not an empty iterator, until something has been added. Use getOutDataSize to
	 * test for emptiness.
	 */
	Iterator<TOutData> getOutData() {
		return iOutData != null ? iOutData.iterator() : null;
	}
	int getOutDataSize() {
		return iOutData != null ? iOutData.size() : 0;
	}
	public void addOutData(String ch, Object v) {
		if (iOutData == null)
			iOutData = new ArrayList<TOutData>(50);
		iOutData.add(new TOutData(ch, v, null));
	}
	void addOutData(String ch, Object v, String parId) {
		if (iOutData == null)
			iOutData = new ArrayList<TOutData>(50);
		iOutData.add(new TOutData(ch, v, parId));
	}
	/**
	 * Adds each array element as its own entry on the same channel, with no parent id.
	 */
	public void addOutDataArr(String ch, Object[] v) {
		if (iOutData == null)
			iOutData = new ArrayList<TOutData>(v.length);
		else
			iOutData.ensureCapacity(1+v.length);
		for (int i=0; i<v.length; i++) {
			iOutData.add(new TOutData(ch, v[i], null));
		}
	}
	
	ArrayList<String> getAddedDepTriggers() {
		return iAddedDepTriggers;
	}
	ArrayList<String> getRemovedDepTriggers() {
		return iRemovedDepTriggers;
	}
	
	/**
	 * Added and removed triggers are kept in separate lists, with duplicates kept. Each list stays
	 * null until its first call.
	 */
	public void addDepTrigger(String v) {
		if (iAddedDepTriggers == null)
			iAddedDepTriggers = new ArrayList<String>(10);
		iAddedDepTriggers.add(v);
	}
	public void removeDepTrigger(String v) {
		if (iRemovedDepTriggers == null)
			iRemovedDepTriggers = new ArrayList<String>(10);
		iRemovedDepTriggers.add(v);
	}
	
	void setActTriggers(String[] triggers, Object[] triggerDatas) {
		iActTriggers = triggers;
		iActTriggerDatas = triggerDatas;
	}
	
	public String[] getActTriggers() {
		return iActTriggers;
	}
	
	public Object[] getActTriggerDatas() {
		return iActTriggerDatas;
	}
	
	public boolean isBootTrigger(Object v) {
		return sBootTrigger.equals(v);
	}
}
