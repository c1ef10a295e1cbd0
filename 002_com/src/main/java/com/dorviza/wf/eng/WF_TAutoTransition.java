/*
 * Forwards a token's data, cloned by the token data handler or else taken as is, to a configured
 * input channel of a configured next PCE, then consumes the token; the ASAP flag is carried over
 * to the task execution.
 */
package com.dorviza.wf.eng;

/**
 * execution of an AutoTransition process control element
 */
class WF_TAutoTransition extends WF_TWFProcessControlElement
{
    WF_TAutoTransition()
    {
        super( "autotransition" );
    }

    void setTo( String thePCEID )
    {
        iToPCEID = thePCEID;
    }

    void setToInpCh( String theInpCh )
    {
        iToInpCh = theInpCh;
    }

    protected void Execute( WF_TTaskExecution theTke )
    {
        theTke.setFlag( WF_TTaskExecution.sFlagNoExecedEv );
        WF_TWFToken aTk = theTke.getWFToken();
        
        WF_TWFTokenData aTkData = aTk.getData();
        // Null when the token carries no data.
        theTke.setExecType( aTkData != null ? aTkData.getProducerType() : null );
        
        // let the handler clone the data if there is one
        WF_ITokenDataHandler aTkdH = theTke.getTokenDataHandler();
        Object aData = null;
        if( aTkdH != null )
        {
            aData = aTkdH.CloneTokenData( aTk );
        }
        if( aData == null )
        {
            // fall back to the token's own data
            aData = aTkData != null ? aTkData.getData() : null;
        }
        theTke.addOutData( iToInpCh, aData );
        
        // An ASAP token also sets the WaitProcessedW1 flag on the execution.
        if( aTk.isFlagSet( WF_TWFToken.sFlagHandleAsap ) )
        {
            theTke.setFlag( WF_TTaskExecution.sFlagHandleAsap );
            theTke.setFlag( WF_TTaskExecution.sFlagWaitProcessedW1 );
        }
        aTk.setNxtPCEID( iToPCEID );
        aTk.setConsumed();
    }

    private String iToPCEID;
    /**
     * Defaults to the special input-channel id, so output addresses all input places unless
     * setToInpCh overrides it.
     */
    private String iToInpCh = WF_IPersistencyProvider.sInpCh;
}
