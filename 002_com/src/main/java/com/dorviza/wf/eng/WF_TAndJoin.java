package com.dorviza.wf.eng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * execution of an AndJoin process control element
 * runs when 1 or more tokens enter one of its input places
 */
class WF_TAndJoin extends WF_TWFProcessControlElement
{
    WF_TAndJoin()
    {
        super( "andjoin" );
        // The flag is set before the lists exist, and the capacity of 20 is only an initial size;
        // both lists grow as needed.
        iIsCollecting = true;
        iArmed = new ArrayList<String>( 20 );
        iCompletedTags = new ArrayList<String>( 20 );
    }

    /**
     * Set the place of interest
     */
    protected void setPlaceOfInterest( String thePOI )
    {
        iPOI = thePOI;
    }

    synchronized boolean IsActive()
    {
        // This class only ever adds to iArmed, so once any tag is armed the join stays active.
        return iArmed.size() > 0;
    }

    private synchronized boolean IsArmed( String theTag )
    {
        return iArmed.contains( theTag );
    }

    private synchronized void SetArmed( String theTag )
    {
        // The contains check keeps each tag at most once, so re-arming a tag after a restart or a
        // repeated token is harmless.
        if( !iArmed.contains( theTag ) )
        {
            iArmed.add( theTag );
        }
    }

    private synchronized boolean IsCompleted( String theTag )
    {
        return iCompletedTags.contains( theTag );
    }

    private synchronized void SetCompleted( String theTag )
    {
        // Kept duplicate-free like iArmed; a completed tag is never removed here.
        if( !iCompletedTags.contains( theTag ) )
        {
            iCompletedTags.add( theTag );
        }
    }

    /**
     * Whether to construct a grouping token when collecting
     */
    void setGrouped( boolean theGrouped )
    {
        iGrouped = theGrouped;
    }

    /**
     * Get the list of armed tags
     */
    ArrayList<String> getActiveTags()
    {
        // Returns the live list, not a copy, so callers see later arming and read it outside this
        // object's lock.
        return iArmed;
    }

    protected String getOperationId( WF_TWFToken theTk )
    {
        String aTag = theTk.getTag();
        
        // For example, join "aj1" with tag "t3t7" gives "aj1-tag-t3t7". A null tag yields
        // "aj1-tag-null" through string concatenation.
        return getID() + "-tag-" + aTag;
    }

    protected void Execute( WF_TTaskExecution theTke )
    {
        theTke.setFlag( WF_TTaskExecution.sFlagNoExecedEv );
        
        WF_TWFToken aTk = theTke.getWFToken();
        String aTag = aTk.getTag();

        // An untagged token cannot be matched with its siblings, so it is passed straight through
        // on "OK" and consumed instead of being armed.
        if( aTag == null )
        {
            sLogger.warn( getID() + " received an untagged token ??!!" );
            MoveTokenDataTo( theTke, "OK" );
            aTk.setConsumed();
        }
        else
        {
            SetArmed( aTag );
        }
    }

    /**
     * Check whether an armed, not yet completed tag can be considered completed
     */
    boolean ReconsiderCompleted( String theTag, ArrayList thePlaceIds )
    {
        // when the tag is unknown, its not handled correctly => false
        boolean anAreTagCompleted = false;
        if( !IsArmed( theTag ) )
        {
            return anAreTagCompleted;
        }
        
        // when already complete, do nothing
        if( IsCompleted( theTag ) )
        {
            return anAreTagCompleted;
        }
        // From here, an empty place list counts as completed.
        anAreTagCompleted = true;
        
        // completed only when every given place is the place of interest
        Iterator aIter = thePlaceIds.iterator();
        String aPlaceId;
        while( anAreTagCompleted && aIter.hasNext() )
        {
            aPlaceId = (String)aIter.next();
            // A single place other than the place of interest is enough to keep the tag open.
            anAreTagCompleted = aPlaceId.equals( iPOI );
        }        
        return anAreTagCompleted;
    }

