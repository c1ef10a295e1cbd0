/*
 * Builds an automatic workflow node from an XML description. The constructor reads named menus, or
 * one default "parameters" menu, along with typed output channels. addParametersForMenu turns each
 * parameter element into a wrapper through the recursive getWrapper. For each menu, the names,
 * types and default values go into three parallel tables keyed by menu name. Enum choices and
 * radio sub-parameters go into shared tables created on first use.
 */
package com.dorviza.wf.ui.plugin.model;

import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.shared.WFEngineParameterWrapper;
import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;

import java.util.Hashtable;
import java.util.List;

import org.jdom.Element;

public class WCWF_TDefaultAutoNode extends WCWF_TWCAutoNode {

	/**
	 * These three tables share keys, and hold arrays of equal length for each menu; index i in
	 * each array describes the same parameter.
	 */
	private Hashtable<String, String[]> iMenuParameters = new Hashtable<String, String[]>();
	private Hashtable<String, Object[]> iMenuParametersDefaults = new Hashtable<String, Object[]>();
	private Hashtable<String, String[]> iMenuParametersClasses = new Hashtable<String, String[]>();
	private String[] iMenus;

	/**
	 * Enum choices are keyed by parameter name across all menus and radio options, so a repeated
	 * name keeps only the last list parsed.
	 */
	private Hashtable<String, String[]> iEnums;
	/**
	 * For each radio parameter name, this maps each option name to the parameters listed under
	 * that option.
	 */
	private Hashtable<String, Hashtable<String,WFEngineParameterWrapper[]>> iSubcomponents;

	public WCWF_TDefaultAutoNode(Element el, WCWF_IViewContext context) {
		super(context);

		Element menuRoot = el.getChild("menus");
		if (menuRoot != null) {
			@SuppressWarnings("unchecked")
			List<Element> menus = menuRoot.getChildren("menu");
			iMenus = new String[menus.size()];
			for (int i = 0; i < menus.size(); i++) {
				Element menu = menus.get(i);
				iMenus[i] = menu.getAttributeValue("name");
				addParametersForMenu(menu,iMenus[i]);
			}
		} else {
			// Without a <menus> element, the root element itself is read as the single menu named
			// "parameters".
			iMenus = new String[1];
			iMenus[0] = "parameters";
			addParametersForMenu(el,"parameters");
		}
		clearOutputChannels();
		Element outputRoot=el.getChild("outputs");
		if(outputRoot!=null) {
			@SuppressWarnings("unchecked")
			List<Element> outputs=outputRoot.getChildren("output");
			for (Element output : outputs) {
				WFE_TOutputChannel oc = new WFE_TOutputChannel();
				String name=output.getChildText("name");
				oc.setID(name);
				oc.setName(Loc.translate(name));
				// Integer.parseInt throws NumberFormatException if the type text is missing or not
				// a number. 0, 1 and 2 map to OK, WARNING and ERROR, and any other number sets no
				// type.
				int type=Integer.parseInt(output.getChildText("type"));
				switch(type) {
				case 1:oc.setType(WFE_TChannel.Type.WARNING);break;
				case 0:oc.setType(WFE_TChannel.Type.OK);break;
				case 2:oc.setType(WFE_TChannel.Type.ERROR);break;
				}
				addOutputChannel(oc);
			}
		}
	}
	
	private void addParametersForMenu(Element menuel,String menu) {
        String[] parameterKeys;
        String[] parameterTypes;
        Object[] parameterDefaults;
        
        Element paramRoot=menuel.getChild("parameters");
        if(paramRoot!=null) {
    		@SuppressWarnings("unchecked")
    		List<Element> parameters = paramRoot.getChildren("parameter");
        	parameterKeys=new String[parameters.size()];
        	parameterTypes=new String[parameters.size()];
    		parameterDefaults=new Object[parameters.size()];
    		
    		for (int i=0;i<parameters.size();i++) {
    			Element element=parameters.get(i);
    			WFEngineParameterWrapper wrap=getWrapper(element);
    			parameterKeys[i]=wrap.getName();
    			parameterTypes[i]=wrap.getType();
    			parameterDefaults[i]=wrap.getValue();

    		}
        } else {
        	// A menu without <parameters> still gets empty arrays, so the getters return
        	// length-zero arrays for it.
        	parameterKeys=new String[0];
        	parameterTypes=new String[0];
    		parameterDefaults=new Object[0];
        }
        // Putting an existing menu name again replaces its entry, so two menus with the same name
        // both read the later lists.
        iMenuParameters.put(menu,parameterKeys);
        iMenuParametersClasses.put(menu, parameterTypes);
        iMenuParametersDefaults.put(menu, parameterDefaults);
	}
	
