/*
 * Task-specification router that chooses each new rule's kind from a value type and an optional
 * list of allowed values. A non-empty list gives an enum rule, NUMBER or FLOAT gives a numeric
 * rule, DATETIME gives a date rule, and anything else gives a string rule. Setting a different
 * type, or new allowed values with clearing, empties outputs and rules and rebuilds them via
 * initAfterConstruction. The type and values are saved under the filter element as type and rss/rs
 * children, after the base route's content.
 */
package com.dorviza.wf.route;

import com.dorviza.webcenter.wfe.shared.Loc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WCWF_TRouteTaskSpecAttribute extends WCWF_TWCBaseRoute
{
    /**
     * getNewRule matches these with equals. UNITS falls through to the string-rule branch.
     */
    public static final String sTypeUnits = "UNITS";
    public static final String sTypeDateTime = "DATETIME";
    public static final String sTypeFloat = "FLOAT";
    public static final String sTypeNumber = "NUMBER";
    public static final String sTypeText = "TEXT";

    private String mType = sTypeText;

    private ArrayList<String> mRestrictedSet = new ArrayList<String>();

    public String getID()
    {
        return "WCWF_TTaskSpecRouter";
    }

    public String getName()
    {
        return Loc.translate("router.workflowspec");
    }

    public String getLayoutClassName()
    {   return "com.dorviza.wf.ui.plugin.route.WCWF_TRouteTaskSpecAttributeLayout";
    }

    public String getType()
    {
        return mType;
    }

    public void setType(String inType)
    {
        // An unchanged type keeps the current rules and outputs. A null argument throws
        // NullPointerException.
        if(inType.equals(mType))
        {
            return;
        }
        mType = inType;

        // Both collections are emptied first so initAfterConstruction refills them with rules of
        // the new type.
        mOutputs.clear();
        mRules.clear();

        initAfterConstruction();
    }


    public void setRestrictedSet(ArrayList<String> inRestrictedSet,boolean clear)
    {
        // Clearing is forced while no allowed values exist yet, because no enum rules exist to
        // update.
        if(mRestrictedSet.size()==0) clear = true;
        // ArrayList.equals compares element by element in order, so a list with the same strings
        // in the same order changes nothing.
        if(inRestrictedSet.equals(mRestrictedSet))
        {
            return;
        }
        // The reference is kept as given, and the enum rules below receive the same list.
        mRestrictedSet = inRestrictedSet;

        if(clear)
        {
            mOutputs.clear();
            mRules.clear();

            initAfterConstruction();
        }
        else
        {
            // Without clearing, each enum rule gets the new values and re-initializes while
            // keeping its position; numeric, date and string rules stay as they are.
            Iterator<WFR_TRouteRule> theIter = mRules.iterator();
            while (theIter.hasNext())
            {
                WFR_TRouteRule rule = theIter.next();
                if(rule instanceof WFR_TRouteEnumRule)
                {
                    WFR_TRouteEnumRule theRule = (WFR_TRouteEnumRule) rule;
                    theRule.mEnums = inRestrictedSet;
                    theRule.initAfterConstruction();
                }
            }

        }

    }

    public ArrayList<String> getRestrictedSet()
    {
        return mRestrictedSet;
    }

    public void fromXML(Element xmlNode) throws DataConversionException
    {

        // A missing filter child makes this throw NullPointerException. A missing type child
        // leaves mType null, and getNewRule then returns a string rule unless allowed values
        // exist.
        Element filter = xmlNode.getChild("filter");
        mType = filter.getChildText("type");
        Element rss = filter.getChild("rss");

        // Without an rss element the allowed values from before stay in effect.
        if (rss != null)
        {
            List RS = rss.getChildren("rs");
            mRestrictedSet = new ArrayList<String>(RS.size());
            for (int i = 0; i < RS.size(); i++)
            {
                mRestrictedSet.add(((Element) RS.get(i)).getText());
            }
        }
        // Type and values are in place before super.fromXML, so getNewRule sees them if the parent
        // calls it.
        super.fromXML(xmlNode);
    }


    public Element toXML(Element theXMLNode)
    {
        // The filter child must have been added by super.toXML; if it is absent, filter is null
        // and addContent throws.
        super.toXML(theXMLNode);
        Element filter = theXMLNode.getChild("filter");

        Element theParameterKey = new Element("type");
        theParameterKey.setText(mType);
        filter.addContent(theParameterKey);

        // Written even when empty, as an rss element with no rs children.
        Element theRestrictedSet = new Element("rss");
        for(int i=0;i<mRestrictedSet.size();i++)
        {
           String object = mRestrictedSet.get(i);
           Element rs = new Element("rs");
           rs.setText(object);
           theRestrictedSet.addContent(rs);
        }

        filter.addContent(theRestrictedSet);

        return theXMLNode;
    }


    public WFR_TRouteRule getNewRule()
    {
        if (mType != null)
        {
            // The allowed-values check comes first: a DATETIME attribute with values [X] gets an
            // enum rule, not a date rule.
            if ((mRestrictedSet != null) && !mRestrictedSet.isEmpty())
            {
                return  new WFR_TRouteEnumRule(mRestrictedSet,this,"");
            }
            else if(mType.equals(sTypeNumber) || mType.equals(sTypeFloat)        )
            {
                return  new WFR_TRouteNumericRule(this);
            }
            else if(mType.equals(sTypeDateTime))
            {
                return  new WCWF_TRouteDateRule(this);
            }
            else
            {
                WFR_TRouteStringRule theStringRule = new WFR_TRouteStringRule(this);

                // Case sensitivity is taken from the first rule, keeping new string rules
                // consistent with existing ones.
                if (getRulesCount() > 0)
                {
                    if (getRule(0) instanceof WFR_TRouteStringRule)
                    {
                        theStringRule.setCaseSensitive(((WFR_TRouteStringRule) getRule(0)).getCaseSensitive());

                    }
                }
                return theStringRule;

            }
         }

        return new WFR_TRouteStringRule(this);
    }
}
