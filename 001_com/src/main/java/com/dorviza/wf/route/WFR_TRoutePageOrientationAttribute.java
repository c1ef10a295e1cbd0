/*
 * A routing attribute whose rules test a page orientation against a fixed list of three values;
 * each new rule is an enum rule built from that list.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.ArrayList;

public class WFR_TRoutePageOrientationAttribute  extends WFR_TRouteAttribute
{
	/**
	 * The constructor fills this list before calling initAfterConstruction, so it is complete
	 * before getNewRule can build a rule from it.
	 */
	ArrayList<String> mOrientations = new ArrayList<String>();
	
	public WFR_TRoutePageOrientationAttribute()
	{
		mOrientations.add("portrait");
		mOrientations.add("landscape");
		mOrientations.add("square");
		initAfterConstruction();
	}
	public String getID()
	{
		return "BS_TPageOrientationRouter";
	}

	public String getName()
	{
		return Loc.translate("route.att.pageorientation");
	}

	public WFR_TRouteRule getNewRule()
	{
		return new WFR_TRouteEnumRule(mOrientations, this, "route.ori.");
	}        

}
