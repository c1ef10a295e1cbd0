/*
 * Document-name router that adds one flag to the base route's parameter key and string rules:
 * whether the file extension takes part in the name comparison. The flag is saved as an
 * includeextension element with text TRUE or FALSE and is restored from the filter child in
 * fromXML.
 */
package com.dorviza.wf.route;

import com.dorviza.webcenter.wfe.shared.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WCWF_TRouteDocumentName extends WCWF_TWCBaseRoute
{
    /**
     * Package-private, and false until set or loaded.
     */
    boolean mIncludeExtensionInComparison;

    public String getLayoutClassName()
    {
        return "com.dorviza.wf.ui.plugin.route.WCWF_TRouteDocumentFileNameLayout";
    }

    public String getID()
    {
        return "WCWF_TDocumentNameRouter";
    }


    public String getName()
    {
        return Loc.translate("router.documentname");
    }


    public boolean getIncludeExtension()
    {
        return mIncludeExtensionInComparison;
    }

    public void setIncludeExtension(boolean inInclude)
    {
        mIncludeExtensionInComparison = inInclude;
    }

    public void fromXML(Element xmlNode) throws DataConversionException
    {
        super.fromXML(xmlNode);
        // The flag is reset first, so a node without filter or includeextension leaves it false.
        // Only the exact text TRUE (after whitespace normalization) sets it, so "true" stays
        // false.
        mIncludeExtensionInComparison = false;
        Element theAttributeNode = xmlNode.getChild("filter");
        if (theAttributeNode != null)
        {
            Element theIncludeExtension = theAttributeNode.getChild("includeextension");
            if (theIncludeExtension != null)
            {
                if (theIncludeExtension.getTextNormalize().equals("TRUE"))
                {
                    mIncludeExtensionInComparison = true;
                }
            }
        }
    }

    public Element toXML(Element theXMLNode)
    {
        // The flag is appended to whatever element super.toXML returns, the same element the base
        // route adds its parameter element to.
        Element theAttributeNode = super.toXML(theXMLNode);

        Element theIncludeExtension = new Element("includeextension");
        theIncludeExtension.setText(mIncludeExtensionInComparison?"TRUE":"FALSE");
        theAttributeNode.addContent(theIncludeExtension);

        return theAttributeNode;
    }

}
