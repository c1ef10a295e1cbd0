/*
 * Holds one parameter's name, type and value, keeping the value as an Integer for the "Number"
 * type and as a String for any other type. It writes the parameter as a <Parameter> element with
 * <Name> and <Value> children.
 */
package com.dorviza.wf.ui.plugin.model;

import org.jdom.Element;

/**
 * Wraps a single named, typed parameter value
 */
public class WCWF_TWCAutoNodeParameterWrapper {
	
	public static final String sParameter="Parameter";
	public static final String sParameterName="Name";
	public static final String sParameterValue="Value";
	public static final String sParameterTypeString="String";
	public static final String sParameterTypeInteger="Number";
	public static final String sParameterTypeEnum="Enum";

    /**
     * Integer gives "Number", String[] gives "Enum", and anything else, null included, gives
     * "String".
     */
    public static String getType(Object o) {
    	if(o instanceof Integer) return sParameterTypeInteger;
    	if(o instanceof String[]) return sParameterTypeEnum;
       	return sParameterTypeString;
    }

	private String iName;
	private Object iValue;
    private String iType;
	/**
	 * Type matching is case-sensitive; a "Number" parameter starts at 0 and every other type
	 * starts at the empty string.
	 */
	public WCWF_TWCAutoNodeParameterWrapper(String name, String type) {
		iName = name;
		iType = type;
		if(iType.equals(sParameterTypeInteger)) {
			iValue = Integer.valueOf(0);
		} else {
		    iValue = new String();
		}
	}
	
	public String getName() {
		return iName;
	}
	
	public String getType() {
		return iType;
	}
	
	public Object getValue() {
		return iValue;
	}

	/**
	 * For "Number", the text goes through Integer.parseInt, which throws NumberFormatException on
	 * text such as "abc"; other types keep the text as given.
	 */
	public void setValue(String iValue) {
		if(iType.equals(sParameterTypeInteger)) {
			this.iValue = Integer.parseInt(iValue);
		} else {
			this.iValue = iValue.toString();
		}
	}
	
	public void setType(String iType) {
		this.iType = iType;
	}
	
	public void setName(String iName) {
		this.iName = iName;
	}
	

    public Element toXML() {
        Element parameter = new Element(sParameter);
        Element pname = new Element(sParameterName);
        Element pvalue = new Element(sParameterValue);

        pname.setText(iName);
		if(iType.equals(sParameterTypeInteger)) {
		    pvalue.setText(Integer.toString(((Integer)iValue).intValue()));
		} else {
		    pvalue.setText(iValue.toString());
		}

        parameter.addContent(pname);
        parameter.addContent(pvalue);
        
        return parameter;
    }

}
