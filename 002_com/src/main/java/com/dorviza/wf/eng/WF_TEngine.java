package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.google.common.collect.TreeMultimap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Title: Flow Engine
 * </p>
 * <p>
 * Description: Main data- and behavior-aggregator part of WorkFlow Engine
 * 
 * 
 * </p>
 *  
 */
public class WF_TEngine
{
	/** class instance logger */
	private static Logger sLogger = Logger.getLogger(WF_TEngine.class);
	/** property-name 'ProposedId' commonly to be used within Submittal-properties mapping */
	public static final String sPropProposedId = "ProposedId";
	/** submittal tag/mark identifying jumping priority for WorkFlow */
	private static final String sASAP = "ASAP";
	
	
	/** readyness state denoting shutting down */
	private static final int sReadyStateShuttingDown = 0;
	/** readyness state denoting should shut down */
	private static final int sReadyStatePrepareShutDown = 1;
	/** readyness state denoting booting */
	private static final int sReadyStateBooting = 10;
	/** readyness state denoting ready */
	private static final int sReadyStateReady = 11;


	/** maximum number of threads handling work concurrently */
	private static final int sWP2MaxThr = Integer.getInteger("wf.eng.tet", 3).intValue();
	/** number of milliseconds to wait for engine being done with booting */
	private static final int sBootWait = Integer.getInteger("wf.eng.bootwait", 55000).intValue();
	/**
	 * indicator that no cleanup must be done: aggregated datasets must be kept on DB after finish of workflow
	 */
	private static final boolean sKeepDBRecs = (Integer.getInteger("wf.eng.keepdbrecs", 0).intValue() > 0);
	/** indicator how engine must proceed when one of its workflows goes into onhold state*/
	private static final boolean sSoftFreezeOnHold = (Integer.getInteger("wf.eng.sfonhold", 1).intValue() > 0);

	/** indicator of queue system TreeMultiMap */
	private static final int sQueueSystemTreeMultiMap = 1; 
	/** indicator of queue system LinkedList */
	private static final int sQueueSystemList = 0; 
	/** queue system */
	private static final int sQueueSystem = Integer.getInteger("wf.eng.qs", sQueueSystemTreeMultiMap);
	/** queue wait timeout */
	private static final long sQueueWaitTimeout = Long.getLong("wf.eng.queuewaittimeout", 1000).longValue();
	/** BootProcedure Flag to resubmit workflows without tokens */
	private static boolean sBootResubmitWorkflowsWithoutTokens =
			(Integer.getInteger("wf.eng.bootresubmitwfs", 1).intValue() > 0);
	
	/** Engine-Type indicator of Engine AE*/
	private static final int sAEWFHandler = 0;
	/** Engine-Type indicator of Engine WCR*/
	private static final int sWCRWFHandler = 1;
	/** WorkFlowEngine type indicator (0: AE; 1: WatchCenter) */
	private static final int sWFHandler = Integer.getInteger("wf.eng.wfhandler", sWCRWFHandler).intValue();
	
	/** Worker1: stand-alone worker thread, processes tokencreation, submits, ... */
	private TWorker1 iWorker1;
	/** Worker2: stand-alone worker: handles firing of triggers */
	private TWorker1 iTriggerWorker;
	/** Worker2: workerpool: executes taskexecutions */
	private TWorkPool2 iWorkPool2;
	/** reference to autonomous WF-persistency mechanism */
	private WF_IPersistencyProvider iPersistencyProvider;
	
	/** Workflow Handler */
	private WF_TWFHandler iWFHandler;
	/** Token Handler */
	private WF_TWFTokenHandler iWFTokenHandler;
	/** Event Bus */
	private WF_TEventBus iEventBus;
	/** Parser (XML) for handling Workflow definitions */
	private WF_TParser iParser;
	/** Configurator: provides configuration info and support */
	private WF_TConfigurator iConfigurator;
	/** ReportHandler */
	private WF_TWFReportHandler iWFReportHandler;

	/** current (engines) readyness state */
	private BG_TUInt8 iReadyToGo = new BG_TUInt8(sReadyStateBooting);
	/** current engines shut down state */
	private BG_TUInt8 iReadyToStop = new BG_TUInt8(sReadyStateShuttingDown);
	/**
	 * indicator whether tokens from persistency providers may be fired with all their triggers at boot-time or not
	 */
	private boolean iSkipTriggersWhenBooting = false;
	/** lock guarding the FireTriggersForWF counters */
	private BG_TUInt8 iLock1 = new BG_TUInt8(1);
	/** Total number of firetriggerforWF commands */
	private long iCountFireTriggersForWF1 = 0;
	/** Total number of triggers requested to be triggered within a firetriggerforWF commands */
	private long iCountFireTriggersForWF2 = 0;
	/** Total number of triggers triggered within a firetriggerforWF commands */
	private long iCountFireTriggersForWF3 = 0;
	/** Total number of triggers that had to wait for processing of corresponding token in pce */
	private long iCountTriggeredBeforeCreated = 0;
	/** set of tokenIds of tokens waiting for processing in pce */
	private HashSet<String> iTokensInPCE = new HashSet<>(20);
	/** Time and date when the engine was started */
	private Date iStarted;
	//--------------------------------------------------------------------------------------------------
	/** creates a (workflow-) processing session */
	public WF_TEngine()
	{
		// Both workers are created with emptyOnStop, so their queues are drained on Stop and keep
		// accepting submits after it.
		iWorker1 = new TWorker1("WFEng-InternalEventProcessor", true);
		iTriggerWorker = new TWorker1("WFEng-Triggers", true);
		sLogger.info("Creating queue system " + sQueueSystem);
		if (sQueueSystem == sQueueSystemList)
		{
			iWorkPool2 = new TWorkPool2("WFEng-PCEExecuting_", sWP2MaxThr);
		}
		else
		{
			// Any wf.eng.qs value other than 0 selects the priority (tree-multimap) queue; only 0
			// gives the plain FIFO list.
			iWorkPool2 = new TWorkPool2TreeMultiMap("WFEng-PCEExecuting_", sWP2MaxThr);
		}

		iEventBus = new WF_TEventBus();

		iParser = new WF_TParser();
		if(sWFHandler == sAEWFHandler)
		{
			iWFHandler = new WF_TWFHandler(this);
		}
		else
		{
			iWFHandler = new WF_TWCRWFHandler(this);
		}
		iConfigurator = new WF_TConfigurator(this);
		iWFTokenHandler = new WF_TWFTokenHandler(iWFHandler);
		iWFReportHandler = new WF_TWFReportHandler(iConfigurator, iWFTokenHandler);
		iWFHandler.setParser(iParser);

		// The boot event is queued now but processed only after Start activates Worker1's queue,
		// ahead of anything submitted later. Setters such as setPersistencyProvider and
		// setSkipTriggersWhenBooting therefore belong before Start.
		WF_TEvent1 ev = new WF_TEvent1(WF_TEvent1.sOpBoot);
		iWorker1.Submit(ev);
	}
	/** gets (workflow-) token handler */
	WF_TWFTokenHandler getWFTokenHandler()
	{
		return iWFTokenHandler;
	}
	/** gets token data handler for specified (parameter) token data type */
	public WF_ITokenDataHandler getTokenDataHandler(final String typ)
	{
		return iConfigurator.getTokenDataHandler(typ);
	}
	//--------------------------------------------------------------------------------------------------
	/** sets class-loader for specified (extra) implementations */
	public void setClassLoader(final ClassLoader v)
	{
		iConfigurator.setClassLoader(v);
	}
	/** optionally signals configuring system to skip firing all triggers at boot of engine */
	public void setSkipTriggersWhenBooting(final boolean v)
	{
		iSkipTriggersWhenBooting = v;
	}
	/** whether to skip firing all triggers at boot of engine */
	public boolean isSkipTriggersWhenBooting()
	{
		return iSkipTriggersWhenBooting;
	}
	//--------------------------------------------------------------------------------------------------
	/** sets workflow-persistency provider otherwise functioning autonomous */
	public void setPersistencyProvider(final WF_IPersistencyProvider v)
	{
		// Set before Start: the boot run asks iPersistencyProvider for wfs without tokens.
		iPersistencyProvider = v;
		iWFHandler.setPersistencyProvider(iPersistencyProvider);
		iWFTokenHandler.setPersistencyProvider(iPersistencyProvider);
	}
	//--------------------------------------------------------------------------------------------------
	/** starts engine operations */
	public void Start()
	{
		iStarted = new Date();
		sLogger.info("Starting WorkFlow Engine");
		iEventBus.Start();
		// Worker1 runs the boot procedure; the pool starts lazily on its first Submit.
		iWorker1.Start();
		iTriggerWorker.Start();
	}
	/** signals engine to stop accepting tasks */
	public boolean PrepareStop()
	{
		// Only a fully booted engine can enter prepare-shutdown; returns false while booting or
		// already stopping.
		boolean retval = (iReadyToGo.intValue() >= sReadyStateReady);

		if (retval)
		{
			sLogger.info("Prepare-Stopping WorkFlow Engine");
			SetReadyToGo(sReadyStatePrepareShutDown);
		}
		return retval;
	}
	/** stops engines operations/processing */
	public void Stop() // blocking call
	{
		sLogger.info("Stopping WorkFlow Engine");
		// The state goes to shutting down first, so DoHandlePCE frees untriggered tokens of
		// non-autotransition elements instead of running them. The workers stop before the pool.
		// The pool's Stop blocks until its threads end and then calls SetReadyToStop, which
		// WaitUntilFinished waits for.
		SetReadyToGo(sReadyStateShuttingDown);
		iTriggerWorker.Stop();
		iWorker1.Stop();
		iWorkPool2.Stop();
		iEventBus.Stop();
		WaitUntilFinished();
	}
	//--------------------------------------------------------------------------------------------------
	/** installs xml parser */
	public void setXMLParser(final DocumentBuilder v)
	{
		iConfigurator.SetXMLParser(v);
		iParser.SetXMLParser(v);
	}
	//--------------------------------------------------------------------------------------------------
	/** parses content of specified configuration file */
	public boolean ParseConfigFile(final File f)
	{
		return iConfigurator.ParseConfigFile(f);
	}
	/** parses content of specified configuration folder */
	public void ParseConfigFolder(final File f)
	{
		iConfigurator.ParseConfigFolder(f);
	}
	/** parses content of specified configuration data */
	public boolean ParseConfigData(final Document doc)
	{
		return iConfigurator.ParseConfigData(doc);
	}
	/** gets task executer factory as configured by content of config file */
	public WF_ITaskExecuterFactory GetTaskExecuterFactory(final String type)
	{
		return iConfigurator.GetTaskExecuterFactory(type);
	}
	/** gets token filter factory as configured by content of config file */
	public WF_ITokenFilterFactory GetTokenFilterFactory(final String type)
	{
		return iConfigurator.GetTokenFilterFactory(type);
	}
	//--------------------------------------------------------------------------------------------------
	/** registers/adds specified event-listener, to receive activity/status events of engine */
	public void addEventListener(final WF_IEventListener listener)
	{
		iEventBus.addEventListener(listener);
	}
	/** unregisters/removes specified event-listener */
	public void removeEventListener(final WF_IEventListener listener)
	{
		iEventBus.removeEventListener(listener);
	}
	/** gets token data for WorkflowToken with specified token id */
	public Object getWFTokenData(final String tokenId)
	{
		// Null when the token or its data is missing.
		Object retval = null;
		WF_TWFToken tk = iWFTokenHandler.FetchToken(tokenId);
		if(tk != null)
		{
			WF_TWFTokenData tkData = tk.getData();
			if(tkData != null)
			{
				retval = tkData.getData();
			}
		}
		return retval;
	}
	//--------------------------------------------------------------------------------------------------
	/** returns debug info relevant to engine-activity at time of call */
	public Hashtable<String, Object> getDebugInfo(final boolean extraDetails)
	{
		Hashtable<String, Object> retval = new Hashtable<>(8);
		Hashtable<String, Object> eng = new Hashtable<>(5);
		eng.put("FireTriggersForWF-WF", Long.valueOf(iCountFireTriggersForWF1));
		eng.put("FireTriggersForWF-Triggers-Found", Long.valueOf(iCountFireTriggersForWF2));
		eng.put("FireTriggersForWF-Triggers-Fired", Long.valueOf(iCountFireTriggersForWF3));
		eng.put("TriggeredBeforeCreated", Long.valueOf(iCountTriggeredBeforeCreated));
		eng.put("Running-Since", (iStarted != null) ? iStarted : "?");
		retval.put("Engine", eng);
		retval.put("Worker1", iWorker1.getDebugInfo());
		retval.put("TriggerWorker", iTriggerWorker.getDebugInfo());
		retval.put("WorkPool2", iWorkPool2.getDebugInfo(extraDetails));
		retval.put("WFHandler", iWFHandler.getDebugInfo());
		retval.put("TkHandler", iWFTokenHandler.getDebugInfo());
		return retval;
	}
	/** creates (a fresh -run specific) taskexecution object */
	private WF_TTaskExecution CreateTaskExecution(final WF_TWFToken tk)
	{
		WF_TTaskExecution retval = new WF_TTaskExecution(tk);
		retval.setConfigurator(iConfigurator);
		return retval;
	}
	//--------------------------------------------------------------------------------------------------
	/** fires (submits) specified workflow-(status) event to event-bus */
	private void FireEvent(final WF_TEvent ev)
	{
		iEventBus.FireEvent(ev);
	}
	//--------------------------------------------------------------------------------------------------
	/** creates event of specified type and workflow id */
	private WF_TEvent CreateEvent(final String op, final String wfId)
	{
		return iEventBus.CreateEvent(op, wfId);
	}
	/** creates event of specified type */
	private WF_TEvent CreateEvent(final String op, final String wfId, final String tkId, final String pceId)
	{
		return iEventBus.CreateEvent(op, wfId, tkId, pceId);
	}
	/** creates event of specified type */
	private WF_TEvent CreateEvent(final String op, final String errorMsg, final Object exc)
	{
		return iEventBus.CreateEvent(op, errorMsg, exc);
	}
	//--------------------------------------------------------------------------------------------------
	/** boots up engine with persisted tokens and wf's */
	private void DoBootProcedure() // called by worker-handler-thread
	{
		sLogger.info("DoBootProcedure: starting...");
		// With wf.eng.sfonhold set to 0, tokens in state "F" of non-paused wfs are continued
		// before any trigger fires; otherwise they are left alone at boot.
		if(!sSoftFreezeOnHold)
		{
			// first do boot-continuation
			DoBootContinuateWFs();
		}

		if (!iSkipTriggersWhenBooting)
		{
			// now fire all triggers
			TTriggerIterator obs = new TTriggerIterator(false);	
			try
			{
				iWFTokenHandler.IterateTriggerIds(obs, null);
				sLogger.info("DoBootProcedure: triggers: " + obs.getNbrOfUpdates() + " tokens: " + obs.getNbrOfTokens());
				// make sure all tokens that need execution get started
				int rt = obs.WhenDone();
				sLogger.info("DoBootProcedure: done (" + rt + ").");
			}
			catch (Throwable t)
			{
				String msg = "Boot-Problem firing triggers:";
				sLogger.error(msg, t);
				FireEvent(CreateEvent("PPExc", msg, t));
			}
		}
		else
		{
			sLogger.info("DoBootProcedure: skipped firing all (armed) triggers ...");
		}
		//check wf's without tokens (before accepting new ones, which have none yet either)
		ReconsiderWFsWithoutTokens();

		// Set even when trigger firing failed; this releases all callers blocked in
		// WaitUntilReady.
		SetReadyToGo(sReadyStateReady);
		
		// tell to upper layers ...
		FireEvent(CreateEvent("Booted", null));
	}
	//--------------------------------------------------------------------------------------------------
	/** fires triggers that belong to specified workflow and returns fired-triggers count */
	public int FireTriggersForWF(final String wfId) throws Exception
	{
		// Counter 1 counts calls and counter 2 adds the number of re-handle events submitted; pool
		// workers raise counter 3 when those events run. Failures are logged and rethrown, wrapped
		// with the wf id.
		int retval = 0;
		sLogger.info("FireTriggersForWF: " + wfId);
		TTriggerIterator obs = new TTriggerIterator(true);
		try
		{
			iWFTokenHandler.IterateTriggersForWF(obs, wfId);
			sLogger.info("FireTriggersForWF: triggers: " + obs.getNbrOfUpdates() + " tokens: " + obs.getNbrOfTokens());
			retval = obs.WhenDone();
			synchronized(iLock1)
			{
				iCountFireTriggersForWF1++;
				iCountFireTriggersForWF2 += retval;
			}
			sLogger.info("FireTriggersForWF done for: " + wfId + " (" + retval + ").");
			return retval;
		}
		catch(Throwable t)
		{
			String msg = "Problem firing triggers for " + wfId;
			sLogger.error(msg, t);
			throw new Exception(msg, t);
		}
	}
	/**
	 * True only when every active trigger of the execution is still stored and armed (found count
	 * equals trigger count). Null or empty triggers and any failure give false, and the re-handle
	 * is then skipped.
	 */
	private boolean VerifyExistenceOfTriggers(WF_TTaskExecution tskExec)
	{
		boolean retval = false;
		try
		{
			String[] triggers = tskExec.getActTriggers();
			if((triggers != null) && (triggers.length > 0))
			{
				ArrayList<String> lst = new ArrayList<>(triggers.length);
				for(int i = 0; i < triggers.length; i++)
				{
					lst.add(triggers[i]);
				}
				TTriggerIterator obs = new TTriggerIterator(lst, null);
				obs.setMode(sModeTriggersArmed);
				iWFTokenHandler.IterateTriggerIds(obs, lst);
				ArrayList triggersFound = new ArrayList<>(triggers.length + 1);
				Enumeration<ArrayList> en = obs.iCollect.elements();
				while(en.hasMoreElements())
				{
					triggersFound.addAll(en.nextElement());
				}
				retval = (triggersFound.size() == triggers.length);
			}
		}
		catch(Throwable t)
		{
			sLogger.error("Problem for workflow " + tskExec.getWFToken().getWFID(), t);
		}
		return retval;
	}
	/**
	 * checks for WFs without any tokens and resubmits them or lets them stop
	 */
	private void ReconsiderWFsWithoutTokens()
	{
		// Failures are only logged; the logged count covers the wfs handled before the failure.
		sLogger.info("DoBootProcedure: reconsidering WFs without tokens");
		TWFWithoutTokensObserver obs = new TWFWithoutTokensObserver();
		try
		{
			iPersistencyProvider.IterateWFsWithoutTokens(obs);
		}
		catch(Throwable t)
		{
			sLogger.error("Problem handling WFs without tokens", t);
		}
		finally
		{
			sLogger.info("DoBootProcedure: reconsidered WFs without tokens:" + obs.getCount());
		}
	}
	/** individual listener to iterated WF without tokens*/
	private class TWFWithoutTokensObserver implements Observer
	{
		/** count */
		private int iCnt = 0;

