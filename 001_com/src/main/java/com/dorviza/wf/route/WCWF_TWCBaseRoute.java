/*
 * Common base for these routers. It adds a free-text parameter key, saved as a parameter element,
 * and keeps case sensitivity uniform across its string rules. New rules are string rules that copy
 * case sensitivity from the first rule.
 */
package com.dorviza.wf.route;

import org.jdom.DataConversionException;
import org.jdom.Element;

public abstract class WCWF_TWCBaseRoute extends WFR_TRouteAttribute
{
    /**
     * Empty by default; fromXML resets it to empty before reading.
     */
    private String mParameterKey = new String();

    public WCWF_TWCBaseRoute()
    {
        // Runs during construction, before subclass field initializers, so any overridden method
        // reached from here sees those subclass fields still null.
        initAfterConstruction();
    }

    public abstract String getLayoutClassName();

    public boolean getCaseSensitiveCompare()
    {
        // Case sensitivity is read from the first rule only. The result is false when there are no
        // rules or the first rule is not a string rule.
        if (getRulesCount() > 0)
        {
            if (getRule(0) instanceof WFR_TRouteStringRule)
            {
                return ((WFR_TRouteStringRule) getRule(0)).getCaseSensitive();
            }
        }
        return false;
    }

    public void setCaseSensitiveCompare(boolean inCCCompare)
    {
        // Every string rule is updated and other kinds are skipped, so getCaseSensitiveCompare
        // afterwards agrees.
        for (int i = 0; i < getRulesCount(); i++)
        {

            WFR_TRouteRule theRule = getRule(i);
            if (theRule instanceof WFR_TRouteStringRule)
            {
                ((WFR_TRouteStringRule) theRule).setCaseSensitive(inCCCompare);
            }
        }
    }


    public String getParameterKey()
    {
        return mParameterKey;
    }

    public void setParameterKey(String inParameterKey)
    {
        mParameterKey = inParameterKey;
    }

    public WFR_TRouteRule getNewRule()
    {
        WFR_TRouteStringRule theStringRule = new WFR_TRouteStringRule(this);

        if (getRulesCount() > 0)
        {
            if (getRule(0) instanceof WFR_TRouteStringRule)
            {
                theStringRule.setCaseSensitive(((WFR_TRouteStringRule) getRule(0)).getCaseSensitive());

            }
        }
        return theStringRule;
    }

    public Element toXML(Element theXMLNode)
    {
        // fromXML looks for parameter under the filter child, so reading it back depends on the
        // parent returning that element.
        Element theAttributeNode = super.toXML(theXMLNode);
        Element theParameterKey = new Element("parameter");
        theParameterKey.setText(mParameterKey);
        theAttributeNode.addContent(theParameterKey);
        return theAttributeNode;
    }

    public void fromXML(Element xmlNode) throws DataConversionException
    {
        super.fromXML(xmlNode);
        // Reset so a node without filter or parameter yields an empty key rather than the old one.
        mParameterKey = new String();
        Element theAttributeNode = xmlNode.getChild("filter");
        if (theAttributeNode != null)
        {
            Element theParameterKey = theAttributeNode.getChild("parameter");
            if (theParameterKey != null)
            {
                mParameterKey = theParameterKey.getText();
            }
        }

    }
}