	private WFEngineParameterWrapper getWrapper(Element element) {
		String pname = element.getChildText("name");
    	String ptype = element.getChildText("type");
    	Object pdefault=null;
    	Element typeElement=element.getChild("default");
		if(ptype.equals("Enum")) {
			try {
    	    	@SuppressWarnings("unchecked")
				List<Element> children = typeElement.getChildren("Enum");
    	    	String[] str=new String[children.size()];
    	    	for (int j=0;j<children.size();j++) {
    	    		Element child=children.get(j);
    	    		str[j]=child.getText();
    	    	}
    	    	if(iEnums==null) iEnums=new Hashtable<String, String[]>();
    	    	iEnums.put(pname, str);
    	    	// The first listed choice is the default. With no Enum children, the empty list is
    	    	// already stored, str[0] throws, the trace is printed and the default stays null.
    	    	pdefault=str[0];
    	    	
    	    } catch (Exception e) {
    	    	e.printStackTrace();
    	    }
		} else if(ptype.equals("radio")) {
			// The default is the <default> text if present, otherwise the first radio's name;
			// radios "a" and "b" with no default give "a".
			if(typeElement!=null) pdefault=typeElement.getText();
			Hashtable<String,WFEngineParameterWrapper[]> options=new Hashtable<String,WFEngineParameterWrapper[]>(); 
			@SuppressWarnings("unchecked")
			List<Element> radios=element.getChildren("radio");
			for(Element radio:radios) {
				String rname=radio.getChildText("name");
				if(pdefault==null) pdefault=rname;
				@SuppressWarnings("unchecked")
				List<Element> paramEls=radio.getChildren("parameter");
				WFEngineParameterWrapper[] params=new WFEngineParameterWrapper[paramEls.size()];
				for (int i=0;i<paramEls.size();i++) {
					Element paramEl=paramEls.get(i);
					// Nested parameters are parsed the same way, so their Enum and radio entries
					// also land in the shared tables.
					params[i]=getWrapper(paramEl);
				}
				options.put(rname,params);
			}
			if(iSubcomponents==null) iSubcomponents=new Hashtable<String, Hashtable<String,WFEngineParameterWrapper[]>>();
			iSubcomponents.put(pname, options);
		} else {
			// Other types need a <default> element. Boolean is true only for "true" ignoring case,
			// Number must parse as an int, and Data or any other type keeps the raw text.
			String type = typeElement.getText();
			if (ptype.equals("Boolean")) {
				pdefault = Boolean.parseBoolean(type);
			} else if (ptype.equals("Number")) {
				pdefault = Integer.parseInt(type);
			} else if (ptype.equals("Data")) {
				pdefault = type;
			} else {
				pdefault = type;
			}
		}
		return new WFEngineParameterWrapper(pname, ptype, pdefault);
	}
	/**
	 * Returns the default values of the menu at this index in iMenus, in the same order as
	 * getParameterKeys.
	 */
	public Object[] getParameterClasses(int menu) {
		return iMenuParametersDefaults.get(iMenus[menu]);
	}
	public String[] getParameterTypes(int menu) {
		return iMenuParametersClasses.get(iMenus[menu]);
	}
	public String[] getParameterKeys(int menu) {
		return iMenuParameters.get(iMenus[menu]);
	}
	public String[] getMenus() {
		return iMenus;
	}
	public String[] getEnum(String param) {
		return iEnums.get(param);
	}
	/**
	 * Translates each Enum choice through Loc, keeping getEnum's order; paramName must have been
	 * parsed as an Enum.
	 */
	public String[] getLocKeys(String paramName) {
		String[] retval=new String[iEnums.get(paramName).length];
		for (int i=0;i<iEnums.get(paramName).length;i++) {
			retval[i]=Loc.translate(iEnums.get(paramName)[i]);
		}
		return retval;
	}
	/**
	 * Returns the option-to-parameters map for a radio parameter name, or null when no radio was
	 * parsed or the name is unknown.
	 */
	public Hashtable<String,WFEngineParameterWrapper[]> getSubComponents(String option) {
		if(iSubcomponents!=null) return iSubcomponents.get(option);
		return null;
	}
}