    /**
     * Collect incoming tokens having the same tag and from all
     * input connectors into one token and subsequent produced token
     * @param  theTkE                      the task execution
     * @param  theCons                     receives the produced grouping token
     * @param  theTag                      the tag to set on the task execution
     * @return false when this already ran for the tag, true otherwise
     */
    synchronized boolean WhenCompleted( WF_TTaskExecution theTkE, ArrayList<WF_TWFToken> theCons, String theTag )
     {
        boolean anAreTagCompleted = true;
        WF_TWFToken aTk = theTkE.getWFToken();
        WF_TWFInstance aWF = aTk.getWF();
        
        String aTag = aTk.getTag();
        // Uses the token's own tag; theTag is only copied onto the task execution at the end.
        if( IsCompleted( aTag ) )
        {
            sLogger.debug( "WhenCompleted for " + getID() + " ALREADY ran for tag " + aTag );        
            anAreTagCompleted = false;
        }
        else
        {
            // Marked completed before collecting, so a repeated call for the same tag returns
            // false even if this run fails later.
            SetCompleted( aTag );
            sLogger.debug( "WhenCompleted for " + getID() + " for tag " + aTag );        
        
            WF_TWFTokenHandler aTkH = aTk.getWFTokenHandler();
            ArrayList aTks = CollectTokens( aTkH, aWF, aTk.getPlaceID(), aTag );
            
            if( iGrouped )
            {
                // group all collected tokens TO A SINGLE TOKEN
                WF_TWFToken aNTk = ConstrFeedBackJoinToken( theTkE, aTks, aTag );
            
                // Links the consumed input token to the new grouping token as its parent.
                aTk.setIDForParent( aNTk.getID() );
            
                theCons.add( aNTk );
            }
            
            // register the resulting token data, only when there actually were collected tokens
            String aCh = "OK";
            if( isFailOnErrors() && HasErrors( aTkH, aWF ) )
            {
                aCh = "Error";
            }
            // The grouping token is still added when nothing was collected; only the registration
            // of result data is skipped.
            if( aTks != null )
            {
                if( iGrouped )
                {
                    RegisterResultTokenData( theTkE, aTks, aCh );
                }
                else
                {
                    RegisterResultTokenDataNonGrouped( theTkE, aTks, aCh ); 
                }
            }
        
            theTkE.setTag( theTag );
            aTk.setConsumed();
        }
        return anAreTagCompleted;
    }

     /**
     * Restores the armed and completed tags after a restart.
     * All input tokens of the involved AJ are retrieved.
     * Regarding the state of the token, it is decided if the tag is in progress (locked) or
     * done (consumed)
     *
     * @param  theTkH                     the token handler
     * @param  theWF                      the WF
     */
    synchronized void WhenReActivated( WF_TWFTokenHandler theTkH, WF_TWFInstance theWF )
    {
        sLogger.debug( "WhenReActivated for " + getID() + " in WF " + theWF.getID() );
        
        // find the input place of this transition
        WF_TWFInstance.TPlace aPl = theWF.iNet.FindPlace( getID(), WF_IPersistencyProvider.sInpCh );
        
        // get all incoming tokens regardless of their tag
        ArrayList aTks = CollectTokens( theTkH, theWF, aPl.getID(), null );
       
        if( aTks != null && aTks.size() > 0 )
        {
            Iterator aIter = aTks.iterator();
            WF_TWFToken aTok;
            while( aIter.hasNext() )
            {
                aTok = (WF_TWFToken)aIter.next();
                // A locked token means its tag is still in progress; a consumed one means the tag
                // is done. Tokens in any other state restore nothing, and locked takes precedence.
                if( aTok.isLocked() )
                {
                    SetArmed( aTok.getTag() );
                }
                else if( aTok.isConsumed() )
                {
                    SetCompleted( aTok.getTag() );
                }
            }
        }
    }

    /**
     * Get a vector with the incoming tokens for a given token.
     */
    protected Vector<String> getCollectedIds( WF_TWFToken theToken )
    {
        return super.getCollectedIds( theToken );
    }

    private static Logger sLogger = Logger.getLogger( WF_TAndJoin.class );
    private ArrayList<String> iArmed;
    private String iPOI;
    private boolean iGrouped = true;
    private ArrayList<String> iCompletedTags;
}