		/** constructs */
		TWFWithoutTokensObserver()
		{
			super();
		}

		/** gets # iterated WF-Ids */
		int getCount()
		{
			return iCnt;
		}
		//---------------------------------------------------------------------------------------------
		/** catches each iterated WF-Id */
		public void update(final Observable src, final Object o)
		{
			// With wf.eng.bootresubmitwfs > 0 (the default), the wf restarts from its input
			// condition via a Submit event. Otherwise a reconsider event lets it finish, since it
			// has no active tokens.
			if(sBootResubmitWorkflowsWithoutTokens)
			{
				sLogger.warn("Workflow " + (String) o + " has no tokens and will be resubmitted");
				WF_TEvent1 ev = new WF_TEvent1(WF_TEvent1.sOpSubmit);
				ev.setData1(o);
				iWorker1.Submit(ev);
			}
			else
			{
				WF_TEvent2 ev = new WF_TEvent2(WF_TEvent2.sOpReconsiderWF, (String) o);
				sLogger.warn("Workflow " + (String) o + " has no tokens and will stop");
				iWorkPool2.Submit(ev, false);
			}
			iCnt++;
		}

	}
	//--------------------------------------------------------------------------------------------------
	/**
	 * receives specified external trigger-infos and fires/forwards them to workflow infra, and returns true, false when failed
	 * 
	 * @param triggerIds -
	 *            id's of trigers that have fired
	 *            (note that this trigger may be from a primtask related to a specific wfid/tkid/wctaskid)
	 * @param triggerDatas -
	 *            data related to trigers (index-corresp. with triggerIds) to be delivered to pce
	 */
	public boolean FireTrigger(final ArrayList triggerIds, final ArrayList triggerDatas)
	{
		return FireTrigger(triggerIds, triggerDatas, null);
	}
	/**
	 * receives specified external trigger-infos and fires/forwards them to workflow infra, to be handled by op with re-try behavior, and returns true, false when failed
	 * 
	 * @param triggerIds -
	 *            id's of trigers that have fired
	 *            (note that this trigger may be from a primtask related to a specific wfid/tkid/wctaskid)
	 * @param triggerDatas -
	 *            data related to trigers (index-corresp. with triggerIds) to be delivered to pce
	 * @param tokenIds -
	 *            list of tokenId's where a fired trigger belongs to
	 */
	public boolean FireTrigger(final ArrayList triggerIds, final ArrayList triggerDatas, final ArrayList<String> tokenIds)
	{
		boolean retval = false;
		WF_TEvent1 ev = null;
		// Returns false without queuing when the engine is not ready within sBootWait (55000 ms by
		// default). Otherwise returns true, even if no token later matches the triggers.
		if(WaitUntilReady(sBootWait))
		{
			retval = true;
		}
		else
		{
			sLogger.fatal("WorkFlow Engine not ready (to FireTrigger).");
			return retval;
		}
		
		if((tokenIds != null) && (tokenIds.size() > 0))
		{
			int cnt = 0;
			// Waits while any listed token is still being executed by a pool worker, so the
			// trigger is not applied before that execution has finished. The wait polls every 500
			// ms, is also woken by the worker's notify, and has no upper bound.
			// iCountTriggeredBeforeCreated grows by at most one per call.
			synchronized(iTokensInPCE)
			{
				if(iTokensInPCE.size() > 0)
				{
					for(String tokenId : tokenIds)
					{
						while(iTokensInPCE.contains(tokenId))
						{
							if(cnt <= 0)
							{
								iCountTriggeredBeforeCreated++;		
							}							
							cnt++;
	
							try
							{
								iTokensInPCE.wait(500);
							}
							catch(Throwable t)
							{
								// ignore
							}
						}
					}
				}
			}
		}
		
		ev = new WF_TEvent1(WF_TEvent1.sOpTriggerFired);
		ev.setData1(triggerIds);
		ev.setData2(triggerDatas);
		// Triggers are processed on the trigger worker's own queue, separate from Worker1.
		iTriggerWorker.Submit(ev);
		return retval;
	}
	//--------------------------------------------------------------------------------------------------
   /** generates report of completed operations and activities as of now, related to specified wf */
   public Document GetWFReport(final String wfId)
   {
      Document retval = null;
      WF_TWFInstance wf = null;
      WF_TWFReportHandler.TProducer obs = null;
      boolean req = false;
      try
      {
			// Outside a pool worker the wf is held exclusively while its tokens are collected, so
			// the report is consistent. Returns null if the wf or the report template is missing,
			// or on failure.
			wf = iWFHandler.LoadWF(wfId);
			if (wf != null)
			{
				retval = iConfigurator.GetWFReportTemplate();
				if (retval != null)
				{
					// A pool worker already holds its wf; requesting permission there would wait
					// on itself.
					if (!iWorkPool2.IsRunningOnWorkerThread())
					{
						req = true;
						iWorkPool2.RequestPermToWorkOn(wfId);
					}
					obs = iWFReportHandler.GetReportProducer(wf, retval, false, iEventBus.CalcNextId());
					iWFTokenHandler.IterateTokensOfPlace(obs, wfId, "allPlaces", null);
					obs.WhenDone(); // indicate retval's content is accurate
				}
			}
		}
		catch(Throwable t)
		{
			String msg = "Problem creating report for " + wfId;
			sLogger.error(msg, t);
			FireEvent(CreateEvent("PPExc", msg, t));
		}
		finally
		{
			if (req)
			{
				iWorkPool2.ReturnPermToWorkOn(wf.getID());
			}
		}
      return retval;
   }
	//--------------------------------------------------------------------------------------------------
	/** checks if workfow (having id wfId) is paused in some way, and if so returns true, false else */
	public boolean isWFPaused(final String wfId)
	{
		boolean retval = false;

		// Returns false (not paused) when the engine is not ready or the wf is unknown.
		if(!WaitUntilReady(sBootWait))
		{
			sLogger.fatal("WorkFlow Engine not ready (to accept isWFPaused).");
			return false;
		}

		WF_TWFInstance wf = iWFHandler.LoadWF(wfId);

		if(wf != null)
		{
			retval = wf.isPaused();
		}

		return retval;
	}
	/** pauses or continues workflow with specified wf id and returns true if found and command proceeded, false else */
	@Deprecated
	public boolean PauseWF(final String wfId, final boolean onOff, final boolean propagate)
	{
		String msg = (onOff) ?
			"External request(Operator?) received to pause WF" : "WorkFlow is continued (after paused)";

		return PauseWF(wfId, onOff, propagate, msg);
	}

	public boolean PauseWF(final String wfId, final boolean onOff, final boolean propagate, String msg)
	{
		boolean retval = true;

		sLogger.info("Pause/Release requested for " + wfId + " " + onOff);

		if(!WaitUntilReady(sBootWait))
		{
			sLogger.fatal("WorkFlow Engine not ready (to accept PauseWF).");
			return false;
		}

		// Pausing takes effect at once on the calling thread. The release is queued on the pool,
		// so it runs only when no other event of the wf is being worked on. Returns true for a
		// release even if the wf does not exist.
		if(onOff)	// pause
		{
			WF_TWFInstance wf = iWFHandler.LoadWF(wfId);
			if(wf == null)
				return false;
			AutoPauseWF(wf, msg, propagate);
		}
		else // continue
		{
			// queue the release; it is handled when the wf is idle
			WF_TEvent2 ev2 = new WF_TEvent2(WF_TEvent2.sOpUnPauseRequestReceived, wfId);
			ev2.setData1(Boolean.valueOf(propagate));
			ev2.setData2(msg);
			iWorkPool2.Submit(ev2, false);
		}

		return retval;
	}
	/**
	 * PauseTriggered is fired only when the paused flag actually changed and propagate is set.
	 */
	private void AutoPauseWF(final WF_TWFInstance wf, final String msg, final boolean propagate)
	{
		if(wf != null)
		{
			boolean chd = iWFHandler.setWFPaused(wf, true);
			// bring alive an event
			if(chd && propagate)
			{
				WF_TEvent tkEEv = CreateEvent("PauseTriggered", wf.getID());
				tkEEv.setData1(msg);
				FireEvent(tkEEv);
			}
		}
	}
	/**
	 * Tokens are continued only when the flag actually changed, so repeated releases do not queue
	 * them twice.
	 */
	private void DoHandleUnPauseRequestReceived(final String wfId, final boolean propagate, final String msg)
	{
		WF_TWFInstance wf = iWFHandler.LoadWF(wfId);

		if(wf != null)
		{
			sLogger.debug("DoHandleUnPauseRequestReceived " + wfId);
			boolean chd = iWFHandler.setWFPaused(wf, false);
			if(chd)
			{
				if(propagate)
				{
					WF_TEvent tkEEv = CreateEvent("UnPaused", wf.getID());
					tkEEv.setData1(msg);
					FireEvent(tkEEv);
				}
				// now continuate all tokens that have met the limit during pause
				DoContinuateWF(wf);
			}
		}
		else
		{
			sLogger.warn("DoHandleUnPauseRequestReceived: no Workflow found for id " + wfId);
		}
	}
	/**
	 * Re-queues all tokens of the wf in state "F"; failures are logged and published as a PPExc
	 * event.
	 */
	private void DoContinuateWF(final WF_TWFInstance wf)
	{
		try
		{
			TWFContinuator obs = new TWFContinuator(wf);
			iWFTokenHandler.IterateTokensInState(obs, wf.getID(), "F");
			obs.WhenDone();
		}
		catch(Throwable t)
		{
			String msg = "Problem continuating " + wf.getID();
			sLogger.error(msg, t);
			FireEvent(CreateEvent("PPExc", msg, t));
		}
	}
	private void DoBootContinuateWFs()
	{
		try
		{
			TWFBootContinuator obs = new TWFBootContinuator();
			iWFTokenHandler.IterateTokensInState(obs, null, "F");
			obs.WhenDone();
		}
		catch(Throwable t)
		{
			String msg = "Problem boot-continuating.";
			sLogger.error(msg, t);
			FireEvent(CreateEvent("PPExc", msg, t));
		}
	}
	/** helper observer: collects continuation events for the tokens of one wf */
	private class TWFContinuator implements Observer
	{
		private WF_TWFInstance iWF;
		private ArrayList<WF_TEvent1> iLst1;
		private ArrayList<WF_TEvent2> iLst2;

		TWFContinuator(final WF_TWFInstance wf)
		{
			super();
			iWF = wf;
		}

		/**
		 * Tokens whose place is unknown are ignored. Tokens outside an input place go back to
		 * Worker1 as TokenCreated; tokens in an input place are queued on the pool as HandlePCE
		 * for that place's PCE.
		 */
		public void update(final Observable src, final Object o)
		{
			WF_TWFToken tk = (WF_TWFToken) o;
			WF_TWFInstance.TPlace pl = iWF.iNet.FindPlace(tk.getPlaceID());
			WF_TWFProcessControlElement pce = null;
			boolean tkCreatedEv = false;
			if((pl != null) && !WF_TWFInstance.TPlace.IsInputPlace(pl.getID()))
			{
				// token not in an input place: re-process it as a created token
				tkCreatedEv = true;
				WF_TEvent1 ev1 = new WF_TEvent1(WF_TEvent1.sOpTokenCreated);
				ev1.setData1(tk);
				if(iLst1 == null)
				{
					iLst1 = new ArrayList<>(20);
				}
				iLst1.add(ev1);
			}
			if(!tkCreatedEv)
			{
				if(pl != null)
				{
					pce = pl.getPCE();
				}
				if(pce != null)
				{
					tk.setNxtPCEID(pce.getID());
					WF_TTaskExecution taskExec = CreateTaskExecution(tk);
					taskExec.setDist2End(pce.getDist2End());
					WF_TEvent2 ev2 = new WF_TEvent2(WF_TEvent2.sOpHandlePCE, iWF.getID());
					ev2.setData1(taskExec);
					if(iLst2 == null)
					{
						iLst2 = new ArrayList<>(20);
					}
					iLst2.add(ev2);
				}
			}
		}

		/**
		 * Worker1 events are submitted before pool events. The lists are cleared so the observer
		 * can be reused.
		 */
		void WhenDone()
		{
			if(iLst1 != null)
			{
				Iterator<WF_TEvent1> it = iLst1.iterator();
				while(it.hasNext())
				{
					iWorker1.Submit(it.next());
				}
			}
			if(iLst2 != null)
			{
				Iterator<WF_TEvent2> it = iLst2.iterator();
				while(it.hasNext())
				{
					iWorkPool2.Submit(it.next(), false);
				}
			}
			iLst1 = null;
			iLst2 = null;
		}
	}
	/** helper observer: collects tokens by wf-id for subsequent continuation */
	private class TWFBootContinuator implements Observer
	{
		private Hashtable<String, ArrayList<WF_TWFToken>> iTokensPerWF;

		TWFBootContinuator()
		{
			super();
			iTokensPerWF = new Hashtable<>(20);
		}

		public void update(final Observable src, final Object o)
		{
			WF_TWFToken tk = (WF_TWFToken) o;
			String wfId = tk.getWFID();
			ArrayList<WF_TWFToken> lst = iTokensPerWF.get(wfId);
			if(lst == null)
			{
				lst = new ArrayList<>(20);
				iTokensPerWF.put(wfId, lst);
			}
			lst.add(tk);
		}

