/*
 * Holds the run-time state of one workflow instance (pause and finish flags, current and original
 * priority, creation date, submit type and resources keyed by id) together with a net that models
 * its definition as places and arcs joining places to process control elements. AddPCE and
 * AddTransition fill temporary lists that BuildPlacesArcs moves into arrays, linking each
 * auto-transition to its target's input place. Until that step the array lookups cannot run, and
 * after it the build methods cannot. AdjustForPseudoTransitions, InitWFConstructs and
 * CalculateDistances then work on the arrays: they turn arcs into event-steered elements into
 * tunnels, set up data collectors and and-joins, and walk back from OK end states. During
 * execution, callers look up places and the elements fed by a place, add places for produced data,
 * and ask collectors and joins whether they are complete.
 */
package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class WF_TWFInstance extends WF_TWFElement
{
	private static Logger sLogger = Logger.getLogger(WF_TWFInstance.class);
	
	/**
	 * Deepest distance, in steps back from an OK end state, that CalculateDistances still assigns;
	 * the static block below overwrites this initial value.
	 */
	private static int sMaxDistFromEndCalc = 40;
	
	static 
	{
		// Reads the JVM system property wf.eng.mxdistfromend and keeps 40 when the property is
		// absent or not an integer; for example, -Dwf.eng.mxdistfromend=60 lets the walk assign
		// distances up to 60.
		sMaxDistFromEndCalc = Integer.getInteger("wf.eng.mxdistfromend", 40);		
	}
	
	/**
	 * Element type names; CalculateDistances uses sTypeEndStateOK to choose the output conditions
	 * it starts from.
	 */
	public static final String sTypeStartState = "start-state";
	public static final String sTypeAndSplit = "andsplit";
	public static final String sTypeAndJoin = "andjoin";
	public static final String sTypeDataCollector = "datacollector";
	public static final String sTypeDataSplitter = "datasplitter";
	public static final String sTypeTokenMarker = "tokenmarker";
	public static final String sTypeManualRouter = "manualrouter";
	public static final String sTypeTokenFlagsSetter = "tokenflagssetter";
	public static final String sTypeMarkedTokenSelector = "markedtokenselector";
	public static final String sTypeAutoTransition = "autotransition";
	public static final String sTypeEndStateOK = "end-state-ok";
	public static final String sTypeEndStateWarning = "end-state-warning";
	public static final String sTypeEndStateErrorContinue = "end-state-errorcontinue";
	public static final String sTypeEndStateErrorStop = "end-state-errorstop";
	static final String sExternalCancelEndState = "externalcancel-end-state_3456";

	private String iSubmitType;
	private java.util.Date iCreationDate;
	private boolean iPaused = false;
	/**
	 * Created empty by the constructor and filled through the net's build methods.
	 */
	TNet iNet;
	/**
	 * Resources keyed by their id, filled by AddResource and read by getResource and
	 * UpdateResource.
	 */
	private Hashtable iResources;
	/**
	 * Marked transient, so it is left out if the object is serialized, and a deserialized instance
	 * reads as not finished.
	 */
	private transient boolean iFinished = false;
	/**
	 * Current priority; updatePriority changes it together with the XML, while setPriority changes
	 * only this field.
	 */
	private int priority;
	/**
	 * updatePriority copies this value into an orig_priority XML element, but only when that
	 * element does not exist yet.
	 */
	private int origPriority;
	
	int getPriority()
	{
		return priority;
	}
	void setPriority(int aPrio)
	{
		priority = aPrio;
	}
	int getOrigPriority()
	{
		return origPriority;
	}
	void setOriginalPriority(int aPrio)
	{
		origPriority = aPrio;
	}

	void setCreationDate(java.util.Date v) 
	{
		iCreationDate = v;
	}
	void setSubmitType(String v) 
	{
		iSubmitType = v;
	}
	String getSubmitType()
	{
		return iSubmitType;
	}
	public java.util.Date getCreationDate() 
	{
		return iCreationDate;
	}
	public boolean isPaused() 
	{
		return iPaused;
	}

    /**
     * Returns true only when the flag actually changed; for example, pausing an instance that is
     * already paused returns false.
     */
    boolean setPaused(boolean v) 
    {
    	boolean retval = iPaused != v;
    	iPaused = v;
    	return retval;
    }
    boolean isFinished() 
    {
        return iFinished;
    }
    /**
     * One-way: nothing in this class resets the flag.
     */
    void setFinished() 
    {
        iFinished = true;
    }

    /**
     * Delegates to the net's element table, so an unknown id gives null.
     */
    WF_TWFProcessControlElement getPCE(String id)
	{
		return iNet.GetPCE(id);
	}
	
	/**
	 * Both priorities start at 0; the creation date and submit type stay null until they are set.
	 */
	WF_TWFInstance()
	{
		iNet = new TNet();
		iResources = new Hashtable(10);
		priority = 0;
		origPriority = 0;
	}
	/**
	 * Hashtable.put replaces an earlier resource with the same id, so the last one added wins.
	 */
	void AddResource(WF_TWFResource rsc)
	{
		// asumes the id of the resource is unique for this
		// workflow wf instance !
		iResources.put(rsc.getID(), rsc);
	}
	public WF_TWFResource getResource(String id)
	{
		return (WF_TWFResource) iResources.get(id);
	}
	/**
	 * Works on the XML only: when a resource with that id is registered, the old resource child of
	 * resources is removed and a deep copy of newRsc is appended, so the updated entry ends up
	 * last among its siblings. For an unknown id, nothing changes and false is returned.
	 */
	boolean UpdateResource(Element newRsc) 
	{
		boolean retval = false;
		String id = WF_TUtl.GetElAttr(newRsc, "id");
		WF_TWFResource wfRsc = getResource(id);
		if (wfRsc != null) 
		{
			Element resources = getXMLEl("resources", false);
			Element oldRsc = 
				WF_TUtl.GetChildEl(resources, "resource", "id", id);
			Element insRsc = (Element) newRsc.cloneNode(true);
			resources.removeChild(oldRsc);
			resources.appendChild(insRsc);
			retval = true;
		}
		return retval;
	}
	// returns if actually changed
    boolean updatePriority(int newPriority)
	{
		// Returns false without changing anything when the value is the same or the XML has no
		// extra element; in that second case the field also keeps its old value.
		if (priority==newPriority)
			return false;
		Element extra = getXMLEl("extra", false);
		if (extra==null) {
			sLogger.debug("No extra tag in the WF XML for wf: "
					+ getID());
			return false;
		}
		Element pr = WF_TUtl.GetChildEl(extra, "priority");
		if (pr==null) {
			// A missing priority element is created in the instance's own document and appended to
			// extra; for example, going from 0 to 5 leaves a priority element with text 5.
			pr = getXML().getOwnerDocument().createElement("priority");
			extra.appendChild(pr);
		}
		pr.setTextContent(""+newPriority);
		this.priority = newPriority;
		Element origPr = WF_TUtl.GetChildEl(extra, "orig_priority");
		// orig_priority is written once, from the field's current value, and this method never
		// overwrites it afterwards.
		if (origPr==null) {
			origPr = getXML().getOwnerDocument().createElement("orig_priority");
			extra.appendChild(origPr);
			origPr.setTextContent(""+this.origPriority);
		}

		return true;
	}
    /**
     * True once the net has recorded at least one loop message, which happens when AddTransition
     * sees an element with a transition to itself.
     */
    boolean isFaulty() 
    {
        boolean retval = false;
        if (iNet.iLoopMsgs != null) 
        {
            retval = true;
        }
        return retval;
    }
    /**
     * Returns a fresh list, empty when there are no loop messages, so callers may change it
     * without affecting the net.
     */
    ArrayList<String> getParseErrors() 
    {
        ArrayList<String> retval = new ArrayList<String>(20);
        if (iNet.iLoopMsgs != null)
        {
            retval.addAll(iNet.iLoopMsgs);
        }
        return retval;
    }
    
    /**
     * Inner (non-static) class, so it can reach the instance's resources and logger and can pass
     * the enclosing instance to data collectors. Places and arcs live in temporary lists while the
     * net is built and in arrays afterwards.
     */
    class TNet
	{

		private WF_TWFInputCond iInputCondition;
		private WF_TWFOutputCond[] iOutputConditions;
		/**
		 * Every element by id, including the auto-transitions made by AddTransition; a later
		 * element with the same id replaces the earlier one.
		 */
		private Hashtable<String, WF_TWFProcessControlElement> iPCEs = new Hashtable<String, WF_TWFProcessControlElement>(
				20);

		/**
		 * Set by BuildPlacesArcs; during execution it can grow one place at a time through
		 * ExtendPlacesArray.
		 */
		private TPlace[] iPlaces;
		/**
		 * Set by BuildPlacesArcs and compacted by AdjustForPseudoTransitions when arcs are
		 * removed.
		 */
		private TArc[] iArcs;
		// [0] = destination place "@Inp", the rest = end state places "@Terminus" feeding it
		private String[][] iTunnels;
		private WF_TDataCollector[] iDataCollectors;
		private WF_TAndJoin[] iAndJoins;
		// the temp arrays are used while building the net and
		// will be set to null after the net has been built
		// (to avoid memory waste)
		private ArrayList<TPlace> iPlacesTmp = new ArrayList<TPlace>(20);
		private ArrayList<TArc> iArcsTmp = new ArrayList<TArc>(50);
		/**
		 * Each entry is an Object[] of {target id, auto-transition}. The arc into the target's
		 * input place can only be made once every input place exists.
		 */
		private ArrayList iUncompletedArcs = new ArrayList(20); // tgt, atr
		/**
		 * Stays null until the first self-loop is found; isFaulty and getParseErrors test this
		 * null.
		 */
		private ArrayList<String> iLoopMsgs;

		WF_TWFInputCond GetInputCondition()
		{
			return iInputCondition;
		}
		private WF_TWFOutputCond[] GetOutputConditions()
		{
			return iOutputConditions;
		}
		/**
		 * Ids of the output conditions of the given type, or null rather than an empty list when
		 * none match.
		 */
		ArrayList<String> GetOutputConditionIds(String typ)
		{
			ArrayList<String> retval = null;
			for (int i = 0; i < iOutputConditions.length; i++)
			{
				if (typ.equals(iOutputConditions[i].getType()))
				{
					if (retval == null)
					{
						retval = new ArrayList<String>(iOutputConditions.length + 1);
					}
					retval.add(iOutputConditions[i].getID());
				}
			}
			return retval;
		}

		void SetInputCondition(WF_TWFInputCond ic)
		{
			iInputCondition = ic;
			AddPCE(ic, null);
		}
		void SetOutputConditions(WF_TWFOutputCond[] oc)
		{
			iOutputConditions = oc;
			for (int i=0;i < iOutputConditions.length;i++) 
			{
				AddPCE(oc[i], TPlace.sOutputConditionInpChannel);
			}
		}
		/*
		 * Build phase
		 */
		void AddPCE(WF_TWFProcessControlElement pce, String overruledInpChannel)
		{
			// used overruledInpChannel for outputconditions
			iPCEs.put(pce.getID(), pce);
			// The place id is the element id plus the channel; for example, element P gives P@Inp
			// and output condition E gives E@Terminus.
			TPlace inpCh = overruledInpChannel == null ? 
				new TPlace(pce) : new TPlace(pce, overruledInpChannel);
			iPlacesTmp.add(inpCh);
			// implicit input arc = sequence
			iArcsTmp.add(new TArc(inpCh, pce, TArc.sIn, TArc.sSEQ));
		}
		WF_TWFProcessControlElement GetPCE(String id)
		{
			return iPCEs.get(id);
		}
		/*
		 * Build phase
		 */
		void AddTransition(String id, WF_TWFProcessControlElement pce, String tgtId)
		{
			// A transition to itself is not built into the net; it is only recorded as a loop
			// message, which makes isFaulty true.
			if (pce.getID().equals(tgtId))
			{
				if (iLoopMsgs == null)
				{
					iLoopMsgs = new ArrayList<String>(5);
				}
				iLoopMsgs.add("Loop(1) detected at " + pce.getID() + " type:" + pce.getType());
			}
			else
			{
					// Builds the chain element -> output place -> auto-transition, later extended
					// to the target's input place. For element A, transition name AOK and target
					// B, the place is AOK and the auto-transition is AOK-to-B.
					TPlace outCh = FindCreatePlaceAndTransitionForTransition(id, pce);
					String idForAtr = pce.getID() + outCh.iChannel + "-to-" + tgtId;
					// A second transition with the same source channel and target yields the same
					// auto-transition id, so it is skipped with a warning and no duplicate arcs
					// are made.
					WF_TWFProcessControlElement atr2 = iPCEs.get(idForAtr);
					if (atr2 == null)
					{
						WF_TAutoTransition atr = new WF_TAutoTransition();
						atr.setID(idForAtr);
						atr.setTo(tgtId);
						iPCEs.put(atr.getID(), atr);
						iArcsTmp.add(new TArc(outCh, atr, TArc.sIn, TArc.sSEQ));
						// atr -> tgt, completed once all places are built
						Object[] tgtInArc = new Object[]
						                               { tgtId, atr };
						// Deferred because the target's input place may not exist yet; targets can
						// be added after their sources.
						iUncompletedArcs.add(tgtInArc);
					}
					else 
					{
						sLogger.warn("Autotransition already exists (double tube?):" + idForAtr);
					}
			}
		}
		/*
		 * trNam = pceID + outputChannel, optionally followed by '/' and a suffix;
		 * the place name is cut at the last '/' after the pceID
		 */
		private TPlace FindCreatePlaceAndTransitionForTransition(String trNam, WF_TWFProcessControlElement pce)
		{
			String plNam = null;
			String outCh = null;
			int len = pce.getID().length();
			// Only the part after the element id is searched, so a '/' inside the id is ignored,
			// and a '/' right at the start of that part (idx2 == 0) does not cut either. For
			// element A, AOK gives place AOK with channel OK, and AOK/2 gives idx2 2 and idx 3, so
			// again place AOK with channel OK.
			int idx2 = trNam.substring(len).lastIndexOf('/');
			int idx = idx2 > 0 ? (len + idx2) : -1;
			if (idx > 0)  
			{
				outCh = trNam.substring(len, idx); // only the output prefix
				plNam = trNam.substring(0, idx);
			}
			else 
			{
				outCh = trNam.substring(len); 
				plNam = trNam;
			}
			// Transition names that share a prefix, such as AOK/1 and AOK/2, reuse one place and
			// one producing arc.
			TPlace retval = FindPlace(iPlacesTmp, plNam);
			if (retval == null) 
			{
				retval = new TPlace(plNam, outCh, pce); 
				iPlacesTmp.add(retval);
				// pce -> outCh
				iArcsTmp.add(new TArc(retval, pce, TArc.sOut, TArc.sSEQ));
			}
			return retval;
		}

		/*
		 * Execution phase
		 */
		TPlace FindCreatePlaceForProducedData(String pceID, String channel)
		{
			// A new place gets the id pceID plus channel and is appended to the array, so later
			// FindPlace calls find it. pceID must name a known element, because the TPlace
			// constructor reads that element's id.
			TPlace retval = FindPlace(pceID, channel);
			if (retval == null) 
			{
				retval = new TPlace(GetPCE(pceID), channel); 
				ExtendPlacesArray(retval);
			}
			return retval;
		}
		/*
		 * Execution phase
		 * not all processes have an OK output place
		 */
		TPlace FindCreateFirstOKPlace(String pceID)
		{
			// checks the first					
			TPlace retval = FindFirstXYZPlace(pceID, true);
			// Candidates exclude input and intern places, so the first candidate is the element's
			// first other place. If its channel starts with error, a place with channel OK (id
			// pceID plus OK) is added and returned instead. Returns null when the element has no
			// candidate place.
			if (retval != null && retval.IsLikelyError())
			{
				retval = new TPlace(retval.iPCE, "OK"); 
				ExtendPlacesArray(retval);
			}
			return retval;
		}
		// !! channel can contain @
		TPlace FindFirstErrorPlace(String pceID)
		{
			return FindFirstXYZPlace(pceID, false);
		}
		private TPlace FindFirstXYZPlace(String pceID, boolean first)
		{
			// must already exist !!
			TPlace retval = null;
			ArrayList<TPlace> cands = new ArrayList<TPlace>(10);
			for (int i = 0; i < iPlaces.length; i++)
			{
				if (pceID.equals(iPlaces[i].iPCE.getID()) &&
					!TPlace.IsInputPlace(iPlaces[i].getID()) &&	
					!TPlace.IsInternPlace(iPlaces[i].getID())	)
				{
					cands.add(iPlaces[i]);
				}
			}
			if (cands.size() > 0)
			{
				retval = first ? cands.get(0) : cands.get(cands.size() - 1);
				// an OK place added at runtime can be the last one: prefer the last error place
				for (int i = cands.size() - 1; !first && i >= 0 && !retval.IsLikelyError(); i--)
				{
					if (cands.get(i).IsLikelyError())
					{
						retval = cands.get(i);
					}
				}
			}
			return retval;
		}
		/*
		 * Execution phase
		 */
		private void ExtendPlacesArray(TPlace pl)
		{
			// Copies the array into one that is one slot larger and appends pl, so each call costs
			// a full copy; holders of the old array reference do not see the new place.
			TPlace[] arr = new TPlace[iPlaces.length + 1];
			arr[arr.length - 1] = pl;
			System.arraycopy(iPlaces, 0, arr, 0, iPlaces.length);
			iPlaces = arr;
		}

		// put into arrays
		ArrayList<String> BuildPlacesArcs()
		{
			// The result lists the target id of each completed auto-transition arc, so a target
			// reached by two transitions appears twice.
			ArrayList<String> retval = new ArrayList<String>(20 + iPCEs.size());
			// Must come first, because the loop below looks up input places in iPlaces.
			iPlaces = new TPlace[iPlacesTmp.size()];
			iPlacesTmp.toArray(iPlaces);

			// only after building the places !!
			String tgtId;
			WF_TAutoTransition atr;
			TPlace inpOfTgtPce;
			ArrayList<WF_TAutoTransition> highPrioTr = null;
			ArrayList<WF_TAutoTransition>uhighPrioTr = null;
			Iterator it = iUncompletedArcs.iterator();
			while (it.hasNext())
			{
				Object[] tgtInArc = (Object[]) it.next();
				tgtId = (String) tgtInArc[0];
				atr = (WF_TAutoTransition) tgtInArc[1];
				// Targets are tried first as ordinary elements (tgt@Inp) and then as output
				// conditions (tgt@Terminus).
				inpOfTgtPce = FindPlace(tgtId + TPlace.sInpCh);
				if (inpOfTgtPce == null)
				{
					// must be the outputcondition 
					inpOfTgtPce = FindPlace(tgtId + TPlace.sOutputConditionInpChannel);
					if (inpOfTgtPce != null)
					{
						atr.setToInpCh(TPlace.sOutputConditionInpChannel); // else : default : sInpCh
					}
				}
				if (inpOfTgtPce == null)
				{
					// shouldnt happen
					sLogger.error("Problem parsing/building WF definition for input arc into " + tgtId );
				}
				else
				{
					retval.add(tgtId);
					// The auto-transition produces into the target's input place, which completes
					// the chain started in AddTransition.
					iArcsTmp.add(new TArc(inpOfTgtPce, atr, TArc.sOut, TArc.sSEQ));
					// collect transitions into targets with a high incoming prio
					WF_TWFProcessControlElement ap = GetPCE(tgtId);
					if (ap != null)
					{
						// A target's incoming prio of h or uh raises the priority of the arc that
						// feeds the auto-transition, not of the target itself.
						String iprio = ap.getIncomingPrio();
						if ("h".equals(iprio))
						{
							if (highPrioTr == null)
							{
								highPrioTr = new ArrayList<WF_TAutoTransition>(5);
							}
							highPrioTr.add(atr);
						}
						else if ("uh".equals(iprio))
						{
							if (uhighPrioTr == null)
							{
								uhighPrioTr = new ArrayList<WF_TAutoTransition>(5);
							}
							uhighPrioTr.add(atr);
						}
					}
				}
			}
			// Arcs are copied only after the loop, so the arcs completed above are included; the
			// priority marking has to follow because it scans iArcs.
			iArcs = new TArc[iArcsTmp.size()];
			iArcsTmp.toArray(iArcs);
			if (highPrioTr != null)
			{
				MarkHighPrioTransitions(highPrioTr, false);
			}
			if (uhighPrioTr != null)
			{
				MarkHighPrioTransitions(uhighPrioTr, true);
			}
			
			// after moving to the arrays we can free up the tmp arrays
			iPlacesTmp = null;
			iArcsTmp = null;
			iUncompletedArcs = null;
			return retval;
		}
		/**
		 * For each auto-transition, the first sIn arc whose element is that auto-transition gets
		 * the priority. AddTransition creates one such arc per auto-transition.
		 */
		private void MarkHighPrioTransitions(ArrayList<WF_TAutoTransition> lst, boolean ultra)
		{
			Iterator<WF_TAutoTransition> it2 = lst.iterator();
			while (it2.hasNext())
			{
				WF_TAutoTransition atr = it2.next();
				for (int i = 0; i < iArcs.length; i++)
				{
					if (iArcs[i].iDirection == TArc.sIn && 
						atr.getID().equals(iArcs[i].iPCE.getID()))
					{
						if (ultra)
						{
							iArcs[i].setUHighPrio();
						}
						else
						{
							iArcs[i].setHighPrio();
						}
						break;
					}
				}
			}
		}

		ArrayList<String> CalculateUnusedPCEs(ArrayList<String> usedPCEs)
		{
			ArrayList<String> retval = null;
			try
			{
				Enumeration<WF_TWFProcessControlElement> it = iPCEs.elements();
				WF_TWFProcessControlElement pce;
				ArrayList<String> lst = new ArrayList<String>(5);
				String plId;
				while (it.hasMoreElements())
				{
					pce = it.nextElement();
					if (!(pce instanceof WF_TWFInputCond) &&
						!(pce instanceof WF_TWFOutputCond) &&
						!(pce instanceof WF_TAutoTransition) &&	
						!pce.isEventSteered() &&
						!usedPCEs.contains(pce.getID()))
					{
						// Same suffix as TPlace.sInpCh.
						plId = pce.getID() + "@Inp";
						if (IsTunnelDstPoint(plId) >= 0)
						{
							continue; 
						}
						lst.clear();
						CalculatePlacesWhichCanFlowInto(lst, plId, false);
						if (lst.size() <= 0)
						{
							if (retval == null)
							{
								retval = new ArrayList<String>(20);
							}
							retval.add(pce.getID());
						}
					}
				}
			}
			catch (Throwable t)
			{
				sLogger.warn("Problem calculating unused PCEs", t);
			}
			return retval;
		}

		/**
		 * Logs only when debug is enabled.
		 */
		void PrintPlacesArcs()
		{
			if (sLogger.isDebugEnabled())
			{
				sLogger.debug("Places----");
				int i, j;
				for (i = 0; i < iPlaces.length; i++)
				{
					sLogger.debug(" " + i + ":" + iPlaces[i]);
				}
				sLogger.debug("Arcs----");
				for (i = 0; i < iArcs.length; i++)
				{
					sLogger.debug(" " + i + ":" + iArcs[i]);
				}
				sLogger.debug("PlacesPerPCE----");
				if (iTunnels != null)
				{
					String[] arr;
					for (i = 0; i < iTunnels.length; i++)
					{
						arr = iTunnels[i];
						for (j = 0; j < arr.length; j++)
						{
							sLogger.debug(" " + i + ":" + arr[j]);
						}
						sLogger.debug(" -- ");
					}

				}
				sLogger.debug("Resources:" + iResources.size());
			}
		}
				
		void AdjustForPseudoTransitions()
		{
			// event steered PCEs are entered via their Inp place;
			// their incoming transitions are removed from the net
			// and replaced by tunnels from the places feeding them

			int removedArcCount = 0;
			ArrayList<String[]> placesPerPCE = null;

			ArrayList<String> lst1 = null;
			ArrayList<String> lst2 = null;
			WF_TWFProcessControlElement pce;
			TPlace inpPl;
			String plId;
			Iterator<WF_TWFProcessControlElement> it = iPCEs.values().iterator();
			while (it.hasNext())
			{
				pce = it.next();
				if (pce.isEventSteered())
				{
					if (lst1 == null)
					{
						lst1 = new ArrayList<String>(10);
					}
					if (lst2 == null)
					{
						lst2 = new ArrayList<String>(10);
					}

					// event steered PCEs always have 1 inp place
					inpPl = FindPlace(pce.getID(), "@Inp");
					plId = inpPl.getID();
					// get incoming transitions 
					lst1.clear();
					// Arcs are set to null rather than removed, so indexes stay valid across both
					// scans, and the second scan must skip the nulls. For an event-steered X fed
					// by AOK-to-X, the first scan drops the arc AOK-to-X -> X@Inp, the second
					// drops AOK -> AOK-to-X, and the row becomes [X@Inp, AOK].
					for (int i = 0; i < iArcs.length; i++)
					{
						if (iArcs[i] != null && 
							iArcs[i].iDirection == TArc.sOut &&
							plId.equals(iArcs[i].iPlace.iID))
						{
							lst1.add(iArcs[i].iPCE.getID());
							iArcs[i] = null;
							removedArcCount++;
						}
					}
					// get the places from which these transitions start
					lst2.clear();
					for (int i = 0; i < iArcs.length; i++)
					{
						if (iArcs[i] != null && 
							iArcs[i].iDirection == TArc.sIn &&
							lst1.contains(iArcs[i].iPCE.getID()))
						{
							lst2.add(iArcs[i].iPlace.iID);
							iArcs[i] = null;
							removedArcCount++;
						}
					}
					// No row is made for an element whose input place had no feeding arcs.
					if (lst2.size() > 0)
					{
						String[] pcePlaces = new String[1 + lst2.size()];
						pcePlaces[0] = plId;
						for (int j = 1; j < pcePlaces.length; j++)
						{
							pcePlaces[j] = lst2.get(j - 1);
						}
						if (placesPerPCE == null)
						{
							placesPerPCE = new ArrayList<String[]>(10);
						}
						placesPerPCE.add(pcePlaces);
					}
				}
			}

			// rebuild in case of transitions removed
			if (removedArcCount > 0)
			{
				// Sized by the count of nulled entries, so each remaining arc fills exactly one
				// slot.
				TArc[] newArr = new TArc[iArcs.length - removedArcCount];
				int j = 0;
				for (int i = 0; i < iArcs.length; i++)
				{
					if (iArcs[i] != null)
					{
						newArr[j++] = iArcs[i];
					}
				}
				iArcs = newArr;
			}
			if (placesPerPCE != null)
			{
				// Replaces any earlier tunnel array with a new one holding only the rows collected
				// here.
				iTunnels = new String[placesPerPCE.size()][];
				placesPerPCE.toArray(iTunnels);
			}

		}

		/**
		 * Only the source columns of each row are compared, never column 0. Returns null when no
		 * row lists the place, and otherwise one destination per occurrence.
		 */
		ArrayList<String> CalcWTAIP(String placeId)
		{
			// returns the tunnel destinations fed by the given place
			ArrayList<String> retval = null;
			String pl;
			if (iTunnels != null)
			{
				for (int i = 0; i < iTunnels.length; i++)
				{
					String[] arr = iTunnels[i];
					for (int j = 1; j < arr.length; j++)
					{
						pl = arr[j];
						if (pl.equals(placeId))
						{
							if (retval == null)
							{
								retval = new ArrayList<String>(10);
							}
							retval.add(arr[0]);
						}
					}
				}
			}
			return retval;
		}
		/**
		 * The first matching row wins; returns -1 when there are no tunnels or no row has that
		 * destination.
		 */
		private int IsTunnelDstPoint(String placeId)
		{
			// returns index iTunnels
			int retval = -1;
			if (iTunnels != null)
			{
				for (int i = 0; retval < 0 && i < iTunnels.length; i++)
				{
					if (placeId.equals(iTunnels[i][0]))
					{
						retval = i;
					}
				}
			}
			return retval;

		}

		/**
		 * For example, AddEndStateTunnel(E1, P) gives the row [P@Inp, E1@Terminus], and a later
		 * call for E2 and P grows that row to [P@Inp, E1@Terminus, E2@Terminus]. Each addition
		 * copies a row or the outer array into one that is one slot larger.
		 */
		void AddEndStateTunnel(String nam, String dst)
		{
			// these are not places but consumer style pseudo places
			String plId = nam + TPlace.sOutputConditionInpChannel;
			String dstId = dst + "@Inp";
			int rt = IsTunnelDstPoint(dstId);
			if (rt >= 0)
			{
				String[] tnl = new String[iTunnels[rt].length + 1];
				System.arraycopy(iTunnels[rt], 0, tnl, 0, iTunnels[rt].length);
				tnl[tnl.length - 1] = plId;
				iTunnels[rt] = tnl;
			}
			else
			{
				String[] tnl = new String[2];
				tnl[0] = dstId;
				tnl[1] = plId;
				String[][] tnls = null;
				if (iTunnels == null)
				{
					tnls = new String[1][];
				}
				else
				{
					tnls = new String[iTunnels.length + 1][];
					System
							.arraycopy(iTunnels, 0, tnls, 0,
									iTunnels.length);
				}
				tnls[tnls.length - 1] = tnl;
				iTunnels = tnls;
			}
		}

		/**
		 * Linear scan of the built array that returns the first place with this id, or null;
		 * iPlaces must already be set.
		 */
		TPlace FindPlace(String id)
		{
			TPlace retval = null;
			for (int i=0;retval == null && i < iPlaces.length;i++)
			{
				if (id.equals(iPlaces[i].iID))
				{
					retval = iPlaces[i];
				}
			}
			return retval;
		}
		/*
		 * Building, Execution phase
		 */
		TPlace FindPlace(String pceID,String channel)
		{
			// Matches the owner id and the channel rather than the place id, so an output place
			// named after a transition, such as AOK with channel OK, is found by (A, OK).
			TPlace retval = null;
			for (int i=0; retval == null && i < iPlaces.length; i++)
			{
				if (pceID.equals(iPlaces[i].iPCE.getID()) && 
					channel.equals(iPlaces[i].iChannel))
				{
					retval = iPlaces[i];
				}
			}
			return retval;
		}
		TPlace FindInpPlaceViaInternPlace(String id)
		{
			String inpId = id.replace("@Int", "@Inp");
			TPlace retval = FindPlace(inpId);
			if (retval == null)
			{
				inpId = id.replace("@Int", "@Terminus");
				retval = FindPlace(inpId);
			}
			return retval;
		}
		
		/*
		 * Building phase
		 */
		private TPlace FindPlace(ArrayList lst, String id)
		{
			// Used only while building, when places are still in the temporary list.
			TPlace retval = null;
			Iterator it = lst.iterator();
			while (retval == null && it.hasNext())
			{
				TPlace pl = (TPlace) it.next();
				if (id.equals(pl.iID))
				{
					retval = pl;
				}
			}
			return retval;
		}

		/*
		 * Execution phase
		 */
		WF_TWFProcessControlElement[] FindPCEsWithPlaceAsInput(String plID)
		{
			// Normal-prio elements keep arc order. Each high-prio element is put at index 0, so
			// high ones come before normal ones in reverse arc order. Ultra-high ones are put on
			// top afterwards, also reversed: arcs N1, H1, U1, H2, N2, U2 give [U2, U1, H2, H1, N1,
			// N2]. Returns null when no arc starts at the place.
			Vector lst = null;
			// three tier list : ultra high, high, normal prio
			ArrayList uhLst = null;
			for (int i = 0; i < iArcs.length; i++)
			{
				if (plID.equals(iArcs[i].iPlace.iID) &&
					iArcs[i].iDirection == TArc.sIn)
				{
					if (lst == null)
					{
						lst = new Vector(10);
					}
					// higher prio at top
					if (iArcs[i].isUHighPrio())
					{
						if (uhLst == null)
						{
							uhLst = new ArrayList(5);
						}
						uhLst.add(iArcs[i].iPCE);
					}
					else if (iArcs[i].isHighPrio())
					{
						lst.insertElementAt(iArcs[i].iPCE, 0);
					}
					else
					{
						lst.addElement(iArcs[i].iPCE);
					}
				}
			}
				
			// add in order on top of the first one 
			if (uhLst != null)
			{
				if (lst == null)
				{
					lst = new Vector(10);
				}
				Iterator it = uhLst.iterator();
				while (it.hasNext())
				{
					lst.insertElementAt(it.next(), 0);
				}
			}
			
			WF_TWFProcessControlElement[] retval = null;
			if (lst != null)
			{
				retval = new WF_TWFProcessControlElement[lst.size()];
				lst.toArray(retval);
			}
			return retval;
		}

		/*
		 * Finally, after the net has been built, allow the constructs to do their 
		 * own potentially needed initialisations
		 */
		void InitWFConstructs()
		{
			// Collectors and joins are gathered first, so both arrays are set before any init
			// runs. The inits read iPlaces and iArcs, so the net must already be built.
			WF_TWFProcessControlElement pce;
			ArrayList dcs = new ArrayList(10);
			ArrayList ajs = new ArrayList(10);
			Iterator<WF_TWFProcessControlElement> it = iPCEs.values().iterator();
			while (it.hasNext())
			{
				pce = it.next();
				if (pce instanceof WF_TDataCollector)
				{
					dcs.add(pce);
				}
				else if (pce instanceof WF_TAndJoin)
				{
					ajs.add(pce);
				}
			}
			iDataCollectors = new WF_TDataCollector[dcs.size()];
			dcs.toArray(iDataCollectors);
			iAndJoins = new WF_TAndJoin[ajs.size()];
			ajs.toArray(iAndJoins);

			// finally once the others are set
			for (int i = 0; i < iDataCollectors.length;i++)
			{
				InitDataCollector(iDataCollectors[i]);
			}
			for (int i = 0; i < iAndJoins.length;i++)
			{
				InitAndJoin(iAndJoins[i]);
			}
			
		}
		WF_TDataCollector[] GetDataCollectors()
		{
			return iDataCollectors;
		}
		/**
		 * Needs InitWFConstructs to have set iDataCollectors.
		 */
		boolean ContainsActiveDataCollectors()
		{
			for (int i = 0; i < iDataCollectors.length;i++)
			{
				if (iDataCollectors[i].IsActive())
				{
					return true;
				}
			}
			return false;
		}
		
		/*
		 * collects all places that can flow into the input place of the collector
		 */
		private void InitDataCollector(WF_TDataCollector dc)
		{
			// The collector's @Inp place must exist; its @Int place is created here if missing and
			// appended to iPlaces.
			TPlace inpDC = FindPlace(dc.getID(), TPlace.sInpCh);
			FindCreatePlaceForProducedData(dc.getID(), TPlace.sIntCh);
			ArrayList<String> lst = new ArrayList<String>(15);
			// deep=true follows arcs backwards transitively, so every place from which a token can
			// reach the collector counts, such as AOK and every place upstream of A@Inp.
			CalculatePlacesWhichCanFlowInto(lst, inpDC.getID(), true);
			// result too has the inpDC in its list ...
			lst.remove(inpDC.getID());
			String[] idLst = new String[lst.size()];
			lst.toArray(idLst);
			dc.setPlacesOfInterest(idLst);
			
			if (sLogger.isDebugEnabled())
			{
				sLogger.debug("POIs for DataCollector " + dc.getID());
				for (int i = 0; i < idLst.length; i++)
				{
					sLogger.debug(" " + i + ":" + idLst[i]);
				}
			}
		}
		/*
			place <- transition -> place -> transition
			places naming : PCEID@Inp or @Int
		 */
		private void CalculatePlacesWhichCanFlowInto(ArrayList<String> lst, String plId, boolean deep)
		{
			// One step back means: the elements with an sOut arc into plId, then the places with
			// an sIn arc into those elements. lst doubles as the visited set, so loops in the net
			// end the recursion; it is not cleared here, and results are added to whatever the
			// caller passed in.
			ArrayList<String> lst1 = new ArrayList<String>(10);
			for (int i = 0; i < iArcs.length; i++)
			{
				// item has a transition pointing to me
				if (iArcs[i].iDirection == TArc.sOut && 
					plId.equals(iArcs[i].iPlace.iID))
				{
					lst1.add(iArcs[i].iPCE.getID());
				}
			}
			// next : which places have one of those transition as their origin
			ArrayList<String> lst2 = new ArrayList<String>(10);
			for (int i = 0; i < iArcs.length; i++)
			{
				if (iArcs[i].iDirection == TArc.sIn && 
					lst1.contains(iArcs[i].iPCE.getID()))
				{
					lst2.add(iArcs[i].iPlace.iID);
				}
			}
			// lst2 = places leading to the given place
			String rplId;
			for (Iterator<String> it = lst2.iterator(); it.hasNext();)
			{
				rplId = it.next();
				if (!lst.contains(rplId))
				{
					lst.add(rplId);
					if (deep)
					{
						CalculatePlacesWhichCanFlowInto(lst, rplId, deep);
					}
				}
			}
		}
		/**
		 * Mirror of CalculatePlacesWhichCanFlowInto that goes forward: first the elements fed by
		 * plId, then the places they produce into. For example, from AOK it reaches B@Inp through
		 * AOK-to-B.
		 */
		void CalculateReachablePlacesFrom(ArrayList<String> lst, String plId, boolean deep)
		{
			ArrayList<String> lst1 = new ArrayList<String>(10);
			for (int i = 0; i < iArcs.length; i++)
			{
				if (iArcs[i].iDirection == TArc.sIn && 
					plId.equals(iArcs[i].iPlace.iID))
				{
					lst1.add(iArcs[i].iPCE.getID());
				}
			}
			ArrayList<String> lst2 = new ArrayList<String>(10);
			for (int i = 0; i < iArcs.length;i++)
			{
				if (iArcs[i].iDirection == TArc.sOut && 
					lst1.contains(iArcs[i].iPCE.getID()))
				{
					lst2.add(iArcs[i].iPlace.iID);
				}
			}
			String rplId;
			for (Iterator<String> it = lst2.iterator(); it.hasNext();)
			{
				rplId = it.next();
				if (!lst.contains(rplId))
				{
					lst.add(rplId);
					if (deep)
					{
						CalculateReachablePlacesFrom(lst, rplId, deep);
					}
				}
			}
		}
		/**
		 * Returns the first auto-transition, in arc order, that is fed by plId1 and produces into
		 * plId2; for example, AOK and B@Inp give AOK-to-B. Returns null when there is none.
		 */
		WF_TAutoTransition FindAutoTransitionBetweenPlaces(String plId1, String plId2)
		{
			WF_TAutoTransition retval = null;
			ArrayList<WF_TWFProcessControlElement> lst = new ArrayList<WF_TWFProcessControlElement>(10);
			for (int i = 0; i < iArcs.length; i++)
			{
				if (iArcs[i].iDirection == TArc.sIn && 
					plId1.equals(iArcs[i].iPlace.iID))
				{
					lst.add(iArcs[i].iPCE);
				}
			}
			WF_TWFProcessControlElement pce;
			for (Iterator<WF_TWFProcessControlElement> it = lst.iterator(); retval == null && it.hasNext(); )
			{
				pce = it.next();
				if (pce instanceof WF_TAutoTransition)
				{
					for (int i = 0; i < iArcs.length;i++)
					{
						if (iArcs[i].iDirection == TArc.sOut &&
							iArcs[i].iPCE.getID().equals(pce.getID()) && 
							iArcs[i].iPlace.iID.equals(plId2))
						{
							retval = (WF_TAutoTransition) pce;
						}
					}
				}
			}
			
			return retval; 
		}
		/*
		 * placeIds is a select list of places that were changed 
		 */
		WF_TDataCollector[] ReconsiderDataCollectors(WF_TWFTokenHandler tkH, ArrayList placeIds)
		{
			// returns the data collectors for which collection is completed
			// collected data is collected within calling context
			ArrayList lst = new ArrayList(10);
			// Every collector is asked, with the enclosing instance passed along, not just until
			// the first complete one. The result is null rather than empty when none completed.
			for (int i = 0; i < iDataCollectors.length; i++)
			{
				if (iDataCollectors[i].ReconsiderCompleted(WF_TWFInstance.this, tkH, placeIds))
				{
					if (lst == null)
					{
						lst = new ArrayList(10);
					}
					lst.add(iDataCollectors[i]);
				}
			}
			WF_TDataCollector[] retval = null;
			if (lst != null && lst.size() > 0)
			{
				retval = new WF_TDataCollector[lst.size()];
				lst.toArray(retval);
			}
			return retval;
		}

		/////////////////////// and joins
		WF_TAndJoin[] GetAndJoins()
		{
			return iAndJoins;
		}

		boolean ContainsActiveAndJoins()
		{
			for (int i = 0; i < iAndJoins.length; i++)
			{
				if (iAndJoins[i].IsActive())
				{
					return true;
				}
			}
			return false;
		}
		private void InitAndJoin(WF_TAndJoin aj)
		{
			TPlace inpAJ = FindPlace(aj.getID(), TPlace.sInpCh);
			aj.setPlaceOfInterest(inpAJ.getID());
			sLogger.debug("POI for AndJoin " + inpAJ.getID());
		}
		WF_TAndJoin[] ReconsiderAndJoins(String tag, ArrayList placeIds)
		{
			// returns the and joins that are completed
			ArrayList lst = new ArrayList(10);
			// Same pattern as for collectors: every join is asked with the tag and the changed
			// places, and null means none completed.
			for (int i = 0; i < iAndJoins.length; i++)
			{
				if (iAndJoins[i].ReconsiderCompleted(tag, placeIds))
				{
					if (lst == null)
					{
						lst = new ArrayList(10);
					}
					lst.add(iAndJoins[i]);
				}
			}
			WF_TAndJoin[] retval = null;
			if (lst != null && lst.size() > 0)
			{
				retval = new WF_TAndJoin[lst.size()];
				lst.toArray(retval);
			}
			return retval;
		}
		
		String[] GetInputPlacesOfOutputConditions()
		{
			WF_TWFOutputCond[] ocs = GetOutputConditions();
			String[] retval = new String[ocs.length];
			TPlace pl;
			for (int i = 0; i < ocs.length;i++)
			{
				pl = FindPlace(ocs[i].getID(), "@Terminus");
				retval[i] = pl.getID();
			}
			return retval;
		}

		/**
		 * Null when the definition has no output condition with the external cancel id.
		 */
		TPlace GetExternalEndStopPlace()
		{
			return FindPlace(sExternalCancelEndState, "@Terminus");
		}
		/**
		 * Prefix match, so the place id externalcancel-end-state_3456@Terminus is recognised as
		 * well as the bare id; a null id gives false.
		 */
		boolean IsExternalEndStopPlace(String placeId)
		{
			return placeId != null && placeId.startsWith(sExternalCancelEndState);
		}
		
		void CalculateDistances()
		{
			HashSet<String> todoList = new HashSet<String>(iPCEs.size() + 1);
			Enumeration<WF_TWFProcessControlElement> en1 = iPCEs.elements();
			WF_TWFProcessControlElement pce;
			while (en1.hasMoreElements())
			{
				pce = en1.nextElement();
				if (!((pce instanceof WF_TWFInputCond) ||
					  (pce instanceof WF_TWFOutputCond) ||
					  (pce instanceof WF_TAutoTransition) || 
					  pce.isEventSteered()))								// event steered PCEs cannot be reached sequentially, so they are not counted
				{
					// calculate from the normal ok routes
					todoList.add(pce.getID());
				}
			}
			/*
			 * For each OK outputcondition
			 */
			ArrayList<String> okOutputIds = GetOutputConditionIds(WF_TWFInstance.sTypeEndStateOK); 
			if (okOutputIds != null)
			{
				// One buffer is shared by the whole walk instead of allocating a list per step.
				ArrayList<String> lst1 = new ArrayList<String>(20);
				for (String okOutputId : okOutputIds)
				{
					if (todoList.size() <= 0)
					{
						// Ready
						return;
					}
					else
					{
						TPlace pl = FindPlace(okOutputId, "@Terminus");
						if (pl == null)
						{
							continue;
						}
						else
						{
							CalculateDistances(todoList, pl, (short) 1, lst1);
						}
					}
				}
			}
		}
		private void CalculateDistances(HashSet<String> todoList, TPlace pl, short dist, ArrayList<String> lst1)
		{
			if (pl == null)
			{
				return;
			}
			else if (dist > sMaxDistFromEndCalc)
			{
				// distances beyond the configured maximum are not calculated
				return;
			}
			else if (todoList.size() <= 0)
			{
				// Ready
				return;
			}
			// lst1 is cleared and refilled here, and all use of it ends before the recursive calls
			// below, which is why one buffer can serve every level.
			lst1.clear();
			CalculatePlacesWhichCanFlowInto(lst1, pl.getID(), false);
			ArrayList<WF_TWFProcessControlElement> pces = new ArrayList<WF_TWFProcessControlElement>(lst1.size() + 1);
			TPlace npl;
			for (String placeId : lst1)
			{
				npl = FindPlace(placeId); 
				// Several upstream places of one element, such as AOK and Aerror, count only once.
				if (npl == null ||
					pces.contains(npl.iPCE))
				{
					continue; 
				}
				pces.add(npl.iPCE);
			}
			ArrayList<WF_TWFProcessControlElement> pces2 = null;
			for (WF_TWFProcessControlElement pce : pces)
			{
				if (pce.setDist2End(dist) < 0)
				{
					// continue from this PCE further on
					if (pces2 == null)
					{
						pces2 = new ArrayList<WF_TWFProcessControlElement>(pces.size() + 1);
					}
					pces2.add(pce);
				}
				// The element is removed even when the walk does not continue from it.
				todoList.remove(pce.getID());
				if (todoList.size() <= 0)
				{
					// Ready
					return;
				}
			}
			if (pces2 != null)
			{
				for (WF_TWFProcessControlElement pce : pces2)
				{
					CalculateDistances(todoList, FindPlace(pce.getID(), TPlace.sInpCh), (short)(dist + 1), lst1);
					if (todoList.size() <= 0)
					{
						// Ready
						return;
					}
				}
			}
		}
		
	
	}

    /**
     * A place of the net, identified by its id and owned by one element; its channel tells which
     * input or output of that element it is.
     */
    static class TPlace
	{
		final static String sInpCh = "@Inp";
		final static String sIntCh = "@Int";
		static final String sOutputConditionInpChannel = "@Terminus";
		private String iID;
		private String iChannel;
		private WF_TWFProcessControlElement iPCE;
		TPlace(WF_TWFProcessControlElement pce)
		{
			this(pce, TPlace.sInpCh);
		}
		TPlace(WF_TWFProcessControlElement pce, String ch)
 		{
 			iPCE = pce;
 			iChannel = ch;
 			iID = pce.getID() + ch;
 		}
 		/**
 		 * Used for output places, whose id comes from the transition name and so need not equal
 		 * the element id plus the channel.
 		 */
 		TPlace(String id,String outCh, WF_TWFProcessControlElement pce)
 		{
 			iID = id;
 			iChannel = outCh;
 			iPCE = pce;
 		}
 		
 		String getID()
 		{
 			return iID;
 		}
 		WF_TWFProcessControlElement getPCE()
 		{
 			return iPCE;
 		}
 		String getChannel() 
 		{
 			return iChannel;
 		}
		public String toString()
		{
			return "ID:<" + iID + "> channel:<" + iChannel + ">";
		}
		static String getPCEIDFromInputPlace(String inpPlId)
		{
			int idx;
			idx = inpPlId.lastIndexOf("@Inp");
			return idx > 0 ? inpPlId.substring(0, idx) : null;
		}
		static boolean IsInputPlace(String plId)
		{
			return plId.endsWith("@Inp");
		}
		static boolean IsInternPlace(String plId)
		{
			return plId.endsWith("@Int");
		}
		/**
		 * Case-insensitive prefix test on the channel: Error and ERROR_X count, OK does not.
		 */
		private boolean IsLikelyError()
		{
			return iChannel.toLowerCase().startsWith("error");
		}
		static boolean IsOutputConditionInputPlace(String plId)
		{
			return plId.endsWith(sOutputConditionInpChannel);
		}
				
	}

	/**
	 * An arc joins one place and one element: sIn means the place feeds the element, and sOut
	 * means the element produces into the place. Every arc built in this class has type sSEQ.
	 */
	static class TArc
	{
		/**
		 * Direction values, compared only with each other through iDirection.
		 */
		final static byte sIn = 5;
		final static byte sOut = 6;
		/**
		 * Priority values that FindPCEsWithPlaceAsInput reads to order the elements fed by a
		 * place.
		 */
		final static byte sPrioNorm = 2;
		final static byte sPrioHigh = 3;
		final static byte sPrioUHigh = 4;
		final static byte sSEQ = 1;
		final static byte sANDSplit = 2;
		final static byte sANDJoin = 3;
		final static byte sORSplit = 4;
		final static byte sORJoin = 5;
		private TPlace iPlace;
		private WF_TWFProcessControlElement iPCE;
		private byte iDirection;
		private byte iType;
		// raised for autotransitions into targets with a high incoming prio
		private byte iPrio = sPrioNorm;
		TArc(TPlace pl, WF_TWFProcessControlElement pce, byte dir, byte typ)
		{
			iPlace = pl;
			iPCE = pce;
			iDirection = dir;
			iType = typ;
		}
		
		/**
		 * For example: AOK-to-B    in  from  place AOK.
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer(80);
			buf.append(iPCE.getID());
			buf.append(iDirection == sIn ? "    in  from  place " :
				"    out  to place "); 
			buf.append(iPlace.getID());
			return buf.toString();
		}
		private void setHighPrio()
		{
			iPrio = sPrioHigh;
		}
		private void setUHighPrio()
		{
			iPrio = sPrioUHigh;
		}
		private boolean isHighPrio()
		{
			return iPrio == sPrioHigh;
		}
		private boolean isUHighPrio()
		{
			return iPrio == sPrioUHigh;
		}
		
	}
}
