/*
 * A control element that splits one token's data into several "OK" outputs. A token filter for the
 * data's producer type may handle the token first, and then no split is done; otherwise the data
 * handler for that type splits it. The token is consumed in every case, including when it carries
 * no data.
 */
package com.dorviza.wf.eng;

import java.util.ArrayList;

import org.apache.log4j.Logger;

class WF_TDataSplitter extends WF_TWFProcessControlElement
{
  private static Logger sLogger=Logger.getLogger(WF_TDataSplitter.class);
  
  WF_TDataSplitter()
  {
    super("datasplitter");
  }
  
  protected void Execute(WF_TTaskExecution aTke)
  {
    aTke.setFlag(WF_TTaskExecution.sFlagNoExecedEv);    
    
    WF_TWFToken tk = aTke.getWFToken();    
    WF_TWFTokenData tkData=tk.getData();

    if(tkData != null)
    {
      String execType=tkData.getProducerType();
      // The execution takes the type of whatever produced the data.
      aTke.setExecType(execType);
      
      boolean rt=false;
      WF_ITokenFilter filter=getTokenFilter(aTke);
      if(filter!=null)
      {
              ArrayList<WF_TWFToken> tks=new ArrayList<WF_TWFToken>(2);
              tks.add(tk);
              // True means the filter handled the token and no split is done.
              rt=filter.Filter(aTke,tks);
      }
      
      if(!rt)
      {
        
        WF_ITokenDataHandler tkDH=aTke.getTokenDataHandler();
        Object[] tkds=null;
        if(tkDH!=null)
        {
          tkds=tkDH.Split(tkData);
        }
        else
        {
          sLogger.error("no TokenDataHandler for <"+execType+">");
        }
        
        // A missing handler or a null split result produces no outputs.
        if(tkds!=null)
        {
          aTke.addOutDataArr("OK",tkds);
        }
      }
    }      
    tk.setConsumed();
  }

}
