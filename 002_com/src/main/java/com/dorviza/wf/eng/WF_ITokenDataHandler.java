package com.dorviza.wf.eng;

import org.w3c.dom.Element;

/**
 * A generic model for a token data handler
 * Each Submitter or action can be bound to a certain token data handler or a customer specific handler
 * It is up to a specific implementation if / how data must be transformed as it gets moved
 * or filesystem resources need to be cleaned by e.g. the last consumer ...
 *
 */
public abstract class WF_ITokenDataHandler
{

   /**
    * Protected constructor
    */
   protected WF_ITokenDataHandler ()
   {
   }

   /**
    * Split (if needed) a token data into multiple objects
    * Usefull when the data of a token arrives at merge or join
    * and the activity at hand can only take 1 item as input
    * When multiple objects are returned, the first is mapped on the initial token data object and each consecutive object is mapped
    * on the tokens that arrive later on.
    * @param  theData   token data obj
    * @return           the split objects
    */
   public abstract Object[] Split (WF_TWFTokenData theData);

   /**
    * The data path's type
    * @return   a string identifying the type of data
    */
   public abstract String getTokenDataType ();

   /**
    * Parse the token data in the status report and reconstruct the Token Data object
    * 
    * @param theTkHandle the element holding the TokenHandle
    * @return the token data as an object
    */
   public abstract Object ParseReportTokenData (Element theTkHandle);

   /**
    * Mark (insert at proper place or update) a status report node for the finished (successfully or not) token
    *
    * @param theStatus the Resource node to modify
    * @param theTk     the token that ended
    * @return true in case status report was modified in a sensible way, false when the token won't be mentioned in the report
    */
   public abstract boolean InsertReportEntry (Element theStatus, WF_TWFToken theTk);

   /**
    * Clone data of a token. By default, no explicit cloning is performed. Typically a token data handler would rewrite this and
    * perform some operation on e.g. the file name(s) such that 2 subsequent tokens wouldnt unintentionally interfere with one another
    * @param theTk the token for which the data needs to be cloned
    * @return                            the cloned data
    */
   public Object CloneTokenData (WF_TWFToken theTk)
   {
      // A null result means no clone was made. WF_TAutoTransition then falls back to the token's
      // own data object, so the next token shares it with the consumed one. Handlers whose data
      // refers to resources such as files should override this and return an independent copy, so
      // two subsequent tokens do not interfere with each other.
      return null;
   }

}
