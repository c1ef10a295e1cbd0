package com.dorviza.wf.eng;

/**
 * execution of an AndSplit process control element
 */
class WF_TAndSplit extends WF_TWFProcessControlElement
{
    WF_TAndSplit()
    {
        super( "andsplit" );
    }

    protected void Execute( WF_TTaskExecution theTke )
    {
        theTke.setFlag( WF_TTaskExecution.sFlagNoExecedEv );

        MoveTokenDataTo( theTke, "OK" );
        WF_TWFToken aTk = theTke.getWFToken();
        aTk.setConsumed();

        // tag the produced tokens with the id of this token, appended to any existing tag
        String aTag = aTk.getTag();
        // Tags build up across nested splits without a separator. For example, token "t7" with no
        // tag gives "t7", and with tag "t3" it gives "t3t7".
        if( aTag == null )
        {
            aTag = aTk.getID();
        }
        else
        {
            aTag = aTag + aTk.getID();
        }
        theTke.setTag( aTag );
    }
}