		/**
		 * Tokens are grouped per wf so each wf is loaded once. Missing or paused wfs are skipped,
		 * and their tokens are left for a later release.
		 */
		void WhenDone()
		{
			Enumeration<String> en1 = iTokensPerWF.keys();
			while(en1.hasMoreElements())
			{
				String wfId = en1.nextElement();
				ArrayList<WF_TWFToken> lst = iTokensPerWF.get(wfId);
				// now get wf via wfId-id
				WF_TWFInstance wf = iWFHandler.LoadWF(wfId);
				// paused wf's are not continued
				if((wf == null) || wf.isPaused())
				{
					continue;
				}
				// now handle one by one
				TWFContinuator wfContinuator = new TWFContinuator(wf);

				// now create tokenEvnts one by one
				Iterator<WF_TWFToken> en2 = lst.iterator();
				while(en2.hasNext())
				{
					wfContinuator.update(null, en2.next());
				}
				wfContinuator.WhenDone();
			}
		}
	}
	//--------------------------------------------------------------------------------------------------
	/** updates wf's resources with values (from doc) and returns true if successfull, false else */
	public boolean UpdateWFResource(final String wfId, final Document doc)
	{
		// Only a paused wf may be changed; false when it is not paused, not found, or the update
		// failed.
		boolean retval = isWFPaused(wfId); // if pause ok proceed else not
		if(retval)
		{
			retval = false;
			WF_TWFInstance wf = null;
			boolean req = false;
 			try
			{
				NodeList lst, lst2;
				Node nod;
				int cnt = 0;
				wf = iWFHandler.LoadWF(wfId);
				if(wf != null)
				{
					// Uses the first element named "resoures" exactly as spelled; a document
					// without it throws and the call returns false. Only direct children named
					// "resource" are applied.
					lst = doc.getDocumentElement().getElementsByTagName("resoures");
					nod = lst.item(0).getFirstChild(); // can be a text node
					if (!iWorkPool2.IsRunningOnWorkerThread())
					{
						req = true;
						iWorkPool2.RequestPermToWorkOn(wfId);
					}

					while(nod != null )
					{
						if(nod.getNodeType() == Node.ELEMENT_NODE)
						{
							String nam = ((Element) nod).getNodeName();
							if(nam.equals("resource"))
							{
								if(wf.UpdateResource((Element) nod))
								{
									cnt++;
								}
							}
						}
						nod = nod.getNextSibling();
					}
					// The wf is saved only when at least one resource changed, but the call
					// returns true even when none did.
					if(cnt > 0)
					{
						iWFHandler.UpdateWFDoc(wf);
					}
					retval = true;
				}
			}
			catch(Throwable t)
			{
				sLogger.error("Problem UpdateWFResource for " + wfId, t);
			}
			finally
			{
				if (req)
				{
					iWorkPool2.ReturnPermToWorkOn(wf.getID());
				}
			}
		}
		return retval;
	}

	//--------------------------------------------------------------------------------------------------
	/** cancels workflow with specified wf id and returns true if found and command proceeded, false else */
	@Deprecated
	public boolean CancelWF(final String wfId)
	{
		return CancelWF(wfId, "External request(Operator?) received to cancel WF");
	}
	/** cancels workflow with specified wf id and returns true if found and command proceeded, false else */
	public boolean CancelWF(final String wfId, final String msg)
	{
		boolean retval = true;

		sLogger.info("Cancel requested for " + wfId);

		if(!WaitUntilReady(sBootWait))
		{
			sLogger.fatal("WorkFlow Engine not ready (to accept CancelWF).");
			return false;
		}

		WF_TWFInstance wf = iWFHandler.LoadWF(wfId);

		if(wf != null)
		{
			WF_TEvent2 ev = new WF_TEvent2(WF_TEvent2.sOpCancelRequestReceived, wfId);
			ev.setData1(msg);
			// Queued with asap so the cancel jumps ahead of the wf's other queued events. It still
			// waits until no other thread is on the wf.
			iWorkPool2.Submit(ev, true);
		}
		else
		{
			retval = false;
			sLogger.warn("Cancel request ignored, unknown WF " + wfId);
		}
		return retval;
	}
	private void DoHandleCancelRequestReceived(final String wfId, final String msg)
	{
		WF_TWFInstance wf = iWFHandler.LoadWF(wfId);

		if(wf != null)
		{
			sLogger.debug("DoHandleCancelRequestReceived " + wfId);

			// find end stop place
			WF_TWFInstance.TPlace pl = wf.iNet.GetExternalEndStopPlace();
			// create a token there (consumed)
			WF_TWFToken tk = iWFTokenHandler.CreateConsumedToken(wf.getID(), pl.getID(), null, null);

			// The consumed end-stop token is created first, so the ErrorStopTriggered event
			// carries its token and PCE id.
			AutoCancelWF(wf, msg, tk);
		}
		else
		{
			sLogger.warn("DoHandleCancelRequestReceived: no Workflow found for id " + wfId);
		}
	}
	/**
	 * ErrorStopTriggered is fired before cleanup. Permission is requested only outside a pool
	 * worker, because a worker already holds its wf exclusively.
	 */
	private void AutoCancelWF(final WF_TWFInstance wf, final String msg, final WF_TWFToken tk)
	{
		if(wf != null)
		{
			// bring alive an event
			WF_TEvent tkEEv = CreateEvent("ErrorStopTriggered", wf.getID(), tk.getID(), tk.getPCEID());
			tkEEv.setData1(msg);
			FireEvent(tkEEv);

			boolean req = false;
			try
			{
				if (!iWorkPool2.IsRunningOnWorkerThread())
				{
					req = true;
					iWorkPool2.RequestPermToWorkOn(wf.getID());
				}

				// flag all active dc and aj operations as canceled
				FlagJoinerOpsCompleted(wf);
				// now really stop the wf(remove from dbase...)
				WhenWorkFlowDone(wf);
			}
			catch(Throwable t)
			{
				// Failures are logged without rethrow, so the caller carries on.
				sLogger.error("", t);
			}
			finally
			{
				if (req)
				{
					iWorkPool2.ReturnPermToWorkOn(wf.getID());
				}
			}
		}
	}
	/**
	 * Publishes a WFOpCanceled event with state "C" for every active data collector and, per open
	 * tag, for every active and-join. Failures in either part are swallowed, so cancellation
	 * always proceeds. The temp token only serves to compute operation ids; for and-joins its tag
	 * is set to each open tag in turn.
	 */
	private void FlagJoinerOpsCompleted(final WF_TWFInstance wf)
	{
		// DataCollectors
		try
		{
			WF_TDataCollector[] dcs = wf.iNet.GetDataCollectors();
			// create a temp token to get the operation id
			WF_TWFToken tk = iWFTokenHandler.CreateTempToken(wf.getID(), null, null);
			for(int i = 0; i < dcs.length; i++)
			{
				if(dcs[i].IsActive())
				{
					WF_TEvent ev = CreateEvent("WFOpCanceled", wf.getID(), null, dcs[i].getID());
					ev.setOpId(dcs[i].getOperationId(tk));
					ev.setOpState("C");
					FireEvent(ev);
				}
			}
		}
		catch(Throwable e)
		{
			// ignore
		}
		try
		{
			// AndJoins
			ArrayList<String> activeTags;
			WF_TAndJoin[] ajs = wf.iNet.GetAndJoins();
			for(int i = 0; i < ajs.length; i++)
			{
				if(ajs[i].IsActive()) // only active joins
				{
					activeTags = ajs[i].getActiveTags();

					// send a WFOpCanceled for all open tags

					if((activeTags != null) && (activeTags.size() > 0))
					{
						Iterator<String> it = activeTags.iterator();
						// create a temp token to get the operation id
						WF_TWFToken tk = iWFTokenHandler.CreateTempToken(wf.getID(), null, null);
						while(it.hasNext())
						{
							WF_TEvent ev = CreateEvent("WFOpCanceled", wf.getID(), null, ajs[i].getID());
							tk.setTag(it.next());
							ev.setOpId(ajs[i].getOperationId(tk));
							ev.setOpState("C");
							FireEvent(ev);
						}
					}
				}
			}
		}
		catch(Throwable e)
		{
			// ignore
		}
	}
	/**
	 * Lets every data collector and and-join rebuild its state for the wf.
	 */
	void ReActivateWF(final WF_TWFInstance wf)
	{
		sLogger.info("ReActivating workflow "+wf.getID());
		WF_TDataCollector[] dcs = wf.iNet.GetDataCollectors();
		for(int i = 0; i < dcs.length; i++)
		{
			dcs[i].WhenReActivated(iWFTokenHandler, wf);
		}
		WF_TAndJoin[] ajs = wf.iNet.GetAndJoins();
		for(int i = 0; i < ajs.length; i++)
		{
			ajs[i].WhenReActivated(iWFTokenHandler, wf);
		}
	}
	//--------------------------------------------------------------------------------------------------
	/**
	 * submits specified workflow description and returns workflow id, null when failed
	 * @param wfDef workflowdescription-document to be submitted
	 * @param submitType submitter type of the workflow
	 * @param proposedId optionally proposed id for wf (if non null and not already existant)
	 */
	public String SubmitWF(final Document wfDef, final String submitType, final String proposedId)
	{
		WF_TWFInstance wf = DoSubmitWF(wfDef, submitType, proposedId);
		return whenWFSubmitted(wf);
	}

	/**
	 * submits specified workflow description and returns workflow id, null when failed
	 * @param wfDef workflowdescription-document to be submitted
	 * @param submitType submitter type of the workflow
	 * @param props submittal properties (may hold the proposed id)
	 */
	public String SubmitWF(final Document wfDef, final String submitType, final Hashtable<String, Object> props)
	{
		// recover proposedId if exists
		WF_TWFInstance wf = DoSubmitWF(wfDef, submitType, (String) props.get(sPropProposedId));
		return whenWFSubmitted(wf);
	}
	/**
	 * The wf is already saved by DoSubmitWF. Processing starts asynchronously on Worker1 and the
	 * id is returned at once.
	 */
	private String whenWFSubmitted(final WF_TWFInstance wf)
	{
		if(wf != null)
		{
			WF_TEvent1 ev = new WF_TEvent1(WF_TEvent1.sOpSubmit);
			ev.setData1(wf.getID());
			iWorker1.Submit(ev);
			return wf.getID();
		}
		else
		{
			return null;
		}
	}
	/**
	 * Throws IllegalStateException when the engine is not ready within sBootWait. A faulty
	 * definition throws WF_EBadWFDefinitionException, which carries all parse errors with the
	 * first as its message. A null proposedId gets a generated unique id.
	 */
	private WF_TWFInstance DoSubmitWF(final Document wfDef, final String submitType, final String proposedId)
	{
		sLogger.debug("WF being submitted by " + submitType);
		if(!WaitUntilReady(sBootWait))
		{
			String msg = "WorkFlow Engine not ready (to accept SubmitWF).";
			sLogger.fatal(msg);
			throw new IllegalStateException(msg);
		}

		WF_TWFInstance retval = iParser.ParseWFDescription(wfDef, true);
		if(retval != null && retval.isFaulty())
		{
			ArrayList<String> errors = retval.getParseErrors();
			WF_EBadWFDefinitionException e = new WF_EBadWFDefinitionException(errors.get(0));
			e.setMessages(errors);
			throw e;
		}
		String wfId = proposedId;
		if(wfId == null)
		{
			wfId = GenerateUniqueID();
		}
		retval.setID(wfId);
		retval.setSubmitType(submitType);
		retval.setCreationDate(new Date());
		iWFHandler.SaveWF(retval);

		return retval;
	}
	private void ProcessSubmitWFEvent(final WF_TEvent1 ev) throws Exception
	{
		// first set up inputcondition place and push input token into it
		// get related pce and setup execution next pce
		// start the task-chain

		String wfID = (String) ev.getData1();
		WF_TWFInstance wf = iWFHandler.LoadWF(wfID);
		String ICID = wf.iNet.GetInputCondition().getID();
		WF_TWFInstance.TPlace pl = wf.iNet.FindPlace(ICID, "@Inp");
		WF_TWFToken tk = iWFTokenHandler.CreateTempToken(wfID, pl.getID(), null);
		tk.setNxtPCEID(ICID);
		tk.setIDForParent("init"); // allways starts with a (virtual) input-token
		WF_TTaskExecution taskExec = CreateTaskExecution(tk);

		WF_TEvent2 ev2 = new WF_TEvent2(WF_TEvent2.sOpHandleInputCondition, wfID);
		ev2.setData1(taskExec);
		iWorkPool2.Submit(ev2, false);
	}
	//--------------------------------------------------------------------------------------------------
	/** marks token with specified id as being hidden for subsequent token-reporting behavior and returns true if proceeded, false else */
	public boolean MarkTokenAsHide(final String tokenId) throws Exception
	{
		boolean retval = false;
		WF_TWFToken tk = iWFTokenHandler.FetchToken(tokenId);
		if(tk != null)
		{
			tk.setFlag(WF_TWFToken.sFlagHide);
			iWFTokenHandler.UpdateTokenFlags(tk);
			FireEvent(CreateEvent("TkHidden", tk.getWF().getID(), tk.getID(), null));
			retval = true;
		}
		return retval;
	}
	/** Re-routes the token to the output channel
	 * 
	 * @param tokenId
	 * @param channel (like a customer or queue)
	 * @return true, if the token is re-routed. false otherwise
	 * @throws Exception
	 */
	public boolean RouteManually(final String tokenId, final String channel) throws Exception
	{
		// Searches the wf's tokens in state "L" for a child of the given token waiting in the
		// input place of a WF_TManualRouter. That child is re-handled with channel as its only
		// trigger and no trigger data. Returns false when the token or such a child is not found.
		boolean retval = false;
		WF_TWFToken tk = iWFTokenHandler.FetchToken(tokenId);
		if(tk != null)
		{
			TRMObserver obs= new TRMObserver(tokenId);
			iWFTokenHandler.IterateTokensInState(obs, tk.getWFID(), "L");
			if (obs.iRetvalPCE != null)
			{
				WF_TTaskExecution tskExec = CreateTaskExecution(obs.iRetvalToken);
				// the chosen channel is passed as the sole active trigger
				String[] triggers = new String[1];
				triggers[0]=channel;
				tskExec.setActTriggers(triggers, null);
				obs.iRetvalToken.setNxtPCEID(obs.iRetvalPCE.getID());
				WF_TEvent2 ev2 = new WF_TEvent2(WF_TEvent2.sOpReHandlePCE, obs.iRetvalToken.getWFID());
				ev2.setData1(tskExec);
				iWorkPool2.Submit(ev2, false);
				retval = true;
			}
		}
			
		return retval;
	}
	private static class TRMObserver implements Observer
	{
		private String iParentTokenId;
		private WF_TWFInstance iWF;
		private WF_TWFProcessControlElement iRetvalPCE;
		private WF_TWFToken iRetvalToken;

		TRMObserver(final String parentTokenId)
		{
			super();
			iParentTokenId = parentTokenId;
		}
		
		/**
		 * When several children match, the last one iterated wins; the wf is taken from the first
		 * matching token.
		 */
		public void update(Observable src, Object o)
		{
			WF_TWFToken tk = (WF_TWFToken) o;
			if((iParentTokenId.equals(tk.getParentID())) && (tk.isInInputPlace()))
			{
				String pceId = WF_TWFInstance.TPlace.getPCEIDFromInputPlace(tk.getPlaceID());
				
				if (pceId != null)
				{
					if (iWF == null)
					{
						iWF = tk.getWF();
					}

					WF_TWFProcessControlElement pce = iWF.iNet.GetPCE(pceId);
					if ((pce != null) && (pce instanceof WF_TManualRouter))
					{
						iRetvalPCE = pce;
						iRetvalToken = tk;
					}
				}
			}
		}
	}

