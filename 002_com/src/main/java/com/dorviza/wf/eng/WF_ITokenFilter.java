package com.dorviza.wf.eng;

import java.util.ArrayList;

/**
 * Interface for all token filters
 * Examples of filtered out tokens are tokens that aren't apt for the given EC and tokens that
 * should not be considered such as tokens having special characteristics like e.g. a hold
 */

public interface WF_ITokenFilter
{   
   /**
    * Filter the set of tokens and return the one to be further considered for the token filter's resource/task exec      
    * @param  theTE                      the task execution
    * @param  theTks                     the tokens to filter
    * @return true in case there are tokens left in the arraylist, false otherwise
    */ 
   boolean Filter( WF_TTaskExecution theTE, ArrayList theTks );
   
   /**
    * Set the resource associated 
    *  @param  theRes                     the associated WF resource
    */ 
   void setResource( WF_TWFResource theRes );
}
