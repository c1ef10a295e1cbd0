/*
 * A workflow control element that waits for tokens to gather at its input place and then combines
 * them into one join token carrying their data. Execute arms it, ReconsiderCompleted tells whether
 * collection may finish, and WhenCompleted runs the completion once, so the collector is active
 * only between arming and completion. WhenReActivated rebuilds the two flags from stored token
 * state. Flag access is synchronized because these calls can come from different paths.
 */
package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

class WF_TDataCollector extends WF_TWFProcessControlElement
{
  private static Logger sLogger = Logger.getLogger(WF_TDataCollector.class);

  private boolean iArmed;
  private boolean iCompleted;
  /**
   * True registers all collected data as one result; false registers it token by token.
   */
  private boolean iGrouped=true;
  /**
   * Null means a basic collector with no places to watch.
   */
  private String[] iPOIs;
  /**
   * Token states gathered at completion; only "L".
   */
  private ArrayList<String> iStates;
  
  WF_TDataCollector()
  {
    super("datacollector");
    iIsCollecting = true;

    // not very strict. To be improved on maybe.
    iStates=new ArrayList<String>(5);
    iStates.add("L");
    Reset();
  }

  synchronized boolean IsActive()
  {
    return iArmed && !iCompleted;
  }

  private synchronized boolean IsArmed()
  {
    return iArmed;
  }
  
  private synchronized void SetArmed()
  {
    iArmed=true;
  }

  private synchronized boolean IsCompleted()
  {
    return iCompleted;
  }
  
  private synchronized void SetCompleted()
  {
    iCompleted=true;
  }
  
  void setGrouped(boolean v)
  {
    iGrouped=v;
  }
  
  protected void setPlacesOfInterest(String[] aPOIs)
  {
    iPOIs = aPOIs;
  }

  /**
   * For ID "dc1" and workflow "w7" this gives "dc1_w7".
   */
  protected String getOperationId(WF_TWFToken aToken)
  {
    return getID() + '_' + aToken.getWFID();
  }

  void Reset()
  {
    iArmed = false;
    iCompleted = false;
  }

  /**
   * True only when the collector is armed, not yet completed and allowed to finish. Any id in
   * aPlaceIDs that equals a place of interest blocks completion: with places {"p1","p2"} and ids
   * ["p3","p2"] the result is false.
   */
  boolean ReconsiderCompleted(WF_TWFInstance aWFInstance, WF_TWFTokenHandler aTokHandler, ArrayList aPlaceIDs)
  {
    if (!IsArmed())
    {
      return false;
    }

    if (IsCompleted())
    {
      return false;
    }

    if(iPOIs == null)
      {
        // basic collector; if here in non-final state, 
        // this can only be because something went wrong on the producing end.
        return true;
      }

    boolean retval = true;

    Iterator it = aPlaceIDs.iterator();
    // The outer loop stops after the first blocking id.
    while (retval && it.hasNext())
    {
      String placeId = (String) it.next();

      for (int i = 0; i < iPOIs.length; i++)
      {
        if (placeId.equals(iPOIs[i]))
          retval = false;
      }

    }

    if (retval)
    {
      // Also collect waiting tokens, and if one present, 
      // then consider collection not completed.
      ArrayList<String> states=new ArrayList<String>(2);
      states.add("F");
      // Tokens in state "F" at the input place, named ID + "@Inp", still count as pending.
      ArrayList<WF_TWFToken> tks=CollectTokens2(aTokHandler,aWFInstance,getID()+"@Inp",states);
      if(tks != null && tks.size() > 0)
      {
        retval=false;
      }
    }

    return retval;
  }

  /**
   * Only arms the collector and sets sFlagNoExecedEv on the execution; the token is not consumed
   * here.
   */
  public void Execute(WF_TTaskExecution aTke)
  {
    aTke.setFlag(WF_TTaskExecution.sFlagNoExecedEv);
    SetArmed();
  }

  /**
   * Checking and setting the completed flag inside this synchronized method lets completion run
   * only once; later calls return false. The join token goes back through aDetachedTks for the
   * caller to store.
   */
  synchronized boolean WhenCompleted(WF_TTaskExecution aTke, ArrayList<WF_TWFToken> aDetachedTks)
  {
    if (IsCompleted())
      return false;
    SetCompleted();
    WF_TWFToken tk = aTke.getWFToken();

    WF_TWFInstance wf = tk.getWF();
    sLogger.debug("WhenCompleted for " + getID() + " in WF " +wf.getID());
    WF_TWFTokenHandler tkh = tk.getWFTokenHandler();

    ArrayList<WF_TWFToken> tks = CollectTokens2(tkh,wf,tk.getPlaceID(),iStates);

    // construct join token but do not put it in memory yet.
    WF_TWFToken nTk = ConstrFeedBackJoinToken(aTke, tks, null);

    // Link the collector's token to the join token
    tk.setIDForParent(nTk.getID());

    // Hand the join token back to the caller
    aDetachedTks.add(nTk);

    String ch = "OK";
    // The outcome becomes "Error" only when fail-on-errors is set and the workflow has errors.
    if (isFailOnErrors() && HasErrors(tkh, wf))
    {
      ch = "Error";
    }
    // With no collected tokens no result data is registered, but the join token is still handed
    // back.
    if (tks != null)
    {
      if(iGrouped)
      {
        RegisterResultTokenData(aTke, tks, ch);
      }
      else
      {
        RegisterResultTokenDataNonGrouped(aTke, tks, ch);
      }
    }

    tk.setConsumed();
    return true;
  }

  /**
   * Only the first token found at the input place is checked: locked means armed, consumed means
   * completed, and anything else leaves both flags as they are.
   */
  synchronized void WhenReActivated(WF_TWFTokenHandler aTkHandler, WF_TWFInstance aWFInstance)
  {
    sLogger.debug("WhenReActivated for " + getID() + " in WF " +aWFInstance.getID());
    // correcting/completing state.

    WF_TWFInstance.TPlace pl = aWFInstance.iNet.FindPlace(getID(),"@Inp");

    ArrayList<WF_TWFToken> tks = CollectTokens2(aTkHandler,aWFInstance,pl.getID(),iStates);
    if(tks != null && tks.size() > 0)
    {       
      Iterator<WF_TWFToken> it=tks.iterator();
      if(it.hasNext())
      {
        WF_TWFToken tok= it.next();
        if(tok.isLocked())
        {
          SetArmed();
        }
        else if (tok.isConsumed())
        {
          // Could completion tokens have been removed?
          // Hopefully not, or retrigger will end up in stall ...
          SetCompleted();
        }
      }
    }

    if (IsCompleted())
    {
      sLogger.debug(getID() + ":all data has been collected.");
    }
    else
    {
      if (IsArmed())
      {
        sLogger.debug(getID() + ":(still) waiting for data (some data has been collected already.)");
      }
      else
      {
        sLogger.debug(getID() + ":(still) waiting for data (nothing collected yet).");
      }
    }

  }

}
