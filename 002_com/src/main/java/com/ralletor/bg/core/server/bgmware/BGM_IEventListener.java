package com.ralletor.bg.core.server.bgmware;

/**  BGMD Event Listener
 */
public interface BGM_IEventListener
{
	/** Handle BGMS Event
	 */
	void	HandleBGMEvent(BGM_TEvent anEvent);
}
