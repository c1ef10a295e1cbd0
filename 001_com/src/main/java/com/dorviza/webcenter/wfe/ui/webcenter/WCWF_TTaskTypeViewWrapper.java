/*
 * Lazily loaded view of a task type. Construction parses only the task type and the optional user.
 * The checklist, status list and specifications load on first access: GetTaskTypes.jsp is fetched
 * for this type id through the actions object, and the first child of the returned root is parsed.
 * Icons are fetched once and cached, and the built-in hand icons are used when loading fails.
 */
package com.dorviza.webcenter.wfe.ui.webcenter;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.webcenter.wfe.ui.WCWF_EException;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class WCWF_TTaskTypeViewWrapper implements Serializable
{
	WCWF_TTaskTypeWrapper iTaskType;
	WCWF_TUserWrapper iUser;
	WCWF_TTaskTypeCheckListWrapper iCheckList;
	WCWF_TTaskTypeStatusListWrapper iStatusList;
	WCWF_TTaskTypeSpecificationViewWrapper iSpecView;
	ImageIcon iSmallIcon;
	ImageIcon iBigIcon;
	/**
	 * Set only after updateWrapperFromXML finishes; while it is false, each lazy getter triggers
	 * another fetch.
	 */
	boolean complete = false;
	WCWF_TActions actions;
	
	@Override
	public String toString()
	{
		// iTaskType is null after the actions-only constructor, so toString then throws
		// NullPointerException.
		return iTaskType.getName();
	}
	
	public WCWF_TTaskTypeViewWrapper(WCWF_TActions actions)
	{
		this.actions = actions;
	}
	
	public WCWF_TTaskTypeViewWrapper(Element el, WCWF_TActions actions)
	{
		// Delegates first so actions is set before parsing.
		this(actions);
		iTaskType = new WCWF_TTaskTypeWrapper(el.getChild("wctask_type"), true);
		// the user can be deleted in which case we don't want to parse it.
		Element user = el.getChild("user");
		if(user != null)
		{
			iUser = new WCWF_TUserWrapper(user);
		}
	}
	
	public void updateWrapper()
	{
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("verbose", "1");
		params.put("loadicons", "0");
		// The type id comes from the already parsed task type, so iTaskType must be non-null here.
		params.put("tasktypeid", getTaskType().getID());
		
		// On a failed request the exception is only printed, complete stays false and the getters
		// return unfilled fields; a root with no children throws an uncaught
		// IndexOutOfBoundsException.
		try
		{
			Document doc = actions.getURLDocument("GetTaskTypes.jsp", params);
			Element el = (Element)doc.getRootElement().getChildren().get(0);
			updateWrapperFromXML(el);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
		} 
		catch (WCWF_EException e)
		{
			e.printStackTrace();
		}
	}
	
	public void updateWrapperFromXML(Element el)
	{
		iCheckList = new WCWF_TTaskTypeCheckListWrapper(el.getChild("task_type_checklist"));
		iStatusList = new WCWF_TTaskTypeStatusListWrapper(el.getChild("status_list")); 
		iSpecView = new WCWF_TTaskTypeSpecificationViewWrapper(el.getChild("specification_list"), actions); 
		// Set last, so an exception while parsing above leaves the wrapper incomplete.
		complete = true;
	}
	
	public boolean isComplete()
	{
		return complete;
	}
	
	public WCWF_TTaskTypeCheckListWrapper getCheckList()
	{
		if(!complete)
		{
			updateWrapper();
		}
		return iCheckList;
	}
	
	public WCWF_TTaskTypeStatusListWrapper getStatusList()
	{
		if(!complete)
		{
			updateWrapper();
		}
		return iStatusList;
	}
	
	public WCWF_TTaskTypeWrapper getTaskType()
	{
		return iTaskType;
	}
	
	public WCWF_TUserWrapper getUser()
	{
		return iUser;
	}
	
	public WCWF_TTaskTypeSpecificationViewWrapper getSpecs()
	{
		if(!complete)
		{
			updateWrapper();
		}
		return iSpecView;
	}
	
	public ImageIcon getImageIcon()
	{
		if(iBigIcon == null)
		{
			try
			{
				// The path is the task type's icon setting, passed unchanged.
				iBigIcon = actions.getImage(iTaskType.getIcon());
			}
			catch (IOException ex)
			{
				// Any IOException falls back to the built-in hand icon, which is then cached like
				// a loaded one.
				iBigIcon = new BG_TImageIcon("hand");
			}
		}
		return iBigIcon;
	}
	
	public ImageIcon getSmallImageIcon()
	{
		if(iSmallIcon == null)
		{
			try
			{
				String icon = iTaskType.getIcon();
				// An empty or missing icon setting goes straight to the small fallback icon.
				if (icon == null || icon.length() == 0)
				{
					throw new IOException();
				}
				// The path is built from the task type name, not from the icon setting; for
				// example, a type named Review loads /custom/workflow/Review_xs.png.
				iSmallIcon = actions.getImage("/custom/workflow/" + iTaskType.getName() + "_xs.png");
			}
			catch (IOException ex)
			{
				iSmallIcon = new BG_TImageIcon("hand_xs");
			}
		}
		return iSmallIcon;
	}
}
