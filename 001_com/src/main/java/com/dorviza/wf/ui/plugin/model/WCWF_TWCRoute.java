/*
 * Models a routing node whose rules, outputs and parameter key live in a route manager.
 * publishOutputs rebuilds the output channels from the active route attribute whenever that state
 * is loaded or replaced. The manager's state is saved in the workflow XML as a separate resource
 * referenced from the action element, and fromXML reads it back the same way. A T_TName built on
 * first use supplies localized values for the tooltip.
 */
package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.templatenames.T_EIncompatibleTypeException;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.route.WCWF_TRouteManager;
import com.dorviza.wf.route.WCWF_TWCBaseRoute;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteManager;
import com.dorviza.wf.route.WFR_TRouteOutput;
import com.dorviza.wf.ui.plugin.param.WCWF_TWCRouteParamPanel;

import java.util.ArrayList;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WCWF_TWCRoute extends WCWF_TWCAutoNode {

	/**
	 * Field initializers run after super(context) returns, so the manager receives whatever the
	 * superclass has set in iContext.
	 */
	private WFR_TRouteManager mRouteManager = new WCWF_TRouteManager(iContext);
	private T_TName iTName;

	public WCWF_TWCRoute(WCWF_IViewContext context) {
		super(context);
		// Until publishOutputs runs, the node has only the Error channel.
		clearOutputChannels();
		WFE_TOutputChannel theErrorChannel = new WFE_TOutputChannel();
		theErrorChannel.setType(WFE_TChannel.Type.ERROR);
		theErrorChannel.setName(Loc.translate("route.outputs.error"));
		theErrorChannel.setID("Error");
		addOutputChannel(theErrorChannel);
	}

    @Override
    public T_TName getTName() {
      // The T_TName is built once and cached, so later calls return the same object.
      if (iTName == null) {
        iTName = new T_TName();
        iTName.SetDebugLevel(1);
        addProjectAttributesToTname(iTName);
        addSpecificationToTname(iTName);

        addAttributesToTname(iTName, false);
        addFileNamesToTname(iTName);

        // we now have a T_TNAme that contains the data that we
        // can edit. Add the localized properties
        String [] keys = iTName.GetAllKeys();
        // Replaces each key's value with its localized text; a key that throws is printed and left
        // unchanged.
        for (int j = 0; j < keys.length; j++) {
            String key = keys[j];
            try {
				iTName.SetValue(key, iTName.GetLocalised(key));
			} catch (T_ENoSuchKeyException e) {
				e.printStackTrace();
			} catch (T_EIncompatibleTypeException e) {
				e.printStackTrace();
			}
        }
    }
    return iTName;
  }

    private static String restrictString(String str) {
    	// Strings over 15 characters are cut to 15 and given "...", so a 20-character name becomes
    	// 18 characters.
    	if(str.length()>15) {
    		str = str.substring(0, 15)+"...";
    	}
    	return str;
    }
    
    public void updateTooltip() {
    	this.setToolTipText(getToolTipText());
    }
    
    public String getToolTipText() {
    	// Each parameter row becomes "key: value", with rows separated by <br>. If reading the
    	// rows throws, the HTML keeps what was appended so far and is still closed.
    	String retval = "<html>";
    	try {
    		String [][] params = getParameterValues();
    		for (int i = 0; i < params.length; i++) {
    			String key = params[i][0];
    			String value = params[i][1];
    			if (i!=0) retval += "<br>";
    			retval += key + ": " + value;
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	retval += "</html>";
    	return retval;
    }

    public String[][] getParameterValues() { 
    	WCWF_TWCBaseRoute attr = (WCWF_TWCBaseRoute)mRouteManager.getActiveAttribute();
    	String name = Loc.translate("router.tag");
    	String namevalue = attr.getName();

    	name=restrictString(name);
    	namevalue=restrictString(namevalue);
    	
    	String valuetag = Loc.translate("Tag");
    	String value = attr.getParameterKey();
    	if(value.equals("")) {
    		value=null;
    	} else {
    		String tmpvalue=Loc.translate(value);
        	// Loc returning the key unchanged means it has no translation, so the key is resolved
        	// through the T_TName. If that throws, the untranslated key is shown.
        	if(value.equals(tmpvalue)) {
        		try {
					tmpvalue=getTName().ResolveKey(value);
				} catch (T_ENoSuchKeyException e) {
					e.printStackTrace();
				}
         	}
    		value=tmpvalue;
    	    valuetag=restrictString(valuetag);
    	    value=restrictString(value);
    	}
    	// The result has one row for the name, and a second row only when a parameter key exists.
    	String[][] retval = new String[value==null?1:2][2];

    	retval[0] = new String[]{name, namevalue};
    	if(value!=null) {
    		retval[1] = new String[]{valuetag, value};
    	}

    	return retval;
    }

    public String getIDBase() {
    	return "genPropertyFilter";
    }
    
    /**
     * Creates the output channels based on the outputs included in the current route attribute
     */
	public void publishOutputs() {
		ArrayList<WFE_TOutputChannel> theNodeOutputs = new ArrayList<WFE_TOutputChannel>();
		ArrayList<String> theOutputIDs = new ArrayList<String>();
		WFR_TRouteAttribute theAtt = mRouteManager.getActiveAttribute();
		// Rules are walked in order, and each distinct output ID yields one channel, skipping
		// Error and IDs without a matching output. For example, rule outputs A, Error, A, B give
		// channels A, B, Error.
		for (int rule = 0; rule < theAtt.getRulesCount(); rule++) {
			String theOutputID  = theAtt.getRule(rule).getOutputID();
			
			// Do not add the Error output here (it is added last)
			if(!theOutputID.equals("Error") && !theOutputIDs.contains(theOutputID)) {
				WFR_TRouteOutput theOutput = theAtt.getOutputWithID(theOutputID);
				if(theOutput != null) {
					WFE_TOutputChannel theOutputNode = new WFE_TOutputChannel();
					theOutputNode.setName(theOutput.getName());
					theOutputNode.setID(theOutput.getID());
					// The type is mapped by enum constant name, so valueOf throws
					// IllegalArgumentException if the text names no WFE_TChannel.Type constant.
					theOutputNode.setType(WFE_TChannel.Type.valueOf(theOutput.getType().toString()));
					
					theNodeOutputs.add(theOutputNode);
					theOutputIDs.add(theOutputID);
				}
			}
		}
		
		// Now add the Error output
		WFE_TOutputChannel theOutputNode = new WFE_TOutputChannel();
		// The attribute must define an output with ID "Error", because its name, ID and type are
		// read here with no null check.
		theOutputNode.setName(theAtt.getOutputWithID("Error").getName());
		theOutputNode.setID(theAtt.getOutputWithID("Error").getID());
		theOutputNode.setType(WFE_TChannel.Type.valueOf(theAtt.getOutputWithID("Error").getType().toString()));
		
		theNodeOutputs.add(theOutputNode);
		setOutputChannels(theNodeOutputs);
	}
	
	public Element toXML(WFE_IResourceManager resourceManager) {
		Element retval = super.toXML(resourceManager);		
		Element xmlAction = retval.getChild("action");
		xmlAction.setAttribute("class", "bsroute");

		Element xmlUIImpl = new Element("uiImpl");
		xmlUIImpl.setText(this.getClass().getName());
		xmlAction.addContent(xmlUIImpl);

		Element xmlSrvImpl = new Element("srvImpl");
		xmlSrvImpl.setText("com.dorviza.wf.srv.plugin.bs.task.BS_TGenPropertyFilter");
		xmlAction.addContent(xmlSrvImpl);

		Element xmlResourceRef = new Element("resourceref");
		xmlAction.addContent(xmlResourceRef);

		Element xmlResource = new Element("resource");
		// The manager's state goes into a separate resource, and only the key returned by
		// addResource is written in resourceref; fromXML follows that key back.
		xmlResource = mRouteManager.toXML(xmlResource);
		String resourceRef = resourceManager.addResource(this, xmlResource);
		xmlResourceRef.setText(resourceRef);

		return retval;
	}

	public void fromXML(Element xmlNode, WFE_IResourceManager resourceManager) {
		super.fromXML(xmlNode, resourceManager);
		
		Element xmlAction = xmlNode.getChild("action");
		String resourceRef = xmlAction.getChildText("resourceref");
		Element xmlResource = resourceManager.getResource(resourceRef);

		try {
			mRouteManager.fromXML(xmlResource);
			// Outputs are republished only when loading succeeds; a DataConversionException is
			// printed and leaves the channels as they were.
			publishOutputs();
		} catch (DataConversionException e) {
			e.printStackTrace();
		}		
	}
	
	public String getParamPanelClassName() {
		return WCWF_TWCRouteParamPanel.class.getName();
	}

	public WFR_TRouteManager getRouteManager() {
		// Serializes and reloads the manager's own state, then returns that same instance.
		Element xmlResource = new Element("resource");
		xmlResource = mRouteManager.toXML(xmlResource);
		try {
			mRouteManager.fromXML(xmlResource);
		} catch (DataConversionException e) {
			e.printStackTrace();
		}
		return mRouteManager;
	}

	public void setRouteManager(WFR_TRouteManager inRouteManager) {
		Element xmlResource = new Element("resource");
		// The argument's state is loaded through XML, so mRouteManager stays the same object. The
		// outputs are then rebuilt and a visibleParams change is fired.
		xmlResource = inRouteManager.toXML(xmlResource);
		try {
			mRouteManager.fromXML(xmlResource);
		} catch (DataConversionException e) {
			e.printStackTrace();
		}
		publishOutputs();
		Object oldValue = getVisibleParams();
		firePropertyChange("visibleParams", oldValue, getVisibleParams());
	}
}
