/*
 * Shared static hooks for a localizer and an image provider, read by the rest of the editor
 * through static methods. Both translate overloads return the key unchanged while no localizer is
 * set, so text resolved before setLocalizer is called stays untranslated.
 */
package com.dorviza.wf.editor2.loc;

public class WFE_TLoc
{

	private static WFE_ILocalizer sLoc = null;
	private static WFE_IImageProvider sImageProvider = null;

	// ----------------------------------------------------------
	static public void setLocalizer(WFE_ILocalizer pLocalizer)
	{
		sLoc = pLocalizer;
	}

	// ----------------------------------------------------------
	public static void setImageProvider(WFE_IImageProvider pImageProvider)
	{
		sImageProvider = pImageProvider;
	}

	// ----------------------------------------------------------
	static public String translate(String pLocID)
	{
		String res = pLocID;
		// Example: with no localizer, translate("wfedit.channel.OK") returns "wfedit.channel.OK".
		if(sLoc != null)
		{
			res = sLoc.translate(pLocID);
		}
		return res;
	}

	// ----------------------------------------------------------
	static public String translate(String pLocID, Object...pVariables)
	{
		String res = pLocID;
		if(sLoc != null)
		{
			res = sLoc.translate(pLocID, pVariables);
		}
		return res;
	}

	// ----------------------------------------------------------
	public static WFE_IImageProvider getImageProvider()
	{ return sImageProvider; }

}
