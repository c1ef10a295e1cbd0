/*
 * Holds one named, typed workflow parameter and moves it to and from a JDOM parameter element. The
 * type tag set at construction decides how setValue(String) parses text and how toXML writes the
 * value. A parameter element with nested children becomes a name-to-value Map, and toXML writes
 * such a Map back in the same nested shape.
 */
package com.dorviza.webcenter.wfe.shared;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class WFEngineParameterWrapper {

    private String iName;
    private Object iValue;
    private String iType;

    /**
     * Maps a Java value to its type tag, e.g. Integer 5 gives "Number". Any other class, including
     * Long and null, falls through to the String tag.
     */
    public static String getType(Object o) {
        if (o instanceof Integer) {
            return WFEngineConstants.sParameterTypeInteger;
        } else if (o instanceof String[]) {
            return WFEngineConstants.sParameterTypeEnum;
        } else if (o instanceof Date) {
            return WFEngineConstants.sParameterTypeDate;
        } else if (o instanceof Boolean) {
            return WFEngineConstants.sParameterTypeBoolean;
        } else {
            return WFEngineConstants.sParameterTypeString;
        }
    }

    public WFEngineParameterWrapper(String name, String type, Object defaultValue) {
        iName = name;
        iType = type;
        iValue = defaultValue;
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
     * When the element has children, each child's Name and Value texts go into a LinkedHashMap,
     * which keeps their order; a repeated name keeps the later value. Otherwise, empty text leaves
     * the current value, such as the constructor default, in place.
     */
    public void setValuefromXML(Element v) {
        List<Element> children = v.getChildren();
        if (!children.isEmpty()) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Element c : children) {
                String name = c.getChildText(WFEngineConstants.sParameterName);
                String value = c.getChildText(WFEngineConstants.sParameterValue);
                map.put(name, value);
            }
            iValue = map;
        } else {
            String value = v.getText();
            if (!value.equals("")) {
                setValue(value);
            }
        }
    }

    public void setValue(Object o) {
        iValue = o;
    }

    /**
     * String arguments resolve to this overload at compile time, not setValue(Object). Under the
     * Number tag, "12" becomes Integer 12, while "1.5" throws NumberFormatException.
     */
    public void setValue(String v) throws NumberFormatException {
        if (iType.equals(WFEngineConstants.sParameterTypeInteger)) {
            iValue = Integer.parseInt(v);
        } else if (iType.equals(WFEngineConstants.sParameterTypeBoolean)) {
            iValue = Boolean.parseBoolean(v);
        } else {
            iValue = v.toString();
        }
    }

    public void setType(String iType) {
        this.iType = iType;
    }

    public void setName(String iName) {
        this.iName = iName;
    }

    public Element toXML() {
        Element parameter = new Element(WFEngineConstants.sParameter);
        Element pname = new Element(WFEngineConstants.sParameterName);
        Element pvalue = new Element(WFEngineConstants.sParameterValue);
        pname.setText(iName);
        // Under the Number tag a non-Integer value such as a Long throws ClassCastException; it is
        // caught and printed, so the value element is written empty.
        if (iType.equals(WFEngineConstants.sParameterTypeInteger)) {
            try {
                pvalue.setText(iValue != null ? Integer.toString((Integer) iValue) : "");
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        } else if (iValue instanceof String) {
            pvalue.setText((String) iValue);
        } else if (iValue instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> parameters = (Map<String, String>) iValue;
            for (Map.Entry<String, String> subParameter : parameters.entrySet()) {
                Element subP = new Element(WFEngineConstants.sParameter);
                Element subPName = new Element(WFEngineConstants.sParameterName);
                Element subPValue = new Element(WFEngineConstants.sParameterValue);
                subPName.setText(subParameter.getKey());
                subPValue.setText(subParameter.getValue());
                subP.addContent(subPName);
                subP.addContent(subPValue);
                pvalue.addContent(subP);
            }

        } else {
            pvalue.setText(iValue != null ? iValue.toString() : "");
        }

        parameter.addContent(pname);
        parameter.addContent(pvalue);
        return parameter;
    }
}
