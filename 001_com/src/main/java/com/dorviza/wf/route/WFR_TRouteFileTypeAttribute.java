/*
 * Routes on file type with enum rules whose choices are a sorted list of type names. The list
 * comes from the WFR_TRouteManager file system proxy when one is set, or from a fixed list
 * otherwise. It must be complete before initAfterConstruction creates the first rule. Every rule
 * shares this same list and shows its entries through the "filetype." localization keys.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Filter attribute for File Type
 */
public class WFR_TRouteFileTypeAttribute extends WFR_TRouteAttribute
{
/**
 * Filled once in the constructor. This initializer runs only after the base constructor, which is
 * why rule creation waits for initAfterConstruction.
 */
private ArrayList<String> mFileTypes = new ArrayList<String>();

public WFR_TRouteFileTypeAttribute()
{
	Loc.addDatabase("application");
	
	// Fill the supported file types from the file system, or use a default list without it
	try
	{
		if(WFR_TRouteManager.getFSProxy() == null)
		{
			mFileTypes.add("GRC");
			mFileTypes.add("GRS");
			mFileTypes.add("GRI");
			mFileTypes.add("GRQ");
			mFileTypes.add("GRA");
			mFileTypes.add("GRR");
			mFileTypes.add("GRT");
			mFileTypes.add("GRM");
			mFileTypes.add("GRT");
			mFileTypes.add("GRO");
			mFileTypes.add("GRZ");
			mFileTypes.add("IMP");
			mFileTypes.add("PS");
			mFileTypes.add("EPS");
			mFileTypes.add("PDF");
			mFileTypes.add("DCS");
			mFileTypes.add("BG_LC");
			mFileTypes.add("BG_CT");
			mFileTypes.add("BG_LP");
			mFileTypes.add("BG_JS");
			mFileTypes.add("TIFF_IT");
			mFileTypes.add("TIFF");
			mFileTypes.add("JFIF");
			mFileTypes.add("JPEG");
			mFileTypes.add("PSD");
			mFileTypes.add("CTD");
			mFileTypes.add("CDI_bitmap");
			mFileTypes.add("GRV");
			mFileTypes.add("TXT");
			mFileTypes.add("ZIP");
			mFileTypes.add("AI");
			mFileTypes.add("PICT");
			mFileTypes.add("PLA");
			mFileTypes.add("BG_PLA");
			mFileTypes.add("STA");
			mFileTypes.add("PAF");
			mFileTypes.add("TCP");
			mFileTypes.add("XML");
			mFileTypes.add("MLF");
			mFileTypes.add("BMP");
			mFileTypes.add("GIF");
			mFileTypes.add("CTI");
			mFileTypes.add("SIG");
			mFileTypes.add("ASS");
			mFileTypes.add("CSV");
			mFileTypes.add("PAG");
			mFileTypes.add("BG_RLD");
			mFileTypes.add("LEN");
			mFileTypes.add("ARD");
			mFileTypes.add("CF2");
			mFileTypes.add("EPF");
			mFileTypes.add("MFG");
			mFileTypes.add("JDF");
			mFileTypes.add("PDFN");
			mFileTypes.add("PDFSC");
			mFileTypes.add("PDFPLA");
			mFileTypes.add("PDFSTA");
			mFileTypes.add("PAFSC");
			mFileTypes.add("WRL");
			mFileTypes.add("RTL");
			mFileTypes.add("MJM");
			mFileTypes.add("PPF");
			mFileTypes.add("PPML");
			mFileTypes.add("ArtP");
		}
		else
		{
			BG_TList theSupportedTypes = WFR_TRouteManager.getFSProxy().SupportedFileTypes();
			for (int i = 0; i < theSupportedTypes.size(); i++) 
		    {
				// Each element is cast to String, so a non-string entry throws and drops into the
				// catch below.
				mFileTypes.add((String) theSupportedTypes.elementAt(i));
		    } 
		}
		
		// Sorting uses String order, so in the fixed list "AI" comes first and becomes the default
		// value of every new rule.
		Collections.sort(mFileTypes);
	}
	catch(Exception e)
	{
    	// On any failure, "PDF" is appended to whatever was already collected, so the rules always
    	// have at least one choice.
    	mFileTypes.add("PDF");
		e.printStackTrace();
	}
	
	initAfterConstruction();
}

@Override
public String getID()
{
	return "BS_TFileTypeRouter";
}

@Override
public String getName()
{
	return Loc.translate("route.att.filetype");
}

@Override
public WFR_TRouteRule getNewRule()
{
	// "filetype." is the prefix of the localization keys for the file types
	return new WFR_TRouteEnumRule(mFileTypes,this,"filetype.");
}
}
