/*
 * Gathers the tokens that carry a given mark and passes them on when the element executes. A
 * flavour, created on first use, sets the workflow filtering and decides which tokens to accept.
 * The token handler pushes matches into a TObs1 observer, which then drops clones of tokens it
 * already holds. A configured token filter may take over the list; otherwise the list is
 * registered as result data, and the triggering token is then consumed.
 */
package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

// ----------------------------------------------------------------------------------------------------------
class WF_TMarkedTokenSelector extends WF_TWFProcessControlElement{
	private static Logger sLogger = Logger.getLogger(WF_TMarkedTokenSelector.class);
	//Fields
	private String iMark;
	private String iFlavour;
	private WF_IMTSFlavour iMTSFlavour;
	//Constructors
	WF_TMarkedTokenSelector(){
		super("markedtokenselector");
	}
	//Methods
	void setMark(String v){iMark = v;}
	void setFlavour(String v){
		// Null or empty values are ignored, which leaves the default accept-all flavour in use.
		if ((v != null) && (v.length() > 0)){
			iFlavour = v;
		}
	}
	private synchronized WF_IMTSFlavour getMTSFlavour(WF_TConfigurator configurator){
		// The flavour is built once and cached, so changing iFlavour after the first execution has
		// no effect.
		if (iMTSFlavour == null){
			if (iFlavour == null){
				iMTSFlavour = new TDefaultFlavour();
			}
			else{
				WF_IMTSFlavourFactory factory = (WF_IMTSFlavourFactory)configurator.GetFlavour(iFlavour, "wfconstruct-markedtokenselector");
				iMTSFlavour = factory.CreateMTSFlavour();
			}
		}
		return iMTSFlavour;
	}
	protected void Execute(WF_TTaskExecution tskExec){
		tskExec.setFlag(WF_TTaskExecution.sFlagNoExecedEv);
		WF_TWFToken tk = tskExec.getWFToken();
		WF_TWFInstance wf = tk.getWF();
		WF_IMTSFlavour flav = getMTSFlavour(tskExec.getConfigurator());
		// With the default flavour, the ID set here is the value getWFFiltering passes to the
		// token handler.
		flav.setWFId(wf.getID());
		TObs1 obs = new TObs1(flav);
		ArrayList<WF_TWFToken> tks = CollectTokens(obs, tk.getWFTokenHandler(), iMark);
		// Null means no token was accepted, so both filtering and registration are skipped.
		if (tks != null){
			boolean copyThrough = true;
			WF_ITokenFilter filter = getTokenFilter(tskExec);
			if (filter != null){
				boolean rt = filter.Filter(tskExec, tks);
				// A true result means the filter handled the tokens itself, so they are not copied
				// through and the execution type follows the token data handler.
				if (rt){
					copyThrough = false;
					WF_ITokenDataHandler tkdH = tskExec.getTokenDataHandler();
					if (tkdH != null){
						tskExec.setExecType(tkdH.getTokenDataType());
					}
				}//if (rt){
			}//if (filter != null){
			if (copyThrough){
				RegisterResultTokenData(tskExec, tks);
			}
		}
		tk.setConsumed();
	}
	private ArrayList<WF_TWFToken> CollectTokens(TObs1 obs, WF_TWFTokenHandler tkH, String mark){
		try{
			tkH.IterateMarkedTokens(obs, obs.iFlavour.getWFFiltering(), mark);
		}
		catch(Throwable t){
			sLogger.error("Problem fetching marked tokens for mark " + mark, t);
		}
		obs.FilterOutClones();
		return obs.getCollected();
	}
	//-------------------------------------------------------------------------------------
	private static class TDefaultFlavour implements WF_IMTSFlavour{
		private String iWFId;
		TDefaultFlavour(){
		}
		public void setWFId(String v){iWFId = v;}
		public String getWFFiltering(){return iWFId;}
		public boolean accept(WF_TWFToken tk){
			return true;
		}
	}
	//-------------------------------------------------------------------------------------
	private static class TObs1 implements Observer{
		private ArrayList<WF_TWFToken> iCollect;
		private WF_IMTSFlavour iFlavour;
		TObs1(WF_IMTSFlavour v){
			iFlavour = v;
		}
		void FilterOutClones(){
			if (iCollect == null){
				return;
			}
			// Deletions are gathered first and applied after the loop, because removing entries
			// during iteration would break the iterator. For example, with tokens t1 and t2 where
			// t2's clone ID is t1, t2 is removed and t1 is kept.
			ArrayList<WF_TWFToken> todel = null;
			Iterator<WF_TWFToken> it = iCollect.iterator();
			while(it.hasNext()){
				WF_TWFToken tk = it.next();
				String cloneId = tk.getCloneID();
				if (cloneId != null){
					if (ContainsToken(cloneId)){
						if (todel == null) todel = new ArrayList(10);
						todel.add(tk);
					}
				}
			}
			if (todel != null){
				it = todel.iterator();
				while(it.hasNext()){
					iCollect.remove(it.next());
				}
			}
		}
		ArrayList<WF_TWFToken> getCollected(){return iCollect;}
		public void update(Observable src, Object o){
			WF_TWFToken tk = (WF_TWFToken)o;
			if (iFlavour.accept(tk)){
				// The list is created lazily, so getCollected returns null when no token was
				// accepted.
				if (iCollect == null) iCollect = new ArrayList(20);
				iCollect.add(tk);
			}
		}
		private boolean ContainsToken(String id){
			boolean retval = false;
			if (iCollect == null){
				return retval;
			}
			Iterator<WF_TWFToken> it = iCollect.iterator();
			while(!retval && it.hasNext()){
				WF_TWFToken tk = it.next();
				retval = tk.getID().equals(id);
			}
			return retval;
		}
	}
	//-------------------------------------------------------------------------------------
}//class WF_TMarkedTokenSelector
