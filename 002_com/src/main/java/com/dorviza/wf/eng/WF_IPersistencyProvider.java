package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Observer;

/**
 * Workflow Persistency Provider interface
 * To be implemented by classes that are to be used to persist WF-elements such as WF, WF tokens and triggers
 */

public interface WF_IPersistencyProvider
{
   /** special place id used for addressing all input places */       
   public static String sInpCh = "@Inp";

   /** special place id used for all places */       
   public static String sAllPlaces = "allPlaces";
   
   /** special place id used for all non input places */       
   public static String sAllNonInputPlaces = "%" + sInpCh;
   
   /**
    * Get a WF specified by the wfId
    * @param wfId  the WF id
    * @return the WF object will get constructed and returned or null if wfId is unknown
    * @exception Exception for unrecoverable errors
    */
   public WF_TWFWrapper FetchWF( String wfId ) throws Exception;
   
   /**
    * Delete a WF specified by the wfId
    * @param wfId         the WF id
    * @exception Exception for unrecoverable errors
    */
   public void DeleteWF( String wfId ) throws Exception;

   /**
    * Save a WF object
    * @param wf             WF to save
    * @exception Exception for unrecoverable errors
    */
   public void SaveWF( WF_TWFWrapper wf ) throws Exception;

   /**
    * Updates the state of a given WF in persistent storage
    * @param wfId              WF Id 
    * @param state                New WF state
    * @exception Exception for unrecoverable errors
    */
   public void UpdateWFState( String wfId, boolean state ) throws Exception;
   
   /**
    * Updates the document of a given WF in persistent storage
    * @param wfId              WF Id 
    * @param doc                The new document
    * @exception Exception for unrecoverable errors
    */
   public void UpdateWFDoc( String wfId, byte[] doc ) throws Exception;
   
   /**
    * Fetch a token
    * @param wfTkId          wf token id
    * @return                WF Token object or null in case it does not exists
    * @exception Exception for unrecoverable errors
    */
   public WF_TWFTokenWrapper FetchToken( String wfTkId ) throws Exception;
   
   /**
    * Store a token
    * @param t          token to store
    * @exception Exception for unrecoverable errors
    */
   public void InsertToken( WF_TWFTokenWrapper t ) throws Exception;
   
   /**
    * Update a tokens consumed state (and all its children)
    * @param wftkId     WF Token Id
    * @param state         token state
    * @exception Exception for unrecoverable errors
    */
   public void UpdateTokenState( String wftkId, String state ) throws Exception;

   /**
    * Update token flags
    * @param wftkId     WF Token Id
    * @param flags      flags to be set
    * @exception Exception for unrecoverable errors
    */
   public void UpdateTokenFlags( String wftkId, int flags ) throws Exception;
    
    /**
     * Update the state attribute of all the tokens of the specified WF
     * that are positioned in a certain place
     * @param wfId             the WF to consider
     * @param placeId        all tokens of this place should be updated
     * @param fromState    only tokens in this state will be considered
     * @param toState       the state to be set for these tokens
     * @exception Exception for unrecoverable errors
     */
    public void UpdateTokensStateInPlace(String wfId, String placeId, String fromState, String toState ) throws Exception;
       
   /**
    * Delete a WF and all resp. tokens marked consumed specified by the wfId
    * @param wfId          the WF id
    * @exception Exception for unrecoverable errors
    */
   public void DeleteTokens( String wfId ) throws Exception;
   
   /**
    * Store triggers for the WF
    * @param wfId         WF ID
    * @param temporary  whether or not triggers are temporary
    * @param armedTriggers  the triggers to store
    * @exception Exception for unrecoverable errors
    */
   public void AddTriggers( String wfId, String temporary, ArrayList armedTriggers ) throws Exception;
   
   /**
    * Removes triggers specified by triggersToRemove
    * @param triggersToRemove  a list of triggers to remove
    * @exception Exception for unrecoverable errors
    */
   public void RemoveTriggers( ArrayList triggersToRemove ) throws Exception;
   
   /**
    * Removes triggers of the WF specified by WF Id
    * @param wfId  WF Id
    * @exception Exception for unrecoverable errors
    */
   public void RemoveTriggers( String wfId ) throws Exception;
      
   /**
    * Disarm triggers specified by triggersToDisarm
    * @param triggersToDisarm   a list of triggers to disarm
    * @exception Exception for unrecoverable errors
    */
   public void DisarmTriggers( ArrayList triggersToDisarm ) throws Exception;
   
   /**
    * Iterate over all triggerIds and notify the observer with each trigger specified by trIds
    * @param o                  the observer
    * @param trIds            identifiers of the triggers
    * @exception Exception for unrecoverable errors
    */
   public void IterateTriggerIds( Observer o, ArrayList trIds ) throws Exception;
   
   /**
    * Iterate over all triggers of a WF and notify the observer with each triggerId
    * @param o                the observer
    * @param wfId  WF Id
    * @exception Exception for unrecoverable errors
    */
   public void IterateTriggersForWF( Observer o, String wfId ) throws Exception;
      
   /**
    * Iterate over all triggers of a token and notify the observer with each specified trigger
    * @param o                    the observer
    * @param tkId                 token Id
    * @param triggerTypeTimeout   Iterate over all triggers of the WF if it has timers (= won't use tkId)
    * @exception Exception for unrecoverable errors
    */
   public void IterateTokenTriggers( Observer o, 
                                     String tkId, 
                                     boolean triggerTypeTimeout ) throws Exception;

    /**
     * Iterate over all place Id's of a WF and notify the observer with each place id
     * @param o                the observer
     * @param wfId  WF Id
     * @param placeId    the place to iterate over or allPlaces to fetch all
     * @exception Exception for unrecoverable errors
     */
    public void IterateActivePlaceIds( Observer o, 
                                       String wfId, String placeId ) throws Exception;

    /**
     * Iterate over all tokens of a place and notify the observer
     * @param o                the observer
     * @param wfId  WF Id
     * @param states      filtered on tokens in these states
     * @param placeId    the place to iterate over or allPlaces to fetch all
     * @exception Exception for unrecoverable errors
     */
   public void IterateTokensOfPlace( Observer o, 
                                     String wfId, 
                                     String states[], 
                                     String placeId ) throws Exception;
   
    /**
     * Iterate over all tokens of a WF and notify the observer with each token marked with the given mark
     * @param o                the observer
     * @param wfId  WF Id
     * @param mark          mark to check
     * @exception Exception for unrecoverable errors
     */
   public void IterateMarkedTokens( Observer o, String wfId, String mark ) throws Exception;

   /**
     * Iterate over all tokens of a WF and notify the observer with each token in the given state
    * @param o                the observer
    * @param wfId  WF Id
    * @param tkState      filtered on tokens in this state
     * @exception Exception for unrecoverable errors
    */
   public void IterateTokensInState( Observer o, 
                                     String wfId, 
                                     String tkState ) throws Exception;   
   
    /**
     * Iterate over all WF Ids and notify the observer with each WF Id
     * of all WF's without tokens in their PCE attribute
     * @param o                the observer
     * @exception Exception for unrecoverable errors
     */
   public void IterateWFsWithoutTokens( Observer o ) throws Exception;   
}
