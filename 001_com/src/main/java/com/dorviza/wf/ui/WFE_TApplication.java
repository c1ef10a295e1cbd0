/*
 * Descriptor of a workflow node type, holding its type key, icon name, localization key, category
 * and node class name, all set once by the constructor. Icons and localized strings are computed
 * on first request and cached. The small icon appends "_xs" to the icon name, and the category is
 * translated with a "taskgroups." prefix.
 */
package com.dorviza.wf.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

public class WFE_TApplication {

	private String iType;
	private String iIconName;
	private String iNameLocKey;
	private String iCategory;
	private String iWFNodeClassName;
	
	private BG_TImageIcon iIcon = null;
	private BG_TImageIcon iSmallIcon = null;
	private String iLocalizedName = null;
	private String iLocalizedCategory = null;

	/**
	 * Package-private, so only classes in this package can create instances.
	 */
	WFE_TApplication(String type, String iconname, String nameLocalizationKey, String category, String wfNodeClassName) {
		iType   = type;
		iIconName  = iconname;
		iNameLocKey = nameLocalizationKey;
		iCategory   = category;
		iWFNodeClassName = wfNodeClassName;
	}

	public String getType() {
		return iType;
	}

	public BG_TImageIcon getIcon() {
		if (iIcon == null) {
			iIcon = BG_TImageIcon.LoadImageFor(iIconName);
		}
		
		return iIcon; 
	}
	
	public BG_TImageIcon getSmallIcon() {
		if (iSmallIcon == null) {
			iSmallIcon = BG_TImageIcon.LoadImageFor(iIconName + "_xs");
		}
		
		return iSmallIcon; 
	}

	public String getLocalizedName() {
		if (iLocalizedName == null) {
			iLocalizedName = Loc.translate(iNameLocKey);
		}
		
		return iLocalizedName;
	}

	public String getCategory() {
		return iCategory;
	}

	public String getLocalizedCategory() {
		if (iLocalizedCategory == null) {
			iLocalizedCategory = Loc.translate("taskgroups."+iCategory);
		}
		
		return iLocalizedCategory;
	}

	public String getWFNodeClassName() {
		return iWFNodeClassName; 
	}
	
}
