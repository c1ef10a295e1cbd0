/*
 * Describes one kind of workflow node that can be offered: its type key, icon, name localization
 * key, category, help topic, enabled and visible flags, and the class name used for the node. All
 * values are fixed at construction. The icon, small icon, localized name and localized category
 * are each resolved on first request and cached in fields, so later calls return the same object.
 */
package com.dorviza.wf.ui;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;

import java.io.IOException;

import javax.swing.ImageIcon;

public class WCWF_TApplication {

	private String iType;
	private String iIconName;
	private String iNameLocKey;
	private String iCategory;
	private String iWFNodeClassName;
	/**
	 * Starts as null, but every constructor overwrites it, and the shorter constructors pass an
	 * empty string.
	 */
	private String iDescription = null;
	private String iHelpTopic;
	private boolean isEnabled;
	private boolean isVisible;

	/**
	 * Both icons stay null until the matching getter first runs. After that the cached icon is
	 * returned and the image is never reloaded.
	 */
	private ImageIcon iIcon = null;
	private ImageIcon iSmallIcon = null;
	private String iLocalizedName = null;
	private String iLocalizedCategory = null;
	private WCWF_TActions iActions;

	public WCWF_TApplication(String type, String iconname, String nameLocalizationKey, String category, String wfNodeClassName, WCWF_TActions actions) {
		// Delegates with an empty description and help topic, and with enabled and visible both
		// true.
		this(type,iconname,nameLocalizationKey,category,wfNodeClassName,"","",true,true, actions);
	}
	
	public WCWF_TApplication(String type, String iconname, String nameLocalizationKey, String category, String wfNodeClassName, String helptopic, WCWF_TActions actions) {
		this(type,iconname,nameLocalizationKey,category,wfNodeClassName,"",helptopic,true,true,actions);
	}

	public WCWF_TApplication(String type, String iconname, String nameLocalizationKey, String category, String wfNodeClassName, String desc, String helptopic, boolean enabled, boolean visible, WCWF_TActions actions) {
		iType   = type;
		iIconName  = iconname;
		iNameLocKey = nameLocalizationKey;
		iCategory   = category;
		iWFNodeClassName = wfNodeClassName;
		iDescription = desc;
		isEnabled    = enabled;
		isVisible    = visible;
		iActions          = actions;
		iHelpTopic   = helptopic;
	}

	public String getDescription() {
		return iDescription;
	}

	public String getHelpTopic() {
		return iHelpTopic;
	}

	public String getType() {
		return iType;
	}

	public ImageIcon getIcon() {
		if (iIcon == null) {
			try {
				// Names beginning with "/" are fetched through the shared actions object. Any
				// other name is loaded as a named image icon.
				if (iIconName.startsWith("/")) {
					iIcon = iActions.getImage(iIconName);
				} else {
					iIcon = new BG_TImageIcon(iIconName); 
				}
			} catch (IOException ex) {
				// On an IOException the failure is printed and a "start-point" icon is cached
				// instead, so the lookup is not retried.
				System.out.println("Can't find "+iIconName);
				iIcon = new BG_TImageIcon("start-point");
			}
		}
		
		return iIcon; 
	}
	
	/**
	 * Unlike getIcon, a plain name gets "_xs" appended, e.g. "wf_construct_fork" loads
	 * "wf_construct_fork_xs". A "/" path loads the same image as the large icon.
	 */
	public ImageIcon getSmallIcon() {
		try {
			if (iSmallIcon == null) {
				if (iIconName.startsWith("/")) {
					iSmallIcon = iActions.getImage(iIconName);
				} else {
					iSmallIcon = new BG_TImageIcon(iIconName + "_xs");
				}
			}
		} catch (IOException ex) {
			// Same fallback as getIcon, but nothing is printed.
			iSmallIcon = new BG_TImageIcon("start-point");
		}
		return iSmallIcon; 
	}

	public String getLocalizedName() {
		if (iLocalizedName == null) {
			// Loc.translate runs once per object, and the first result is kept.
			iLocalizedName = Loc.translate(iNameLocKey);
		}
		
		return iLocalizedName;
	}

	public String getCategory() {
		return iCategory;
	}

	public String getLocalizedCategory() {
		if (iLocalizedCategory == null) {
			// The category is prefixed before lookup, e.g. "wfconstructs" is translated as
			// "taskgroups.wfconstructs".
			iLocalizedCategory = Loc.translate("taskgroups."+iCategory);
		}
		
		return iLocalizedCategory;
	}

	public String getWFNodeClassName() {
		return iWFNodeClassName; 
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isVisible() {
		return isVisible;
	}
	
}
