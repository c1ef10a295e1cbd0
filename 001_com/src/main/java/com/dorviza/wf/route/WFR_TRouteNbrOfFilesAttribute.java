package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

// WFR_TRouteNbrOfFilesAttribute class: class that represents a number of files attribute
public class WFR_TRouteNbrOfFilesAttribute extends WFR_TRouteAttribute
	{
	//WFR_TRouteNbrOfFilesAttribute constructor
	public WFR_TRouteNbrOfFilesAttribute()
		{
		initAfterConstruction();
		}
		
	//getID method: get internal identifier of the attribute
	public String getID()
		{
		return "BS_TNbrOfFilesRouter";
		}

	//getName method: get the name of the attribute, will be displayed in the job ticket
	public String getName()
		{
		return Loc.translate("route.att.nbroffiles");
		}

	//getNewRule method: creates a new route rule for this attribute
	public WFR_TRouteRule getNewRule()
		{
		// Every rule compares the file count numerically. There are no settings beyond those of
		// the base class to save.
		return new WFR_TRouteNumericRule(this);
		}

	}
