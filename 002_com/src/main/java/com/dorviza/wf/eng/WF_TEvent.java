/*
 * Value object for one engine event: an operation code from the constants below, an event number,
 * and depending on the kind of event workflow, token and control element ids, an operation id and
 * state, an error message and one attached object. Three constructors cover workflow-level,
 * token-level and error events and leave the other fields null. Getters are public while the
 * setters are package-private, so only engine code can change an event.
 */
package com.dorviza.wf.eng;

public final class WF_TEvent
{
  /**
   * Engine-level operation codes.
   */
  public static final String sOpEngPPExc="PPExc";
  public static final String sOpEngBooted="Booted";
  
  /**
   * Workflow and token operation codes.
   */
  public static final String sOpWFTokenInErrorStop="ErrorStopTriggered";
  public static final String sOpWFTokenInPause="PauseTriggered";
  public static final String sOpWFUnPaused="UnPaused";
  public static final String sOpWFExecutingToken="TkExecing";
  public static final String sOpWFTokenProduced="TkProd";
  public static final String sOpWFTokenExecuted="TkExeced";
  public static final String sOpWFTokenRejected="TkRejected";
  public static final String sOpWFTokenStranded="TkStranded";
  
  public static final String sOpWFTokenHidden="TkHidden";
  
  public static final String sOpWFDeleted="WFDeleted";
  
  public static final String sOpWFOpCanceled = "WFOpCanceled";
  
  /**
   * Values for setOpState.
   */
  public static final String sOpStateRunning="R";
  public static final String sOpStateCompleted="C";
  
  private Long iNr; // dbase nr
  private String iOp; 
  private String iWFID;
  private String iTKID;
  private String iPCEID;
  private Object iData1;
  private String iOpId;
  private String iOpState;
  private String iErrorMsg;
  
  /**
   * Token and element ids stay null.
   */
  WF_TEvent(Long aEvtNr,String anOp,String aWFID)
  {
    iNr=aEvtNr;
    iOp=anOp;
    iWFID=aWFID;
  }
  
  WF_TEvent(Long aEvtNr,String anOp,String aWFID,String aTKID,String aPCEID)
  {
    iNr=aEvtNr;
    iOp=anOp;
    iWFID=aWFID;
    iTKID=aTKID;
    iPCEID=aPCEID;
  }
  
  /**
   * No workflow id is set; the exception object is stored as data1 and read back with getData1.
   */
  WF_TEvent(Long aEvtNr,String anOp,String anError, Object anEx)
  {
    iNr=aEvtNr;
    iOp=anOp;
    iErrorMsg=anError;
    iData1=anEx;   
  }

  void setData1(Object data1)
  {
    iData1=data1;
  }

  void setOpId(String oid)
  {
    iOpId=oid;
  }

  void setOpState(String oid)
  {
    iOpState=oid;
  }

  public String getOp()
  {
    return iOp;
  }

  public Long getNr()
  {
    return iNr;
  }

  public String getOpId()
  {
    return iOpId;
  }

  public String getOpState()
  {
    return iOpState;
  }

  public String getWFID()
  {
    return iWFID;
  }

  public String getErrorMsg()
  {
    return iErrorMsg;
  }
  
  public String getTKID()
  {
    return iTKID;
  }
  
  public String getPCEID()
  {
    return iPCEID;
  }

  public Object getData1()
  {
    return iData1;
  }
}