	/** initial step of workflow: InputCondition */
	private void DoHandleInputCondition(final WF_TTaskExecution tskExec)
	{
		// The TkExeced event is suppressed for the input condition; the submitter configured for
		// the wf's submit type does the work.
		WF_TWFToken tk = tskExec.getWFToken();
		WF_TWFInstance wf = tk.getWF();
		WF_IWorkFlowSubmitter subm = iConfigurator.GetWorkFlowSubmitter(wf.getSubmitType());
		WF_ITokenDataHandler tkDH = subm.getTokenDataHandler();
		tskExec.setExecType(tkDH.getTokenDataType());
		tskExec.setFlag(WF_TTaskExecution.sFlagNoExecedEv);
		subm.HandleInputCondition(tskExec);
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * submits specified workflow description and returns workflow id, null when failed. If a prev-severed workflow reports are specified re-launching from corresponding prev results
	 * @param wfDef workflowdescription-document to be re-submitted
	 * @param submitType submitter type of the workflow
	 * @param proposedId optionally proposed id for wf (if non null and not already existant)
	 * @param wfReport report of severed wf's results to be used to re-generate corresponding previous wf-context
	 * @param tokens list of tokens to be relaunched
	 */
	public String ReSubmitWF(final Document wfDef, final String submitType, final 
							String proposedId, final Document wfReport, final String[] tokens
							) throws Exception
	{
		// The previous context is rebuilt before the ReSubmit event is queued. That event then
		// continues the wf's tokens in state "F".
		WF_TWFInstance wfInst = DoSubmitWF(wfDef, submitType, proposedId);
		// handle the mappings now
		ReGenContextForWF(wfInst, wfReport, tokens);
		// and now process submittal
		WF_TEvent1 ev = new WF_TEvent1(WF_TEvent1.sOpReSubmit);
		ev.setData1(wfInst.getID());
		iWorker1.Submit(ev);
		return wfInst.getID();
	}
	private void ReGenContextForWF(final WF_TWFInstance wfInst, final Document wfReport, final String[] tokens)
		throws Exception
	{
		// Requires a report and at least one token id, otherwise throws. Tokens returned by
		// Activate are announced as produced.
		if(wfReport == null)
		{
			throw new Exception("problem while relaunching: no WF report supplied");
		}
		if((tokens == null) || (tokens.length <= 0))
		{
			throw new Exception("problem while relaunching: no tokens supplied");
		}

		WF_TWFReSubmitter wfrs = new WF_TWFReSubmitter();
		// install services
		wfrs.setWFReportHandler(iWFReportHandler);
		wfrs.setWFTokenHandler(iWFTokenHandler);
		wfrs.setConfigurator(iConfigurator);
		wfrs.setWF(wfInst);
		wfrs.setReport(wfReport);
		wfrs.setRelaunchTokens(tokens);
		ArrayList<WF_TWFToken> lst = wfrs.Activate();
		if((lst != null) && (lst.size() > 0))
		{
			Iterator<WF_TWFToken> it = lst.iterator();
			while(it.hasNext())
			{ // don't wait
				FireTokenProducedEvent(it.next(), true);
			}
		}
	}
	private void ProcessReSubmitWFEvent(final WF_TEvent1 ev) throws Exception
	{
		String wfID = (String) ev.getData1();
		WF_TWFInstance wf = iWFHandler.LoadWF(wfID);
		DoContinuateWF(wf);
	}
	private void ProcessDataCollectorCompleted(final WF_TEvent1 ev) throws Exception
	{
		String wfID = (String) ev.getData1();
		String dcID = (String) ev.getData2();
		String tag = (String) ev.getData3();
		WF_TWFInstance wf = iWFHandler.LoadWF(wfID);
		WF_TWFInstance.TPlace inpDC = wf.iNet.FindPlace(dcID, "@Inp");
		WF_TWFToken tk = iWFTokenHandler.CreateTempToken(wfID, inpDC.getID(), tag);
		tk.setNxtPCEID(dcID);

		WF_TTaskExecution taskExec = CreateTaskExecution(tk);
		WF_TEvent2 ev2 = new WF_TEvent2(WF_TEvent2.sOpHandleDataCollector, wfID);
		ev2.setData1(taskExec);
		iWorkPool2.Submit(ev2, false);
	}
	/**
	 * Produced tokens are announced first. Input-place tokens are marked "C" only when the
	 * collector reports completion, and the collector is reset in every case.
	 */
	private void DoHandleDataCollector(final WF_TTaskExecution tskExec)
	{
		tskExec.setFlag(WF_TTaskExecution.sFlagNoExecedEv);

		WF_TWFToken tk = tskExec.getWFToken();
		WF_TWFInstance wf = tk.getWF();
		if(wf != null)
		{
			WF_TDataCollector dc = (WF_TDataCollector) wf.getPCE(tk.getPCEID());
			ArrayList<WF_TWFToken> tksProduced = new ArrayList<>(20);

			boolean rt = dc.WhenCompleted(tskExec, tksProduced);

			if(tksProduced.size() > 0)
			{
				// create and send away ...
				Iterator<WF_TWFToken> it = tksProduced.iterator();
				while(it.hasNext())
				{ // don't wait
					FireTokenProducedEvent(it.next(), true);
				}
			}
			if(rt)
			{
				iWFTokenHandler.UpdateTokensStateInPlace
					(wf.getID(), tk.getPlaceID(), null, "C");
			}
			dc.Reset(); // ready for next iteration
		}
	}
	private void ProcessAndJoinCompleted(final WF_TEvent1 ev) throws Exception
	{
		String wfID = (String) ev.getData1();
		String ajID = (String) ev.getData2();
		String tag = (String) ev.getData3();
		WF_TWFInstance wf = iWFHandler.LoadWF(wfID);
		WF_TWFInstance.TPlace inpAJ = wf.iNet.FindPlace(ajID, "@Inp");
		WF_TWFToken tk = iWFTokenHandler.CreateTempToken(wfID, inpAJ.getID(), tag);
		tk.setNxtPCEID(ajID);

		WF_TTaskExecution taskExec = CreateTaskExecution(tk);
		WF_TEvent2 ev2 = new WF_TEvent2(WF_TEvent2.sOpHandleAndJoin, wfID);
		ev2.setData1(taskExec);
		iWorkPool2.Submit(ev2, false);
		sLogger.debug("ProcessAndJoinCompleted for " + tag);
	}
	private void DoHandleAndJoin(final WF_TTaskExecution tskExec)
	{
		WF_TWFToken tk = tskExec.getWFToken();
		WF_TWFInstance wf = tk.getWF();
		if(wf != null)
		{
			String tag = tk.getTag();
			String prevTag = null;
			try
			{
				String seaTk = null;
				String cand = null;
				WF_TWFToken tkAtSpl = null;
				if(tag != null)
				{
					// A nested tag ends with the id of the token at the split, taken to be as long
					// as this token's id; the rest of the tag is the outer prefix. Example: tag
					// "A7K123" with token id "K999" gives fr 2, split token "K123" and prefix
					// "A7". prevTag becomes the split token's tag, or the prefix when that token
					// is gone. A tag no longer than the id leaves prevTag null.
					int fr = tag.length() - tk.getID().length();
					if(fr > 0)
					{
						seaTk = tag.substring(fr);
						cand = tag.substring(0, fr);
					}
				}

				if(seaTk != null)
				{
					tkAtSpl = iWFTokenHandler.FetchToken(seaTk);
					if(tkAtSpl != null)
					{
						prevTag = tkAtSpl.getTag();
					}
					else
					{
						sLogger.error("Problem fetching prev tag (nested fork-join): token not found " + seaTk);
						prevTag = cand;
					}
				}
			}
			catch(Throwable t)
			{
				sLogger.error("Problem fetching prev tag (nested fork-join)", t);
			}
			WF_TAndJoin aj = (WF_TAndJoin) wf.getPCE(tk.getPCEID());
			ArrayList<WF_TWFToken> tksProduced = new ArrayList<>(4);

			boolean rt = aj.WhenCompleted(tskExec, tksProduced, prevTag);
			if(tksProduced.size() > 0)
			{
				// create and send away ...
				Iterator<WF_TWFToken> it = tksProduced.iterator();
				while(it.hasNext())
				{ // don't wait
					FireTokenProducedEvent(it.next(), true);
				}
			}
			// update token states (for all)
			if(rt)
			{
				// Tokens in the join's input place are marked "C" only for this tag, and only on
				// completion.
				iWFTokenHandler.UpdateTokensStateInPlace
					(wf.getID(), tk.getPlaceID(), tag, "C");
			}
		}
	}
	/**
	 * Three outcomes. While shutting down, an untriggered token of any element other than
	 * "autotransition" is freed instead of run. When wf.eng.sfonhold is 0, an untriggered token
	 * reaching a task of a paused wf, or arriving during prepare-shutdown, is freed and postponed.
	 * Triggered re-handles always run.
	 */
	private void DoHandlePCE(final WF_TTaskExecution tskExec, final boolean triggered)
	{
		WF_TWFToken tk = tskExec.getWFToken();
		WF_TWFInstance wf = tk.getWF();
		if(wf != null)
		{
			WF_TWFProcessControlElement pce = wf.getPCE(tk.getPCEID());

			// shutting down: skip non-autotransition elements unless triggered
			if((!"autotransition".equals(pce.getType())) && isShutDownRequested() && !triggered)
			{
				tk.setFree();
			}
			// if sSoftFreezeOnHold not set and wf is on hold and token arrived in pce skip now
			else if((!sSoftFreezeOnHold) && (wf.isPaused() || isPrepareShutDownRequested())
				&& (pce instanceof WF_TWFTask) && !triggered )
			{
				sLogger.info("DoHandlePCE: handling of token in " + tk.getPlaceID() + " postponed (WF is paused)");
				tk.setFree();
			}
			else
			{
				sLogger.debug("DoHandlePCE " + pce.getID());
				// bring alive an event
				boolean sendExecingEv = false;
				if(pce instanceof WF_TWFTask)
				{
					sendExecingEv = true;
				}
				if(sendExecingEv)
				{
					WF_TEvent tkEEv = CreateEvent("TkExecing", wf.getID(), tk.getID(), pce.getID());
					FireEvent(tkEEv);
				}

				if(pce instanceof WF_TWFTask)
				{
					String tskExecType = ((WF_TWFTask) pce).getClassImpl();
					WF_ITaskExecuter tskExecutor = iConfigurator.GetTaskExecuter(tskExecType);
					if(tskExecutor != null)
					{
						WF_ITokenDataHandler tkDH = tskExecutor.getTokenDataHandler();
						tskExec.setExecType(tkDH.getTokenDataType());
						tskExecutor.Execute(tskExec);
					}
					else
					{
						// Without an executer the wf is error-stopped: the token is consumed, a
						// consumed token is placed at the external end-stop place, and the StopWF
						// flag is set so WhenPCERan cancels the wf.
						sLogger.error("No Executer configured for WorkFlow Element of type " + tskExecType);
						// create an error stop token !!!!!
						tk.setConsumed();
						WF_TWFInstance.TPlace pl = wf.iNet.GetExternalEndStopPlace();
						if(pl != null)
						{
							iWFTokenHandler.CreateConsumedToken(wf.getID(), pl.getID(), null, null);
						}
						tskExec.setFlag(WF_TTaskExecution.sFlagStopWF);
					}
				}
				else
				{
					pce.Execute(tskExec);
				}
			}
		}
		else
		{
			sLogger.error("No execution : null wf");
		}
	}
	private void ProcessTokenCreated(final WF_TEvent1 ev) throws Exception
	{
		WF_TWFToken tk = (WF_TWFToken) ev.getData1();
		WF_TWFInstance wf = tk.getWF();
		sLogger.debug("Processing TokenCreated in " + tk.getPlaceID());
		if(wf != null)
		{
			ArrayList<WF_TEvent1> ls1 = null;
			ArrayList<WF_TEvent2> lst = new ArrayList<>(10);
			ArrayList<WF_TEvent2> lstAsap = null;
			WF_TWFProcessControlElement[] pces = null;

			// A token with a next PCE id goes only to that PCE; otherwise it goes to every PCE
			// taking its place as input.
			String nxtPCEID = tk.getPCEID();

			if(nxtPCEID == null)
			{
				pces = wf.iNet.FindPCEsWithPlaceAsInput(tk.getPlaceID());
			}
			else
			{
				pces = new WF_TWFProcessControlElement[1];
				pces[0] = wf.getPCE(nxtPCEID);
			}

			if(pces != null)
			{
				WF_TWFToken nxtTk = null;
				WF_TWFTokenData tkDataCloned = null;
				for(int i = 0; i < pces.length; i++)
				{
					// optimize: at least first one for same token
					nxtTk = null;
					// The first PCE reuses the token itself. Each further PCE gets a new token;
					// all of these share one cloned data object, or the token's own data when
					// cloning is not possible. Only these new tokens are announced here.
					if(i == 0)
					{
						nxtTk = tk;
					}
					else
					{
						if(tkDataCloned == null)
						{
							tkDataCloned = CloneTokenData(tk);
							if(tkDataCloned == null)
							{
								tkDataCloned = tk.getData();
							}
						}
						nxtTk =
							iWFTokenHandler.CreateToken(
								wf.getID(), tk.getPlaceID(), 
								tk.getTag(), tk.getMark(), 
								tkDataCloned, tk.getParentID(), tk.getID(), 
								tk.getFlags()
							);
					}
					nxtTk.setNxtPCEID(pces[i].getID());
					if(i > 0)
					{ // dont wait now
						FireTokenProducedEvent(nxtTk, true);
					}
					WF_TTaskExecution taskExec = CreateTaskExecution(nxtTk);
					taskExec.setDist2End(pces[i].getDist2End());
					WF_TEvent2 ev2 = new WF_TEvent2(WF_TEvent2.sOpHandlePCE, wf.getID());
					ev2.setData1(taskExec);
					// ASAP-flagged executions are queued with asap, ahead of the normal ones.
					if(nxtTk.isFlagSet(WF_TWFToken.sFlagHandleAsap))
					{
						if(lstAsap == null)
							lstAsap = new ArrayList<>(10);
						lstAsap.add(ev2);
					}
					else
					{
						lst.add(ev2);
					}
				}
			}
			else
			{
				sLogger.debug("Token Execution discontinued: no outgoing link from " + tk.getPlaceID());
				// No PCE takes this place, so the token is consumed and persisted. A reconsider
				// event with its tag may then finish the wf or complete a joiner.
				tk.setConsumed();
				iWFTokenHandler.TokenChanged(tk);
				WF_TEvent2 ev2 = new WF_TEvent2(WF_TEvent2.sOpReconsiderWF, wf.getID());
				ev2.setData2(tk.getTag());
				lst.add(ev2);
			}

			// step2: check if there are outgoings to be cloned/submitted, if so clone tk and its data and put a TokenCreatedEvent on submitchain
			ArrayList<String> tunnelEndPoints = wf.iNet.CalcWTAIP(tk.getPlaceID());
			// Tokens copied into tunnel end places share the token's own data object. Their
			// TokenCreated events go to Worker1 after the pool events are queued.
			if(tunnelEndPoints != null)
			{
				ls1 = new ArrayList<>(tunnelEndPoints.size() + 1);
				Iterator<String> it3 = tunnelEndPoints.iterator();
				while(it3.hasNext())
				{
					String destPl = it3.next();
					WF_TWFToken tk2 =
						iWFTokenHandler.CreateToken(
							wf.getID(), destPl, tk.getTag(), tk.getMark(), tk.getData(), 
							tk.getParentID(), tk.getID(), tk.getFlags());
					FireTokenProducedEvent(tk2, true); // don't wait
					WF_TEvent1 ev1 = new WF_TEvent1(WF_TEvent1.sOpTokenCreated);
					ev1.setData1(tk2);
					ls1.add(ev1);

				}
			}
			if(lstAsap != null)
			{
				Iterator<WF_TEvent2> it = lstAsap.iterator();
				while(it.hasNext())
				{
					iWorkPool2.Submit(it.next(), true); // ASAP
				}
			}
			Iterator<WF_TEvent2> it = lst.iterator();
			while(it.hasNext())
			{
				iWorkPool2.Submit(it.next(), false);
			}
			if(ls1 != null)
			{
				Iterator<WF_TEvent1> i1 = ls1.iterator();
				while(i1.hasNext())
				{
					iWorker1.Submit(i1.next());
				}
			}
		}
		else
		{
			sLogger.warn("ProcessTokenCreated: null workflow for " + tk.getID());
		}
	}
	/**
	 * Null when the token has no data, no producer type, no handler for that type, or the handler
	 * returns null; the caller then shares the token's own data.
	 */
	private WF_TWFTokenData CloneTokenData(final WF_TWFToken tk)
	{
		WF_TWFTokenData retval = null;
		WF_TWFTokenData tkData = tk.getData();
		if(tkData != null)
		{
			String typ = tkData.getProducerType();
			WF_ITokenDataHandler tkdH = (typ != null) ? iConfigurator.getTokenDataHandler(typ) : null;
			if(tkdH != null)
			{
				Object data = tkdH.CloneTokenData(tk);
				if(data != null)
				{
					retval = new WF_TWFTokenData();
					retval.setProducerType(typ);
					retval.setData(data);
				}
			}
		}
		return retval;
	}
	/**
	 * With always false, tokens in input places are not announced. Failures are only logged, so
	 * token creation continues.
	 */
	private void FireTokenProducedEvent(final WF_TWFToken tk, final boolean always)
	{
		// signal hidden tokens in inputplaces only
		boolean inpPl = WF_TWFInstance.TPlace.IsInputPlace(tk.getPlaceID());
		if(always || !inpPl)
		{
			try
			{
				Document doc = iConfigurator.GetWFReportTemplate();
				if(doc != null)
				{
					Observer obs = iWFReportHandler.GetReportProducer(tk.getWF(), doc, inpPl, null);
					obs.update(null, tk); // not the iterator thing
					WF_TEvent tkPEv = CreateEvent("TkProd", tk.getWF().getID(), tk.getID(), tk.getPCEID());
					
					tkPEv.setData1(doc);

					WF_TWFInstance wf = tk.getWF();
					WF_TWFInstance.TPlace pl = wf.iNet.FindPlace(tk.getPlaceID());
					WF_TWFProcessControlElement pce = pl.getPCE();
					String tp = pce.getType();
					// stamp operation state for joiners
					if(("datacollector".equals(tp)) ||
						("andjoin".equals(tp)))
					{
						// For data collector and and-join elements, input-place tokens carry
						// operation state "R" and intern-place tokens "C"; other places get no
						// operation state.
						String st = inpPl ? "R" : null;
						if((st == null) && WF_TWFInstance.TPlace.IsInternPlace(pl.getID()))
						{
							st = "C";
						}
						if(st != null)
						{
							tkPEv.setOpId(pce.getOperationId(tk));
							tkPEv.setOpState(st);
						}
					}
					FireEvent(tkPEv);
				}
			}
			catch(Throwable t)
			{
				sLogger.error("Problem sending event TokenProduced.", t);
			}
		}
	}
	/**
	 * Only armed triggers are applied, and trigger data is matched to triggerIds by index.
	 */
	private void ProcessTriggerFired(final WF_TEvent1 ev) throws Exception
	{
		ArrayList triggerIds = (ArrayList) ev.getData1();
		ArrayList triggerDatas = (ArrayList) ev.getData2();
		TTriggerIterator obs = new TTriggerIterator(triggerIds, triggerDatas);
		obs.setMode(sModeTriggersArmed);
		try
		{
			iWFTokenHandler.IterateTriggerIds(obs, triggerIds);
			obs.WhenDone();
		}
		catch(Throwable t)
		{
			String msg = "Problem fetching tokens for trigger.";
			sLogger.error(msg, t);
			FireEvent(CreateEvent("PPExc", msg, t));
		}
	}
	private static String sModeTriggersAll = "all";
	private static String sModeTriggersArmed = "armed_only";
	private static String sModeTriggersNotArmed = "notarmed_only";
	/** helper observer: collects triggers by token-id for subsequent firing causing re-try token execute */
	private class TTriggerIterator implements Observer
	{
		private String iMode = sModeTriggersArmed;
		private boolean iBooting = false;
		private boolean iFTFWF = false;
		private int iNbrOfUpdates = 0;
		private ArrayList iTriggers;
		private ArrayList iTriggerDatas;
		private Hashtable<String, ArrayList> iCollect;

		TTriggerIterator(final ArrayList triggers, final ArrayList triggerDatas)
		{
			super();
			iTriggers = triggers;
			iTriggerDatas = triggerDatas;
			iCollect = new Hashtable<>(30);
		}

		/**
		 * Used by the boot run and by FireTriggersForWF. v only selects the ReHandlePCE2 opcode,
		 * which makes the worker verify the triggers again; iBooting is set either way. The mode
		 * stays "armed_only".
		 */
		TTriggerIterator(final boolean v)
		{
			super();
			iBooting = true;
			iFTFWF = v;
			iCollect = new Hashtable<>(1000);
		}

		void setMode(final String v)
		{
			iMode = v;
		}
        int getNbrOfUpdates()
        {
           return iNbrOfUpdates;
        }
        int getNbrOfTokens()
        {
           return (iCollect != null) ? iCollect.size() : 0;
        }
		/**
		 * Each row holds the trigger id at index 0, the token id at 1 and the armed flag ("1" or
		 * "0") at 2; index 3 is dropped. Removing 3 before 2 and then 1 keeps the remaining
		 * indexes valid and leaves only [triggerId]. The first row of a token becomes its
		 * collected list; later rows append their trigger id. Example: [T1,K9,"1",x] and
		 * [T2,K9,"1",y] in armed mode give K9 -> [T1, T2]. In mode "all" every row is accepted.
		 */
		public void update(final Observable src, final Object o)
		{
			ArrayList lst = (ArrayList) o;
			String tokenId;
			String armed;
			boolean accept = true;

			lst.remove(3);
			armed = (String) lst.remove(2);
			// filter on armed state according to mode
			if(sModeTriggersArmed.equals(iMode))
			{
				accept = "1".equals(armed);
			}
			else if(sModeTriggersNotArmed.equals(iMode))
			{
				accept = "0".equals(armed);
			}
			if(accept)
			{
				tokenId = (String) lst.remove(1);
				iNbrOfUpdates++;
				ArrayList arr = iCollect.get(tokenId);
				if(arr == null)
				{
					iCollect.put(tokenId, lst);
				}
				else
				{
					arr.add(lst.get(0)); // trigger id
				}
			}
		}

		/**
		 * Submits one re-handle event per collected token that still exists and is not consumed,
		 * and returns the number submitted (the counter starts at 1, hence the final minus 1).
		 * Triggers of tokens that no longer exist are removed; consumed tokens are skipped and
		 * their triggers are left alone.
		 */
		private int WhenDone()
		{
			int retval = 1;
			Map.Entry ent;
			ArrayList triggers;
			String tokenId;
			WF_TWFToken tk;
			Iterator it = iCollect.entrySet().iterator();
			while(it.hasNext())
			{
				ent = (Map.Entry) it.next();
				tokenId = (String) ent.getKey();
				triggers = (ArrayList) ent.getValue();
				tk = iWFTokenHandler.FetchToken(tokenId);
				boolean del = false;
				if(tk == null)
				{
					del = true;
				}
				else if(!tk.isConsumed())
				{
					String[] trs = new String[triggers.size()];
					triggers.toArray(trs);
					Object[] trDatas = new Object[trs.length];
					for(int i = 0; i < trs.length; i++)
					{
						// Trigger data is looked up by index in the lists given to the first
						// constructor. The boolean constructor has no such lists, so every trigger
						// is marked with WF_TTaskExecution.sBootTrigger.
						if(!iBooting)
						{
							trDatas[i] = FindData(trs[i]);
						}
						else
						{
							trDatas[i] = WF_TTaskExecution.sBootTrigger;
						}
					}

					if(sLogger.isDebugEnabled())
					{
						sLogger.debug("Reconsidering(triggered " + trs.length + ") token in " + tk.getPlaceID());
					}
					WF_TTaskExecution tskExec = CreateTaskExecution(tk);
					tskExec.setActTriggers(trs, trDatas);

					WF_TEvent2 ev2 = new WF_TEvent2(iFTFWF ?
						WF_TEvent2.sOpReHandlePCE2 :
						WF_TEvent2.sOpReHandlePCE, tk.getWFID());

					ev2.setData1(tskExec);
					// A token without a next PCE id is resolved from its place; if its wf is gone,
					// its triggers are removed and it is not counted.
					if((tk.getPCEID() == null) && !setPCEIDInToken(tk, trs))
						continue;

					iWorkPool2.Submit(ev2, false);
					retval++;
				}
				if(del)
				{
					sLogger.warn("Removing triggers for unexisting token " + tokenId);
					iWFTokenHandler.RemoveTriggers(triggers);
				}
			}
			return retval - 1;
		}

		/**
		 * The first matching index wins when a trigger id occurs twice; null when the id is not in
		 * the list.
		 */
		private Object FindData(final String trigger)
		{
			Object retval = null;
			int idx = iTriggers.indexOf(trigger);
			if(idx >= 0)
			{
				retval = iTriggerDatas.get(idx);
			}
			return retval;
		}
	}
	/**  handles (all) activities related to a simple token and its producing PCE */
	private void WhenPCERan(final WF_TTaskExecution tskExec)
	{
		// Order matters: the token is persisted, events are fired, and then the stop and pause
		// flags end the run before any output token is created, so outputs of a stopping or
		// pausing execution are dropped.
		WF_TWFToken tk = tskExec.getWFToken();
		WF_TWFInstance wf = tk.getWF();
		sLogger.debug("WhenPCERan for " + tk.getID());
		// store new state of tk if changed 
		if(tk.isDirty())
		{
			iWFTokenHandler.TokenChanged(tk);
		}

		// now generate a corresponding (wf execution) event
		boolean sendExecedEv = !tskExec.isFlagSet(WF_TTaskExecution.sFlagNoExecedEv);
		if(sendExecedEv)
		{
			WF_TEvent tkEEv = null;
			ArrayList<WF_TWFToken> strandedTks = null;
			if(tk.isConsumed())
			{
				tkEEv = CreateEvent("TkExeced", wf.getID(), tk.getID(), tk.getPCEID());
			}
			else if(tk.isRejected())
			{
				tkEEv = CreateEvent("TkRejected", wf.getID(), tk.getID(), tk.getPCEID());
				// if rejected --> check shared and if they are the only rejected handle as stranded ...
				strandedTks = CalculateWhetherTokenStranded(wf, tk);
			}
			if(tkEEv != null)
			{
				FireEvent(tkEEv);
			}
			if(strandedTks != null)
			{
				Iterator<WF_TWFToken> its = strandedTks.iterator();
				WF_TEvent evS;
				while(its.hasNext())
				{
					WF_TWFToken sTk = its.next();
					sTk.setStranded();
					// fire an stranded-token-event
					evS = CreateEvent("TkStranded", wf.getID(), sTk.getID(), sTk.getPlaceID());
					// pass corresp. token (if not previously passed as payload)
					if(sTk.getCloneID() == null)
					{
						evS.setData1(sTk);
					}
					FireEvent(evS);
				}
			}
		}

		// check if wf had triggered stop, if so cancel wf
		if(tskExec.isFlagSet(WF_TTaskExecution.sFlagStopWF))
		{
			sLogger.debug("StopWF flag set for WF " + wf.getID());
			AutoCancelWF(wf, "Auto-Canceled triggered in WF. (incoming from "+tk.getPCEID()+")", tk);
			return;
		}
		// check if wf must be paused
		if(tskExec.isFlagSet(WF_TTaskExecution.sFlagPauseWF))
		{
			sLogger.debug("PauseWF flag set for WF " + wf.getID());
			AutoPauseWF(wf, "Auto-pause triggered in WF", true);
			return;
		}
		// step1: check if there are outgoings to be handled, if so create tokens and put a TokenCreatedEvent on submitchain
		int newTokens = 0;
		int newTriggers = 0;
		int delTriggers = 0;
		String ch;
		Object chData;
		WF_TWFInstance.TPlace pl;
		ArrayList<WF_TEvent1> events = null;
		ArrayList<WF_TEvent1> ev1waits = null;

		Iterator<WF_TTaskExecution.TOutData> outData = tskExec.getOutData();

		while((wf != null) && (outData != null) && outData.hasNext())
		{
			String parId = null;

			WF_TTaskExecution.TOutData channelData = outData.next();
			ch = channelData.getChannel();
			if(ch == null)
			{
				// no channel -> no place --> no firing
				sLogger.error(
					"null output channel reported at " + tk.getPCEID() + " in WF " + wf.getID());
				continue;
			}
			chData = channelData.getData();
			if(chData == null)
			{
				continue;
			}

			pl = null;
			// "@AnyOut@" and "@AnyError@" are reserved channel names; any other name selects or
			// creates the place for that produced data.
			if("@AnyOut@".equals(ch))
			{
				pl = wf.iNet.FindCreateFirstOKPlace(tk.getPCEID());
			}
			else if("@AnyError@".equals(ch))
			{
				pl = wf.iNet.FindFirstErrorPlace(tk.getPCEID());
			}
			else
			{
				pl = wf.iNet.FindCreatePlaceForProducedData(tk.getPCEID(), ch);
			}
			if(pl != null)
			{
				WF_TWFTokenData tkd = new WF_TWFTokenData();
				// wrap data
				tkd.setProducerType(tskExec.getExecType());
				tkd.setData(chData);
				int tkFlags = tskExec.ApplyUsrTokenFlags(tk.getFlags());
				// The ASAP flag is set or cleared from the execution, not inherited from the input
				// token.
				if(tskExec.isFlagSet(WF_TTaskExecution.sFlagHandleAsap))
				{
					tkFlags |= WF_TWFToken.sFlagHandleAsap;
				}
				else
				{
					tkFlags &= ~WF_TWFToken.sFlagHandleAsap;
				}
				parId = channelData.getParentId();
				if(parId == null)
				{
					parId = tk.getIDForParent();
				}
				WF_TWFToken nxtTk = iWFTokenHandler.CreateToken(
					wf.getID(), pl.getID(), tskExec.getTag(), 
					tskExec.getMark(), tkd, parId, null, tkFlags);
				if(!nxtTk.isFlagSet(WF_TWFToken.sFlagPersistencyFailure))
				{
					newTokens++;
					FireTokenProducedEvent(nxtTk, true); // don't wait for token-produced
					WF_TEvent1 ev2 = new WF_TEvent1(WF_TEvent1.sOpTokenCreated);
					ev2.setData1(nxtTk);
					if(events == null)
					{
						events = new ArrayList<>(tskExec.getOutDataSize());
					}
					events.add(ev2);
					if(tskExec.isFlagSet(WF_TTaskExecution.sFlagWaitProcessedW1))
					{
						if(ev1waits == null)
							ev1waits = new ArrayList<>(5);
						ev1waits.add(ev2);
					}
				}
				else
				{
					sLogger.error("Token-Persistency problem occurred in WF " + wf.getID());
					AutoCancelWF(
						wf, "Auto-Canceled triggered in WF. (Token-Persistency problem occurred)", tk);
					return;
				}
			}
			else
			{
				// possible error-place axis violation: critical !!!
				sLogger.error(
					"Problem matching output channel <"
						+ ch
						+ "> at "
						+ tk.getPCEID()
						+ " in WF "
						+ wf.getID());
				continue;
			}
		}
		// handle triggers
		ArrayList depTriggers = tskExec.getAddedDepTriggers();
		if(depTriggers != null)
		{
			// push triggers in DB
			newTriggers += depTriggers.size();
			iWFTokenHandler.AddTriggers(tk.getID(), wf.getID(), depTriggers);
		}

		depTriggers = tskExec.getRemovedDepTriggers();
		if(depTriggers != null)
		{
			// disarm triggers in DB
			delTriggers += depTriggers.size();
			iWFTokenHandler.DisarmTriggers(depTriggers);
		}

		if(events != null)
		{
			Iterator<WF_TEvent1> it = events.iterator();
			while(it.hasNext())
			{
				iWorker1.Submit(it.next());
			}
		}

		// check if tk must be set free-active or when there are no triggers left consumed
		boolean atLeastOneTokenLocked = false;
		// Triggers were only removed, none added: if none remain armed, the token becomes consumed
		// and TkExeced is fired now.
		if((newTriggers <= 0) && (delTriggers > 0))
		{
			if(!tk.isConsumed()) // when wf not finished
			{
				atLeastOneTokenLocked = ReconsiderTokenLockedState(tk);
				if(!atLeastOneTokenLocked && sendExecedEv)
				{
					WF_TEvent tkEEv = CreateEvent("TkExeced", wf.getID(), tk.getID(), tk.getPCEID());
					FireEvent(tkEEv);
				}
			}
		}
		if(!atLeastOneTokenLocked)
		{
			atLeastOneTokenLocked = tk.isLocked();
		}

		// no outgoings and no new locks: actively reconsider wf
		if((newTokens <= 0) && (newTriggers <= 0) && (wf != null))
		{
			// this can take a while ...
			DoDoReconsiderWF(wf, atLeastOneTokenLocked, tk.getTag());
		}

		// Waits up to 1500 ms per event for Worker1 to process it. This comes last, after the
		// reconsider above, while this worker still holds the wf.
		if(ev1waits != null)
		{
			// this can take a while ...
			Iterator<WF_TEvent1> it = ev1waits.iterator();
			while(it.hasNext())
			{
				it.next().WaitUntilProcessedW1(1500);
			}
		}
	}
	private void DoReconsiderWF(final String wfId, final String tag)
	{
		WF_TWFInstance wf = iWFHandler.LoadWF(wfId);
		if(wf != null)
		{
			DoDoReconsiderWF(wf, false, tag);
		}
	}
	/**
	 * The finished check is skipped while a token is still locked. Data collectors are checked
	 * against all active places. And-joins are checked only when a tag is known, and only against
	 * the places active for that tag. Completions are handed to Worker1.
	 */
	private void DoDoReconsiderWF(final WF_TWFInstance wf, boolean atLeastOneTokenLocked, final String tag)
	{
		sLogger.debug("DoDoReconsiderWF for " + wf.getID());
		TIDCollector obs = null;
		// check if there are any tokens left active in this wf, if none at all, then we are finished
		boolean rt = false;
		if(!atLeastOneTokenLocked)
		{
			obs = CollectActivePlaceIds(wf.getID(), null);
			rt = ReconsiderWFFinished(wf.getID(), obs);
			if(rt)
			{
				WhenWorkFlowDone(wf);
			}
		}

		// WF not finished: some incoming list may have been fed,
		// which could complete a DataCollector or And-Join now
		if(!rt)
		{
			if(wf.iNet.ContainsActiveDataCollectors())
			{
				// handle dc ops, if exists !!!!
				if(obs == null)
					obs = CollectActivePlaceIds(wf.getID(), null);
				WF_TDataCollector[] dcs = wf.iNet.ReconsiderDataCollectors(iWFTokenHandler, obs.getIDs());

				if(dcs != null)
				{
					// fire a control-event for each op that now completed
					for(int i = 0; i < dcs.length; i++)
					{
						sLogger.debug("Found completed DataCollector:" + dcs[i].getID());
						WF_TEvent1 ev3 = new WF_TEvent1(WF_TEvent1.sOpDataCollectorCompleted);
						ev3.setData1(wf.getID());
						ev3.setData2(dcs[i].getID());
						ev3.setData3(tag);
						iWorker1.Submit(ev3);
					}
				}
			}
			if((tag != null) && wf.iNet.ContainsActiveAndJoins())
			{
				// handle aj ops, if exists, for specified tag !!!!
				obs = CollectActivePlaceIds(wf.getID(), tag);
				WF_TAndJoin[] ajs = wf.iNet.ReconsiderAndJoins(tag, obs.getIDs());
				if(ajs != null)
				{
					sLogger.debug("Found " + ajs.length + " completed AND-Joins for tag " + tag);

					for(int i = 0; i < ajs.length; i++)
					{
						// fire a control-event for each op that now completed, for specified tag
						sLogger.debug("And-Join " + ajs[i].getID() + " completed for tag "+tag);
						WF_TEvent1 ev3 = new WF_TEvent1(WF_TEvent1.sOpAndJoinCompleted);
						ev3.setData1(wf.getID());
						ev3.setData2(ajs[i].getID());
						ev3.setData3(tag);
						iWorker1.Submit(ev3);
					}
				}
			}
		}
	}
	private TIDCollector CollectActivePlaceIds(final String wfId, final String tag)
	{
		TIDCollector retval = new TIDCollector();
		try
		{
			iWFTokenHandler.IterateActivePlaceIds(retval, wfId, tag);
		}
		catch(Throwable t)
		{
			sLogger.error("Problem fetching active tokens in WF " + wfId, t);
		}
		return retval;
	}
	/** handles all wf-closing stuff (clean-up mostly) */
	private void WhenWorkFlowDone(final WF_TWFInstance wf)
	{
		// The token iterator reads lazily, so the output condition must be handled before
		// OmitWorkFlow deletes the tokens.
		wf.setFinished();
		String[] plIds = wf.iNet.GetInputPlacesOfOutputConditions();
		// call output condition !!!!!
		ArrayList<String> oks = wf.iNet.GetOutputConditionIds("end-state-ok");
		WF_ITokensIterator tkIt = new TTokensOfPlaceIterator(iWFTokenHandler, wf.getID(), plIds, null);
		try
		{
			WF_IWorkFlowSubmitter subm = iConfigurator.GetWorkFlowSubmitter(wf.getSubmitType());
			subm.HandleOutputCondition(wf.getID(), tkIt, oks);
		}
		catch(Throwable t)
		{
			sLogger.error("Problem handling OutputCondition for " + wf.getID(), t);
		}
		// delete wf
		OmitWorkFlow(wf.getID());
	}
	/**
	 * Each removal is tried separately so one failure does not skip the rest, and WFDeleted is
	 * fired regardless. With wf.eng.keepdbrecs > 0, token records stay stored.
	 */
	private void OmitWorkFlow(String wfId)
	{
		// remove wf
		try
		{
			iWFHandler.DeleteWF(wfId);
		}
		catch(Throwable t)
		{
			sLogger.debug("", t);
		}
		// remove tokens
		try
		{
			iWFTokenHandler.DeleteTokens(wfId, sKeepDBRecs);
		}
		catch(Throwable t)
		{
			sLogger.debug("", t);
		}
		// remove triggers
		try
		{
			iWFTokenHandler.RemoveTriggers(wfId);
		}
		catch(Throwable t)
		{
			sLogger.debug("", t);
		}

		FireEvent(CreateEvent("WFDeleted", wfId));
	}
	/**
	 * The wf counts as finished exactly when no active place ids remain.
	 */
	private boolean ReconsiderWFFinished(final String wfId, final TIDCollector obs)
	{
		boolean retval = false;

		sLogger.debug("ReconsiderWFFinished " + wfId);

		int cntCurrTrig = obs.getCount();
		if(cntCurrTrig <= 0)
		{
			sLogger.debug("No active tokens left for WF " + wfId);
			retval = true;
		}
		return retval;
	}
	/**
	 * Only armed triggers are counted. With none, the token is consumed and persisted and false is
	 * returned.
	 */
	private boolean ReconsiderTokenLockedState(final WF_TWFToken tk)
	{
		boolean retval = true; // pessimist, means tk is still locked

		sLogger.debug("ReconsiderTokenLockedState " + tk.getID());

		TIDCollector obs = new TIDCollector();
		try
		{
			iWFTokenHandler.IterateTokenTriggers(obs, tk.getID(), true);
		}
		catch(Throwable t)
		{
			String msg = "Problem fetching triggers for token " + tk.getID();
			sLogger.error(msg, t);
			FireEvent(CreateEvent("PPExc", msg, t));
		}
		int cntCurrTrig = obs.getCount();
		if(cntCurrTrig <= 0)
		{
			sLogger.debug("Token consumed: no triggers left for token " + tk.getID());
			tk.setConsumed();
			retval = false;
			iWFTokenHandler.TokenChanged(tk);
		}
		return retval;
	}
	/** 
	 * returns the parent token of the rejected token and its clones when they are stranded, null else
	 */
	private ArrayList<WF_TWFToken> CalculateWhetherTokenStranded(final WF_TWFInstance wf, final WF_TWFToken rejectedTk)
	{
		// Null when the parent token is missing, when nothing is reachable from its place, or when
		// examination fails.
		ArrayList<WF_TWFToken> retval = null;
		if(wf == null)
			return retval;
		WF_TWFToken parTk = iWFTokenHandler.FetchToken(rejectedTk.getParentID());
		if(parTk != null)
		{
			String plId = parTk.getPlaceID();
			ArrayList<String> lst = new ArrayList<>(15);
			wf.iNet.CalculateReachablePlacesFrom(lst, plId, false);
			if(lst.size() > 0)
			{
				lst.add(plId); // include 'parents' own place
				String[] plIds = new String[lst.size()];
				lst.toArray(plIds);
				// collect tokens(via obs) from this structure and store in set, at end really decide for each if stranded
				try
				{
					TStrandedCollector obs = new TStrandedCollector(parTk);
					iWFTokenHandler.IterateTokensOfPlace(obs, wf.getID(), plIds, null);
					retval = obs.WhenDone();
				}
				catch(Throwable t)
				{
					String msg = "Problem while examining stranding for " + rejectedTk.getID();
					sLogger.error(msg, t);
					FireEvent(CreateEvent("PPExc", msg, t));
				}
			}
		}
		return retval;
	}
	private static class TStrandedCollector implements Observer
	{
		/** collecter for pre-collected-content of layer one */
		private ArrayList<WF_TWFToken> iCollect1;
		/** collecter for pre-collected-content of layer two-n */
		private ArrayList<WF_TWFToken> iCollect2;
		/** candidate token, one of par or its clones */
		private WF_TWFToken iCand;
		/** place of parent token */
		private String iPlaceID;
		/** non-rejected token count (in collector2) */
		private int iNRCount = 0;

		TStrandedCollector(final WF_TWFToken parTk)
		{
			super();
			iCollect1 = new ArrayList<>(10);
			iCollect2 = new ArrayList<>(20);
			iCand = parTk;
			iPlaceID = parTk.getPlaceID();
		}

		/**
		 * Tokens in the parent's own place go to layer one; all other tokens go to layer two,
		 * where the non-rejected ones are counted.
		 */
		public void update(final Observable src, final Object o)
		{
			WF_TWFToken tk = (WF_TWFToken) o;
			if(iPlaceID.equals(tk.getPlaceID()))
			{
				iCollect1.add(tk);
			}
			else
			{
				iCollect2.add(tk);
				if(!tk.isRejected())
				{
					iNRCount++;
				}
			}
		}
		/**
		 * Stranded when layer two holds no non-rejected token at all, or when none of its
		 * non-rejected tokens is a child of the parent or its clones. The parent and its clones
		 * are then returned, otherwise null.
		 */
		ArrayList<WF_TWFToken> WhenDone()
		{
			ArrayList<WF_TWFToken> retval = null;
			// put all tks valid for iCand in new collect1
			ArrayList<WF_TWFToken> parAndClones = CalcParAndClones();
			// stranded when no non-rejected descendant of parent or its clones exists
            if(iNRCount <= 0)
            {
               retval = parAndClones;
            }
            else
			{
				Iterator<WF_TWFToken> it2 = iCollect2.iterator();
				int nrCount = 0;
				while((nrCount <= 0) && it2.hasNext())
				{
					WF_TWFToken tk = it2.next();
					if(IsDescendantOf(tk, parAndClones))
					{
						if(!tk.isRejected())
						{
							nrCount++;
						}
					}
				}
				if(nrCount <= 0)
				{
					retval = parAndClones;
				} // else null
			}
			return retval;
		}
		/**
		 * Keeps the layer-one tokens that are the candidate, its clones, its clone source, or
		 * other clones of that source.
		 */
		private ArrayList<WF_TWFToken> CalcParAndClones()
		{
			ArrayList<WF_TWFToken> retval = new ArrayList<>(iCollect1.size() + 1); // + expected # related to parent
			Iterator<WF_TWFToken> it1 = iCollect1.iterator();
			WF_TWFToken tk;
			boolean add;
			while(it1.hasNext())
			{
				tk = it1.next();
				add = ((iCand.getID()).equals(tk.getCloneID())) || ((iCand.getID()).equals(tk.getID()));
				if(!add && (iCand.getCloneID() != null))
				{
					add =
						((iCand.getCloneID()).equals(tk.getCloneID()))
							|| ((iCand.getCloneID()).equals(tk.getID()));
				}

				if(add)
				{
					retval.add(tk);
				}
			}
			return retval;
		}
		private boolean IsDescendantOf(final WF_TWFToken tk, final ArrayList<WF_TWFToken> parAndClones)
		{
			boolean retval = false;
			String parId = tk.getParentID();
			Iterator<WF_TWFToken> it = parAndClones.iterator();
			while(!retval && it.hasNext())
			{
				retval = ((it.next()).getID()).equals(parId);
			}
			return retval;
		}
	}
	//--------------------------------------------------------------------------------------------------	
	/** helper iterator-observer: collects distinct ids */
	private static class TIDCollector implements Observer
	{
		private ArrayList iCollect;
		TIDCollector()
		{
			super();
		}
		private int getCount()
		{
			return (iCollect == null) ? 0 : iCollect.size();
		}
		/** returns list of distinct id's (of type specific to functional usage) */
		private ArrayList getIDs()
		{
			return iCollect;
		}
		/**
		 * Uses equals with a linear search, so each update costs O(n). getIDs returns null and
		 * getCount returns 0 when nothing was collected.
		 */
		public void update(final Observable src, final Object o)
		{
			if(iCollect == null)
			{
				iCollect = new ArrayList<>(20);
			}
			if(!iCollect.contains(o))
			{
				iCollect.add(o);
			}
		}
	}
	/** helper iterator: iterates the tokens of the specified places */
	private static class TTokensOfPlaceIterator implements WF_ITokensIterator
	{
		private WF_TWFTokenHandler iTKH;
		private String iWFID;
		private String[] iPlaceIDs;
		private String iTag;
		TTokensOfPlaceIterator(final WF_TWFTokenHandler tkh, final String wfId, final String[] placeIds, final String tag)
		{
			super();
			iTKH = tkh;
			iWFID = wfId;
			iPlaceIDs = placeIds;
			iTag = tag;
		}
		public void IterateTokens(final Observer obs) throws Exception
		{
			iTKH.IterateTokensOfPlace(obs, iWFID, iPlaceIDs, iTag);
		}
	}
	//--------------------------------------------------------------------------------------------------
	/**
	 * 	handler for WFEvents, definable interval waiting thread to signal engine other state-changes 
	 *                of workflows (like completed operations)
	 */
	private class TWorker1 implements Runnable
	{
		private String iName;
		private SimpleQueue iQueue;
		private Thread iThread;
		private boolean iContinue = true;
		private boolean iEmptyOnStop;
		private int iQueueLengthMax = 0;
		private long iProcessed = 0;
		private TWorker1(final String name, final boolean emptyOnStop)
		{
			super();
			iName = name;
			iEmptyOnStop = emptyOnStop;
			// The queue starts inactive; Start activates it, so events submitted earlier wait
			// until then.
			iQueue = new SimpleQueue(200, 50);
			iQueue.StopWorking();
		}
		private int getQueueLength()
		{
			return iQueue.NbrOfEntries();
		}
		private int getQueueLengthMax()
		{
			return iQueueLengthMax;
		}
		private long getProcessed()
		{
			return iProcessed;
		}
		Hashtable<String, Object> getDebugInfo()
		{
			Hashtable<String, Object> retval = new Hashtable<>(4);
			retval.put("QueueLength", Integer.valueOf(getQueueLength()));
			retval.put("QueueLength-Max", Integer.valueOf(getQueueLengthMax()));
			retval.put("Processed", Long.valueOf(getProcessed()));
			return retval;
		}
		void Submit(final WF_TEvent1 ev)
		{
			// When emptyOnStop is set, submits are accepted after Stop too.
			if(iContinue || iEmptyOnStop)
			{
				synchronized(iQueue)
				{
					// The length is counted including the entry about to be added.
					int n = 1 + iQueue.NbrOfEntries();
					if(iQueueLengthMax < n)
					{
						iQueueLengthMax = n;
					}
					iQueue.AddQueueEntry(new SimpleQueueEntry(ev));
				}
			}
		}
		private void Start()
		{
			sLogger.info(iName + ".Starting...");
			if(iContinue)
			{
				iQueue.StartWorking();
				if(iThread == null)
				{
					iThread = new Thread(this, iName);
					iThread.setDaemon(true);
					iThread.start();
				}
			}
		}
		/**
		 * Waits up to 20 s for run to finish draining; it is woken by the notify on iName at the
		 * end of run.
		 */
		void Stop() // blocking call for at most 20 sec
		{
			sLogger.info(iName + ".Stopping...");
			iContinue = false;
			iQueue.StopWorking();
			if(iEmptyOnStop)
			{
				synchronized(iName)
				{
					if(iThread != null)
					{
						try
						{
							iName.wait(20000);
						}
						catch(Throwable t)
						{
						}
					}
				}
			}
		}
		/** run method: the meat */
		public void run()
		{
			WF_TEvent1 ev = null;
			sLogger.info("run: starting.");
			boolean cont = true;
			// The loop ends when the inactive queue raises SimpleQueueNotActiveException.
			while(cont && iQueue.IsActive())
			{
				try
				{
					ev = null;
					SimpleQueueEntry qe = null;
					qe = iQueue.GetHeadEntry(); // may return null
					if(qe != null)
					{
						ev = (WF_TEvent1) qe.GetTaskDescription();
						if(ev.isTokenCreated())
						{
							ProcessTokenCreated(ev);
						}
						else if(ev.isTriggerFired())
						{
							ProcessTriggerFired(ev);
						}
						else if(ev.isSubmit())
						{
							ProcessSubmitWFEvent(ev);
						}
						else if(ev.isReSubmit())
						{
							ProcessReSubmitWFEvent(ev);
						}
						else if(ev.isDataCollectorCompleted())
						{
							ProcessDataCollectorCompleted(ev);
						}
						else if(ev.isAndJoinCompleted())
						{
							ProcessAndJoinCompleted(ev);
						}
						else if(ev.isBooting())
						{
							DoBootProcedure(); // when system should start 1st
						}
					}
				}
				catch (SimpleQueueNotActiveException e)
				{
					cont = false; // this way
					// no need for checking iContinue all the time
				}
				catch(Throwable t)
				{
					sLogger.error("Problem while processing:", t);
				}
				finally
				{
					iProcessed++;
					if(ev != null)
					{
						// Signalled in finally, so callers in WaitUntilProcessedW1 are released
						// even when processing failed.
						ev.SignalProcessedW1();
					}
				}
			}
			// After a stop the queue is re-activated and drained with at most 1000 polls of 10 ms
			// each. Only TokenCreated, TriggerFired, Submit and ReSubmit are handled; other events
			// are discarded.
			if(iEmptyOnStop)
			{
				iQueue.StartWorking();
				iContinue = false;
				int cnt1 = 0;
				while(!iQueue.IsEmpty() && (cnt1 < 1000))
				{
					try
					{
						SimpleQueueEntry qe = iQueue.GetHeadEntry(10);
						cnt1++;
						if(qe != null)
						{
							ev = (WF_TEvent1) qe.GetTaskDescription();
							if(ev.isTokenCreated())
							{
								ProcessTokenCreated(ev);
							}
							else if(ev.isTriggerFired())
							{
								ProcessTriggerFired(ev);
							}
							else if(ev.isSubmit())
							{
								ProcessSubmitWFEvent(ev);
							}
							else if(ev.isReSubmit())
							{
								ProcessReSubmitWFEvent(ev);
							}
						}
					}
					catch(Throwable t)
					{
						sLogger.error("Problem(2) while processing:", t);
					}
					finally
					{
						iProcessed++;
					}
				}
			}
			// signal ready 
			iThread = null;
			synchronized(iName)
			{
				iName.notifyAll();
			}
			sLogger.info(iName + " run: finished.");
		}
	}
	//--------------------------------------------------------------------------------------------------
	/**
	 * tracked worker-pool of worker2's having an in-memory queue for specified event2's
	 */
	private class TWorkPool2
	{
		private String iName;
		protected int iMaxThreads;
		protected Thread[] iThreads;
		private TWorker2[] iWorkers;
		protected Object iQueue;
		protected boolean iContinue = true;
		private ArrayList iExternalWFsWorkedOn;
		protected ArrayList iExternalWFsRequested;
		protected int iQueueLengthMax = 0;
		protected long iProcessed = 0;
		private TWorkPool2(final String name, final int thr)
		{
			super();
			iName = name;
			iMaxThreads = thr;
			iQueue = new LinkedList();
			iExternalWFsWorkedOn = new ArrayList<>(40);
			iExternalWFsRequested = new ArrayList<>(40);
		}
		protected int getQueueLength()
		{
			return ((LinkedList) iQueue).size();
		}
		protected int getQueueLengthMax()
		{
			return iQueueLengthMax;
		}
		protected long getProcessed()
		{
			return iProcessed;
		}
		Hashtable<String, Object> getDebugInfo(final boolean extraDetails)
		{
			Hashtable<String, Object> retval = new Hashtable<>(4);
			retval.put("QueueLength", Integer.valueOf(getQueueLength()));
			retval.put("QueueLength-Max", Integer.valueOf(getQueueLengthMax()));
			retval.put("Processed", Long.valueOf(getProcessed()));
			retval.put("Workers", Integer.valueOf(iMaxThreads));
			return retval;
		}
		/**
		 * queues specified event2; if asap is set it jumps forward in queue for immediate execution
		 */
		protected void Submit(final WF_TEvent2 ev, final boolean asap)
		{
			Start();
			synchronized(iQueue)
			{
				long start = System.currentTimeMillis();
				int n = 1 + ((LinkedList) iQueue).size();
				if(iQueueLengthMax < n)
				{
					iQueueLengthMax = n;
				}
				// asap puts the event at the head, so it is the first candidate of the next scan.
				if(asap)
				{
					((LinkedList) iQueue).addFirst(ev);

				}
				else
				{
					((LinkedList) iQueue).add(ev);
				}
				sLogger.debug("Get next entry took "+(System.currentTimeMillis()-start)+" ms");
				iQueue.notifyAll();
			}
		}
		/**
		 * Threads start lazily on the first Submit, and the double check keeps concurrent submits
		 * from starting them twice. Nothing starts once the pool is stopping.
		 */
		protected void Start()
		{
			if(iContinue && (iThreads == null))
			{
				synchronized(this)
				{
					if(iThreads == null)
					{
						sLogger.info("TWorkPool2.Starting...");

						int i;
						iThreads = new Thread[iMaxThreads];
						iWorkers = new TWorker2[iMaxThreads];
						for(i = 0; i < iThreads.length; i++)
						{
							StartWorker2(i);
						}
					}
				}
			}
		}
		private void StartWorker2(final int i)
		{
			iWorkers[i] = new TWorker2();
			iThreads[i] = new Thread(iWorkers[i], iName + i);
			iThreads[i].setDaemon(true);
			iThreads[i].start();
		}
		/**
		 * Clears this thread's slot and notifies the waiting Stop.
		 */
		private void Worker2Stopped() // called only by a stopping worker thread
		{
			Thread t = Thread.currentThread();
			sLogger.info("Stopped.");
			synchronized(iThreads)
			{
				int i;
				for(i = 0; i < iThreads.length; i++)
				{
					if(t.equals(iThreads[i]))
					{
						iThreads[i] = null;
						break;
					}
				}
				iThreads.notifyAll();
			}
		}
		/**
		 * Wakes workers blocked in GetNextEntry so they see iContinue false and exit, then returns
		 * only after every thread has cleared its slot. If no thread was ever started, it returns
		 * at once. Queued events are not drained.
		 */
		protected void Stop() // blocking call until all workers are done
		{
			sLogger.info("TWorkPool2.Stopping...");
			iContinue = false;
			synchronized(iQueue)
			{
				iQueue.notifyAll();
			}

			WaitUntilAllDone();
			// signal readyness to app-container
			SetReadyToStop();
			sLogger.info("Stopped.");
		}

		// check if all threads have died yet
		private void WaitUntilAllDone()
		{
			if(iThreads == null)
				return;
			synchronized(iThreads)
			{
				boolean allNull = false;
				while(!allNull)
				{
					allNull = true;
					for(int i = 0; i < iThreads.length; i++)
					{
						if(iThreads[i] != null)
						{
							allNull = false;
						}
					}
					if(!allNull)
					{
						try
						{
							iThreads.wait();
						}
						catch(Throwable t)
						{
						}
					}
				}
			}
		}
		/**
		 * Scans the queue in FIFO order for the first event whose wf is neither held by another
		 * worker nor requested or held by an external thread, so two threads never work on one wf
		 * at once. The requester is marked as working on the wf before the queue lock is released,
		 * so no other worker can take an event of the same wf in between.
		 */
		protected WF_TEvent2 GetNextEntry(final TWorker2 requester) // by specified(caller==requester) worker
		{
			WF_TEvent2 retval = null;

			if(iContinue)
			{
				synchronized(iQueue)
				{
					long start = System.currentTimeMillis();
					String wfId;
					ListIterator it = ((LinkedList) iQueue).listIterator(0);
					WF_TEvent2 cand;
					while((retval == null) && it.hasNext())
					{
						// search in FIFO order for an entry of a wf not being handled
						cand = (WF_TEvent2) it.next();
						wfId = cand.getWFID();
						// not if wf externally requested
						if(!iExternalWFsRequested.contains(wfId) &&
							!IsWFBeingHandled(wfId))
						{
							retval = cand;
							it.remove();
							requester.setWorkingOn(wfId, false);
						}
					}
					sLogger.debug("Get next entry took "+(System.currentTimeMillis()-start)+" ms");
					it = null;
					cand = null;

					// Nothing eligible now: wait for a submit, a worker finishing (setWorkingOn
					// with signal) or a returned permission, then return null; the worker loop
					// simply asks again. Once the pool is stopping, null is returned without
					// waiting.
					if(retval == null)
					{
						try
						{
							iQueue.wait();
						}
						catch(InterruptedException e)
						{
						}
					}
					else
					{
						iProcessed++;
					}
				}
			}
			return retval;
		}
		boolean IsRunningOnWorkerThread()
		{
			// Pool workers are recognised only by the thread-name prefix set in StartWorker2 (pool
			// name plus index), so renaming the pool or its threads changes the outcome.
			String thrNam = Thread.currentThread().getName();
			return thrNam.startsWith(iName);
		}
		// called by an external thread
		boolean RequestPermToWorkOn(final String wfId)
		{
			// Registering the wf as requested first keeps workers from starting new events of it,
			// so the wait ends as soon as the current worker finishes. Must not be called from a
			// pool worker that holds the same wf, since it would wait on itself forever; callers
			// check IsRunningOnWorkerThread for this. Every grant must be paired with
			// ReturnPermToWorkOn, otherwise the wf's queued events are never taken again. Always
			// returns true.
			boolean retval = false;
			synchronized(iQueue)
			{
				iExternalWFsRequested.add(wfId);
				while(!retval)
				{
					if(!IsWFBeingHandled(wfId))
					{
						iExternalWFsRequested.remove(wfId);
						iExternalWFsWorkedOn.add(wfId);
						retval = true;
					}
					else
					{
						try
						{
							iQueue.wait();
						}
						catch(InterruptedException e)
						{
						}
					}
				}
			}
			return retval;
		}
		boolean ReturnPermToWorkOn(final String wfId)
		{
			synchronized(iQueue)
			{
				// Notifies so that workers skipping this wf's events and other waiting requesters
				// check again.
				iExternalWFsWorkedOn.remove(wfId);
				iQueue.notifyAll();
			}
			return true;
		}
		// true when the wf is worked on externally or by one of the workers
		protected boolean IsWFBeingHandled(final String wfId)
		{
			boolean retval = false;
			synchronized(iQueue)
			{
				retval = iExternalWFsWorkedOn.contains(wfId);
				if(iWorkers != null)
				{
					for(int i = 0; (!retval && (i < iWorkers.length)); i++)
					{
						if(iWorkers[i] != null)
						{
							retval = iWorkers[i].isWorkingOn(wfId);
						}
					}
				}
			}
			return retval;
		}
		class TWorker2 implements Runnable
		{
			private String iWorkingOn;
			 /**
			  * called on outside thread: Set-Get-pair
			  */
			void setWorkingOn(final String wfId, final boolean signal)
			{
				synchronized(iQueue)
				{
					iWorkingOn = wfId;
					if(signal)
						iQueue.notifyAll();
				}
			}
			/** 
			 * called on outside thread: Set-Get-pair
			 */
			boolean isWorkingOn(final String wfId)
			{
				synchronized(iQueue)
				{
					return wfId.equals(iWorkingOn);
				}
			}
			/** processes queued events until the pool stops */
			public void run()
			{
				// Runs until the pool stops. Each token is added to iTokensInPCE before
				// DoHandlePCE and removed in finally with a notify; FireTrigger waits on this for
				// triggers aimed at a token that is still being executed.
				sLogger.info("Starting...");
				WF_TTaskExecution tskExec;
				String tokenId=null;

				while(iContinue)
				{
					try
					{
						WF_TEvent2 ev = null;
						ev = GetNextEntry(this); // should block here for iContinue==true
						if(ev != null)
						{
							Object data1 = ev.getData1();
							tskExec = (data1 instanceof WF_TTaskExecution) ? (WF_TTaskExecution) data1 : null;

							WF_TWFToken tk = null;
							if(tskExec != null)
							{
								tk = tskExec.getWFToken();
							}
                     if (tk != null)
							{
                     	tokenId=tk.getID();                        
							}

							// Re-handle events come from triggers. A token without a next PCE id
							// gets it from its place; when its wf no longer exists, its triggers
							// are removed and the event is dropped.
							if(ev.isReHandlePCE() || ev.isReHandlePCE2())
							{
								boolean cnt = true;
								if(tk.getPCEID() == null)
								{
									cnt = setPCEIDInToken(tk, tskExec.getActTriggers());
								}
								if(cnt)
								{
									if(ev.isReHandlePCE2())
									{
										// verify that all of the task's act triggers still exist;
										// if not, the wf was most likely canceled
										cnt = VerifyExistenceOfTriggers(tskExec);
										if(tskExec.getActTriggers() != null)
										{
											synchronized(iLock1)
											{
												iCountFireTriggersForWF3 += tskExec.getActTriggers().length;
											}
										}		
									}
									if(cnt)
									{
										if(tk != null)
										{
											tk.setLocked();
										}
										synchronized(iTokensInPCE)
										{
											iTokensInPCE.add(tokenId);      
							 			}
										DoHandlePCE(tskExec, true);
									}
									else
									{
										// Clearing the execution keeps WhenPCERan from running for
										// a re-handle whose triggers are gone.
										tskExec = null;
										sLogger.warn(
											"(WFC)ReHandlePCE2: skipped for "
												+ tk.getWFID()
												+ " because: triggers do not exist (anymore)");
									}
								}
								// else token handled elsewhere
							}
							else
							{
								// lock place holding token
								if(tk != null)
								{
									tk.setLocked();
								}

								if(ev.isHandleInputCondition())
								{
									DoHandleInputCondition(tskExec);
								}
								else if(ev.isHandlePCE())
								{
									synchronized(iTokensInPCE)
									{
										iTokensInPCE.add(tokenId);      
						 			}
									DoHandlePCE(tskExec, false);
								}
								else if(ev.isHandleDataCollector())
								{
									DoHandleDataCollector(tskExec);
								}
								else if(ev.isHandleAndJoin())
								{
									DoHandleAndJoin(tskExec);
								}

								else if(ev.isReconsiderWF())
								{
									String tag = (String) ev.getData2();
									DoReconsiderWF(ev.getWFID(), tag);
								}
								else if(ev.isCancelRequestReceived())
								{
									DoHandleCancelRequestReceived(ev.getWFID(), (String) ev.getData1());
								}
								else if(ev.isUnPauseRequestReceived())
								{
									boolean propagate = Boolean.TRUE.equals(ev.getData1());
									DoHandleUnPauseRequestReceived(ev.getWFID(), propagate, (String) ev.getData2());
								}
							}
							// also always do this
							if(tskExec != null)
							{
								WhenPCERan(tskExec);
							}
						}
					}
					catch(Throwable t)
					{
						sLogger.error("Worker2:Problem while processing:", t);
					}
					finally
					{
						// Clearing with a signal wakes GetNextEntry and RequestPermToWorkOn
						// callers waiting for this wf to become free. Done in finally so a failing
						// event never leaves its wf blocked.
						if(iWorkingOn != null)
						{
							setWorkingOn(null, true); // signal possible waiting caller of queue
						}
                  if (tokenId != null)
						{
							synchronized(iTokensInPCE)
							{
								iTokensInPCE.remove(tokenId);                     
								iTokensInPCE.notifyAll();
                     }                     
                  }
					}
				}
				Worker2Stopped();
			}
		}
	}
	/**
	 * Resolves a token's next PCE from its place. When the wf no longer exists, the given triggers
	 * are removed and false is returned, so the caller drops the token.
	 */
	private boolean setPCEIDInToken(final WF_TWFToken token, final String[] triggers)
	{
		WF_TWFInstance wf = token.getWF();
		if(wf == null)
		{
			if((triggers != null) && (triggers.length > 0))
			{
                ArrayList<String> lst = new ArrayList<>(triggers.length);
				for(int i = 0; i < triggers.length; i++)
				{
					lst.add(triggers[i]);
				}
				sLogger.warn("Removing triggers(A) for unexisting token " + token.getID());
				iWFTokenHandler.RemoveTriggers(lst);
			}
			return false;
		}
		WF_TWFInstance.TPlace pl = wf.iNet.FindPlace(token.getPlaceID());
		token.setNxtPCEID(pl.getPCE().getID());
		return true;
	}

	/**
	 * Shared by all engine instances in the process; atomic increments keep numbers unique across
	 * concurrent submits.
	 */
	private static final AtomicLong EVENTCOUNTER = new AtomicLong(0);

	private class TWorkPool2TreeMultiMap extends TWorkPool2
	{
		private final QueueLengthTracker queueLengthTracker;

		private class TWorkPool2EventWrapper
		{
			private final Long number;
			private final WF_TEvent2 event;
			TWorkPool2EventWrapper(final WF_TEvent2 event)
			{
				this.event = event;
				number = Long.valueOf(EVENTCOUNTER.getAndIncrement());
			}
			Long getNumber()
			{
				return number;
			}
			WF_TEvent2 getEvent()
			{
				return event;
			}
	
			@Override
			public String toString()
			{
				return "" + number;
			}
		}

		private class TWorkPool2KeyWrapper
		{
			private final String WFID;
			private final Integer priority;
			TWorkPool2KeyWrapper(final String WFID, final int priority)
			{
				this.WFID = WFID;
				this.priority = Integer.valueOf(priority);
			}
			String getWFID()
			{
				return WFID;
			}
			Integer getPriority()
			{
				return priority;
			}
		}

		// used to order the tree
		private class TWorkPool2KeyComparator implements Comparator<TWorkPool2KeyWrapper>
		{
			/**
			 * Order of queue keys: all ASAP keys first (they compare equal and so share one key),
			 * then higher priority before lower, then wf id ascending. Example: (ASAP,0), (W1,5),
			 * (W2,5), (W3,2) are served in this order; events under one key are served by sequence
			 * number.
			 */
			public int compare(final TWorkPool2KeyWrapper o1, final TWorkPool2KeyWrapper o2)
			{
				if (o1.getWFID().equals(sASAP) && o2.getWFID().equals(sASAP))
					return 0;
				else if (o1.getWFID().equals(sASAP))
					return -1;
				else if (o2.getWFID().equals(sASAP))
					return 1;
				else if (o1.getPriority().intValue() == o2.getPriority().intValue())
					return o1.getWFID().compareTo(o2.getWFID());
				else
					return o2.getPriority().compareTo(o1.getPriority());
			}
		}

		// used to order the values
		private class TWorkPool2ValueComparator implements Comparator<TWorkPool2EventWrapper>
		{
			/**
			 * Sequence numbers come from the static EVENTCOUNTER and only grow, so events under
			 * one key stay in submit order. Distinct numbers also keep the multimap from treating
			 * two events of one key as duplicates.
			 */
			public int compare(final TWorkPool2EventWrapper o1, final TWorkPool2EventWrapper o2)
			{
				return o1.getNumber().compareTo(o2.getNumber());
			}
		}

		private class QueueLengthTracker
		{
			private Map<Integer, Integer> queueLengthPerPriority;
			QueueLengthTracker()
			{
				super();
				// Reverse order lists the highest priority first in the debug info. ASAP entries
				// are counted under priority 0, together with wfs of priority 0.
				this.queueLengthPerPriority = new TreeMap<>(Collections.reverseOrder());
			}

			public void increment(final Integer priority)
			{
				Integer before = queueLengthPerPriority.get(priority);

				if (before == null)
				{
					queueLengthPerPriority.put(priority, Integer.valueOf(1));
				}
				else
				{
					queueLengthPerPriority.put(priority, Integer.valueOf(before.intValue() + 1));
				}
			}

			public void decrement(final Integer priority)
			{
				Integer before = queueLengthPerPriority.get(priority);

				// Clamps at 0 instead of going negative. Buckets are never removed, so a drained
				// priority stays listed with 0.
				if (before == null || before.intValue() == 0)
				{
					queueLengthPerPriority.put(priority, Integer.valueOf(0));
				}
				else
				{
					queueLengthPerPriority.put(priority, Integer.valueOf(before.intValue() - 1));
				}
			}

			public void addToDebugInfo(final Hashtable<String, Object> debugInfo)
			{
				debugInfo.put("QueueLengthPerPriority", queueLengthPerPriority);
			}
		}

		private TWorkPool2TreeMultiMap(final String name, final int thr)
		{
			super(name, thr);
			this.iQueue = TreeMultimap.create(new TWorkPool2KeyComparator(), new TWorkPool2ValueComparator());
			this.queueLengthTracker = new QueueLengthTracker();
		}

		@Override
		protected int getQueueLength()
		{
			return ((TreeMultimap) iQueue).size();
		}

		@Override
		Hashtable<String, Object> getDebugInfo(final boolean extraDetails)
		{
			Hashtable<String, Object> retval = new Hashtable<>(4);

			retval.put("QueueLength", Integer.valueOf(getQueueLength()));
			retval.put("QueueLength-Max", Integer.valueOf(getQueueLengthMax()));
			queueLengthTracker.addToDebugInfo(retval);
			retval.put("Processed", Long.valueOf(getProcessed()));
			retval.put("Workers", Integer.valueOf(iMaxThreads));

			if(extraDetails)
			{
				retval.put("QueueContent", getQueueContent());
			}

			return retval;
		}

		private Collection<String> getQueueContent()
		{
			Collection<String> retVal = null;

			synchronized(iQueue)
			{
				retVal = new ArrayList<>();

				Set<Map.Entry<TWorkPool2KeyWrapper, TWorkPool2EventWrapper>> entries =
					((TreeMultimap) iQueue).entries();

				for(Map.Entry<TWorkPool2KeyWrapper, TWorkPool2EventWrapper> entry : entries)
				{
					TWorkPool2KeyWrapper key = entry.getKey();
					String priority = "" + key.getPriority();

					if(key.getWFID().equals(sASAP))
					{
						priority = sASAP;
					}

					WF_TEvent2 ev = entry.getValue().getEvent();
					Object data1 = ev.getData1();
					WF_TTaskExecution tskExec = (data1 instanceof WF_TTaskExecution) ?
						(WF_TTaskExecution) data1 : null;
					WF_TWFToken tk = null;

					if(tskExec != null)
					{
						tk = tskExec.getWFToken();
					}

					String extra = "";

					if(tk != null)
					{
						extra = tk.getPCEID();
					}

					retVal.add("(" + ev.getWFID() + "," + priority + "," + extra + ")");
				}
			}

			return retVal;
		}

		 /**
		  * Events submitted with asap, or for a wf that cannot be loaded, go under the ASAP key
		  * with priority 0 and are served before any wf-priority key. Other events use the wf's
		  * priority as read at submit time; later changes reach queued events only through
		  * updateWFPriorityInQueue.
		  */
		 @Override
		protected void Submit(final WF_TEvent2 ev, final boolean asap)
		{
			Start();
			synchronized(iQueue)
			{
				int n = 1 + ((TreeMultimap) iQueue).size();

				if(iQueueLengthMax < n)
				{
					iQueueLengthMax = n;
				}

				TWorkPool2KeyWrapper key;
				TWorkPool2EventWrapper value;
				// get wf (for its priority) unless asap
				WF_TWFInstance wf = asap ? null : iWFHandler.LoadWF(ev.getWFID());

				if(asap || (wf == null))
				{
					key = new TWorkPool2KeyWrapper(sASAP, 0);
					value = new TWorkPool2EventWrapper(ev);
				}
				else
				{
					// use priority of wf
					key = new TWorkPool2KeyWrapper(ev.getWFID(), wf.getPriority());
					value = new TWorkPool2EventWrapper(ev);
				}

                ((TreeMultimap<TWorkPool2KeyWrapper,TWorkPool2EventWrapper>) iQueue).put(key, value);
				queueLengthTracker.increment(key.getPriority());
				iQueue.notifyAll();
			}
		}

		 /**
		  * Applies the same exclusivity rule as the list variant, and the "wctask" task executer
		  * must also agree via CanExecute; while no such executer is configured, no entry is
		  * taken. Entries are visited in key order, so a blocked higher-priority wf lets lower
		  * ones run.
		  */
		 @Override
		protected WF_TEvent2 GetNextEntry(final TWorker2 requester)
		{
			Map.Entry<TWorkPool2KeyWrapper, TWorkPool2EventWrapper> retval = null;

			if(iContinue)
			{
				synchronized(iQueue)
				{
					long start = System.currentTimeMillis();
					Collection<Map.Entry<TWorkPool2KeyWrapper, TWorkPool2EventWrapper>> entries =
						((TreeMultimap<TWorkPool2KeyWrapper,TWorkPool2EventWrapper>) iQueue).entries();
					Iterator<Map.Entry<TWorkPool2KeyWrapper, TWorkPool2EventWrapper>> it = entries.iterator();

					while((retval == null) && it.hasNext())
					{
						// search for entry of a wf not being handled by a worker and not externally requested
						Map.Entry<TWorkPool2KeyWrapper, TWorkPool2EventWrapper> cand = it.next();
						TWorkPool2EventWrapper value = cand.getValue();
						WF_TEvent2 event = value.getEvent();
						String wfId = event.getWFID();
						Object data1 = event.getData1();
						WF_TTaskExecution taskExec = (data1 instanceof WF_TTaskExecution) ?
							(WF_TTaskExecution) data1 : null;

						if (!iExternalWFsRequested.contains(wfId) &&
								!IsWFBeingHandled(wfId))
							{
							// the task executer decides whether the entry may run now
							WF_ITaskExecuter taskExe =
								iConfigurator.GetTaskExecuter("wctask");
							if((taskExe != null) && taskExe.CanExecute(wfId, taskExec))
							{
								retval = cand;
								it.remove();
								requester.setWorkingOn(wfId, false);
							}
						}
					}
					sLogger.debug("Get next entry took "+(System.currentTimeMillis()-start)+" ms");
					if(retval == null)
					{
						try
						{
							// CanExecute can change without any notify. While entries remain, the
							// wait is therefore bounded by sQueueWaitTimeout (default 1000 ms) and
							// the scan repeats. An empty queue waits until a submit notifies.
							if(!entries.isEmpty())
							{
                                iQueue.wait(sQueueWaitTimeout);
							}
							else
							{
								iQueue.wait();
							}
						}
						catch(InterruptedException e)
						{
							// ignore
						}
					}
					else
					{
						queueLengthTracker.decrement(retval.getKey().getPriority());
						iProcessed++;
					}
				}
			}

			if(retval != null)
			{
				return retval.getValue().getEvent();
			}

			return null;
		}

		/**
		 * Moves every queued entry keyed by this wf to a key with the new priority. Values keep
		 * their sequence numbers, so the wf's events stay in order. Entries queued under the ASAP
		 * key are left where they are.
		 */
		private void updateWFPriorityInQueue(final String WFID, final int newPriority)
		{
			synchronized(iQueue)
			{
				TreeMultimap<TWorkPool2KeyWrapper, TWorkPool2EventWrapper> queueMap =
					((TreeMultimap) iQueue);
				// iterate a copy: the map is modified in the loop
				Collection<Map.Entry<TWorkPool2KeyWrapper, TWorkPool2EventWrapper>> entries =
					new ArrayList<>(queueMap.entries());
				for(Map.Entry<TWorkPool2KeyWrapper, TWorkPool2EventWrapper> entry : entries)
				{
					if(Objects.equals(WFID, entry.getKey().getWFID()))
					{
						queueMap.remove(entry.getKey(), entry.getValue());
						queueLengthTracker.decrement(entry.getKey().getPriority());
						queueMap.put(new TWorkPool2KeyWrapper(WFID, newPriority), entry.getValue());
						queueLengthTracker.increment(Integer.valueOf(newPriority));
					}
				}
			}
		}
	}

	public void updateWFPriority(final String wfID, final int newPriority)
	{
		// Priorities act only on the tree-multimap queue; with the list queue system the call
		// changes nothing, not even the stored wf. The wf is saved and the queue updated only when
		// updatePriority reports a change.
		if(iWorkPool2 instanceof TWorkPool2TreeMultiMap)
		{
			TWorkPool2TreeMultiMap workpool = (TWorkPool2TreeMultiMap) iWorkPool2;
			WF_TWFInstance wf = iWFHandler.LoadWF(wfID);

			if((wf != null) && wf.updatePriority(newPriority))
			{
				iWFHandler.SaveWF(wf);
				workpool.updateWFPriorityInQueue(wfID, newPriority);
			}
		}
	}

	public void resetWFPriority(final String wfID)
	{
		WF_TWFInstance wf = iWFHandler.LoadWF(wfID);

		// Calls updateWFPriority only when the current priority differs from getOrigPriority.
		if((wf != null) && (wf.getPriority() != wf.getOrigPriority()))
		{
			updateWFPriority(wfID, wf.getOrigPriority());
		}
	}

    private static String GenerateUniqueID()
    {
       return BG_TUtils.UniqueID();
    }
	private void SetReadyToGo(final int v)
	{
		synchronized(iReadyToGo)
		{
			iReadyToGo.setValue(v);
			iReadyToGo.notifyAll();
		}
	}
	/**
	 * Called by the pool's Stop; WaitUntilFinished blocks until then.
	 */
	private void SetReadyToStop()
	{
		synchronized(iReadyToStop)
		{
			iReadyToStop.setValue(1);
			iReadyToStop.notifyAll();
		}
	}
	/** waits at most tim milis for engine structs to complete booting, of until signaled of shutting down, returns true if ready, false when not or shutting down */
	public boolean WaitUntilReady(final long tim)
	{
		// During prepare-shutdown callers are let through at once, so external requests are still
		// handled while the engine drains. tim 0 waits until notified, a positive tim waits at
		// most once for tim ms, and a negative tim does not wait. In the shutting-down state (0)
		// there is no wait either. The result is true only from the ready state (11) upward.
		if(iReadyToGo.intValue() == sReadyStatePrepareShutDown)
		{
			return true;
		}
		if(tim >= 0)
		{
			synchronized(iReadyToGo)
			{
				if(iReadyToGo.intValue() > 0)
				{
					while(iReadyToGo.intValue() <= sReadyStateBooting)
					{
						try
						{
							iReadyToGo.wait(tim);
							if(tim > 0)
							{
								break;
							}
						}
						catch(Throwable t)
						{
						}
					}
				}
			}
		}
		return (iReadyToGo.intValue() >= sReadyStateReady);
	}
	private boolean isShutDownRequested()
	{
		// Only the shutting-down state (0) counts here; isPrepareShutDownRequested also covers it
		// because its bound (1) includes 0.
		return (iReadyToGo.intValue() <= 0);
	}
	private boolean isPrepareShutDownRequested()
	{
		return (iReadyToGo.intValue() <= sReadyStatePrepareShutDown);
	}
	private void WaitUntilFinished()
	{
		synchronized(iReadyToStop)
		{
			while(iReadyToStop.intValue() <= 0)
			{
				try
				{
					iReadyToStop.wait();
				}
				catch(Throwable t)
				{
				}
			}
		}
	}
	/**
	 *  prepares or finishes to clean up token trigger info of former open tokens
	 *                 do this before deletion
	 */
	public void PrepareWFCancelation(final String wfId) throws Exception
	{
		// Hands each token in state "L" waiting in a task's input place, together with its armed
		// trigger ids, to that task's executer for cleanup; call before the wf is deleted. Tokens
		// whose executer is not configured are skipped.
		if(!WaitUntilReady(sBootWait))
		{
			sLogger.fatal("WorkFlow Engine not ready (to accept PrepareWFCancelation).");
			return;
		}
		WF_TWFInstance wf = iWFHandler.LoadWF(wfId);
		if(wf != null)
		{
			TWFCancelationObserver obs = new TWFCancelationObserver(wf);
			iWFTokenHandler.IterateTokensInState(obs, wfId, "L");
			obs.WhenDone();
		}
		else
		{
			sLogger.warn("PrepareWFCancelation request ignored, unknown WF " + wfId);
		}
	}
	private class TWFCancelationObserver implements Observer
	{
		private WF_TWFInstance iWF;
		private ArrayList<Object[]> iTokenInfo;
		TWFCancelationObserver(final WF_TWFInstance wf)
		{
			super();
			iWF = wf;
		}
		public void update(final Observable src, final Object o)
		{
			WF_TWFToken tk = (WF_TWFToken) o;
			WF_TWFInstance.TPlace pl = iWF.iNet.FindPlace(tk.getPlaceID());
			if((pl != null) && WF_TWFInstance.TPlace.IsInputPlace(pl.getID()))
			{
				WF_TWFProcessControlElement pce = pl.getPCE();
				if((pce != null) && (pce instanceof WF_TWFTask))
				{
					if(iTokenInfo == null)
					{
						iTokenInfo = new ArrayList<>(30);
					}
					String tskExecType = ((WF_TWFTask) pce).getClassImpl();
					Object[] arr = new Object[2];
					iTokenInfo.add(arr);
					arr[0] = tk;
					arr[1] = iConfigurator.GetTaskExecuter(tskExecType);
				}
			}
		}
		void WhenDone() throws Exception
		{
			if(iTokenInfo == null)
				return;
			Iterator<Object[]> it = iTokenInfo.iterator();
			while(it.hasNext())
			{
				Object[] arr = it.next();
				WF_TWFToken tk = (WF_TWFToken) arr[0];
				WF_ITaskExecuter tskExecutor = (WF_ITaskExecuter) arr[1];
				if(tskExecutor == null)
					continue;
				TIDCollector obs = new TIDCollector();
				iWFTokenHandler.IterateTokenTriggers(obs, tk.getID(), true);
				// getIDs is null when the token has no armed triggers.
				tskExecutor.HandleCancelRequest(tk, obs.getIDs());
			}
		}
	}

}
