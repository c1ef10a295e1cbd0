/*
 * Routing rule that compares a numeric time value with one stored bound and matches when the value
 * is later (greater) or earlier (smaller). toXML writes the operator and the bound into a
 * numericrule element and hands it to the parent's toXML. fromXML reads them back after the parent
 * has read its own part. valueComplies parses the incoming value's text as a long, so any
 * non-numeric input does not match.
 */
package com.dorviza.wf.route;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WCWF_TRouteDateRule extends WFR_TRouteRule
{
    public enum Operators
    {
        RD_LATER,
        RD_EARLIER
    }

    /**
     * A new rule starts as RD_LATER, but fromXML falls back to RD_EARLIER when no op child exists.
     */
    private Operators mOperator = Operators.RD_LATER;
    private long mValue1;

    public WCWF_TRouteDateRule(WFR_TRouteAttribute inAttribute)
    {
        super(inAttribute);

        // Java applies the field initializers above once super returns, so they are already set
        // when this runs.
        initAfterConstruction();
    }

    public void setOperator(Operators inOperator)
    {
        mOperator = inOperator;
    }

    public Operators getOperator()
    {
        return mOperator;
    }

    public void setValue1(long inValue)
    {
        mValue1 = inValue;
    }

    public long getValue1()
    {
        return mValue1;
    }

    @Override
    public String getDefaultOutputName()
    {
        // The label is the operator sign followed by the bound: RD_LATER with 1000 gives "> 1000".
        switch (mOperator)
        {
            case RD_EARLIER:
                return "< " + mValue1;
            case RD_LATER:
                return "> " + mValue1;
            default:
                return super.getDefaultOutputName();
        }
    }

    @Override
    public Element toXML(Element inXML)
    {
        Element theNumericRuleNode = new Element("numericrule");
        {
            Element theOperator = new Element("op");
            // The enum constant name is stored so fromXML can restore it with valueOf.
            theOperator.setText(mOperator.name());
            theNumericRuleNode.addContent(theOperator);
        }
        {
            Element theValue1 = new Element("value_1");
            theValue1.setText(Long.toString(mValue1));
            theNumericRuleNode.addContent(theValue1);
        }
        return super.toXML(theNumericRuleNode);
    }

    @Override
    public void fromXML(Element xmlNode) throws DataConversionException
    {
        super.fromXML(xmlNode);

        // A missing op gives RD_EARLIER. An unknown name makes valueOf throw
        // IllegalArgumentException, which propagates.
        mOperator = Operators.RD_EARLIER;
        Element theOperatorNode = xmlNode.getChild("op");
        if (theOperatorNode != null)
        {
            mOperator = Operators.valueOf(theOperatorNode.getTextNormalize());
        }

        // A missing value_1 resets the bound to 0. Non-numeric text makes parseLong throw
        // NumberFormatException out of fromXML.
        mValue1 = 0;
        Element theValue1Node = xmlNode.getChild("value_1");
        if (theValue1Node != null)
        {
            mValue1 = Long.parseLong(theValue1Node.getText());
        }
    }

    @Override
    public boolean valueComplies(Object inValue)
    {
        // inValue must not be null; a NullPointerException here is raised outside the try block
        // and is not caught.
        String stringValue = inValue.toString();

        try
        {
            // The comparisons are strict. With bound 1000 and RD_EARLIER, "999" matches and "1000"
            // does not; "abc" reaches the catch and gives false.
            long time = Long.parseLong(stringValue);
            switch (mOperator)
            {
                case RD_EARLIER:
                    return time < mValue1;
                case RD_LATER:
                    return time > mValue1;
                default:
                    return false;
            }
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }
}
