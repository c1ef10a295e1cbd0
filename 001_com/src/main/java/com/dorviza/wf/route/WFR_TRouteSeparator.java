/*
 * An attribute with the fixed ID "SEP", a null name and no rule factory.
 */
package com.dorviza.wf.route;

class WFR_TRouteSeparator extends WFR_TRouteAttribute
{
	public String getID()
	{
		return "SEP";
	}

	public String getName()
	{
		return null;
	}

	public WFR_TRouteRule getNewRule()
	{
		return null;
	}
}
