package com.ralletor.bg.core.server.ui.general.smartnames;

import java.awt.Color;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class SN_THTMLFormat extends Format
{
	 private SN_TModel iModel;
	 private String iTemplateColor="008000";	// Template Color (Green in HexaDecimal)

     public SN_THTMLFormat()
     {
     }

     public SN_THTMLFormat(SN_TModel inModel)
     {
         iModel=inModel;
     }

     public void setModel(SN_TModel inModel)
     {
     	iModel=inModel;
     }

     public void setTemplateForeground(Color inColor)
     {
     	if (inColor==null)
     		iTemplateColor= "008000"; //default to green
     	else
    		iTemplateColor= Integer.toHexString(inColor.getRGB() & 0xffffff);
     }

     /**
      * Only Strings are written. Any other object leaves inStringBuffer unchanged. A String
      * without templates, or formatted without a model, is appended as is.
      */
     public StringBuffer format(Object inObject, StringBuffer inStringBuffer, FieldPosition inFieldPosition)
     {
     	if (inObject instanceof String)
     	{
		    String lValue= (String)inObject;
		    if ( SmartName.ContainsTemplates( lValue))
		    {
        		if ( iModel != null)
        		{
    		    	int lStart = 0;

	            	StringBuffer lBuf= new StringBuffer();
		            lBuf.append("<html>");

		            // Find a template
		            int lTemplStart = lValue.indexOf("<", lStart);
		            int lTemplEnd = -1;
		            // Example: "Hi <name/>!" becomes "<html>Hi <font
		            // color=#...>GUI</font>!</html>", where GUI is the GUI string of the smartname
		            // "name".
		            while (lTemplStart >= 0)
		            {
	              		lTemplEnd = lValue.indexOf("/>", lTemplStart);

	              		if (lTemplEnd != -1)
	              		{
	              			// There can be templates inside templates; these cannot be translated to HTML properly and
			              	// have to be checked and discarded here. It is the responsibility of the end-user
			              	// to prevent such nesting of templates.
			              	int lNextTemplPos = lValue.indexOf("<", lTemplStart + 1);
			              	// In "<a <b/>" the outer "<" has no end of its own, so the scan
			              	// restarts at "<b" and "<a " is copied as plain text.
			              	if (lNextTemplPos != -1 && lNextTemplPos < lTemplEnd)
			              	{
			              		// Substitute begin and continue from next position
			              		lTemplStart = lNextTemplPos;
			                  	continue;
			              	}
	              		}
	              		else
	              		{
			              	// Break search if no end tag was found
			              	break;
	              		}

	              		// Append everything from current position up to start of the template
	              		if (lStart < lTemplStart)
	              		{
	              			lBuf.append(lValue.substring(lStart, lTemplStart));
	              		}

              			// Find the first space after template begin. If there is none, use the template end.
		                int lID = lValue.indexOf(' ', lTemplStart);
		                // The name ends at the first space or at "/>", whichever comes first. So
		                // "<date fmt/>" looks up "date".
		                if (lID < 0)
		                    lID = lTemplEnd;
		                else if (lID > lTemplEnd)
		                	lID = lTemplEnd;

		                // Extract the name between the begin and end positions
		                String lSName = lValue.substring(lTemplStart + 1, lID);
		                SmartName lSN = iModel.RetrieveSmartName(lSName);

		                //Assume HTML parsing - colored templates
		                lBuf.append("<font color=#" + iTemplateColor + ">");
		                try
		                {
		                    // Names unknown to the model are shown in brackets, for example
		                    // "[foo]".
		                    if ( lSN == null)
		                    {
		                        //Template found without there being a template for it.
		                        lBuf.append('[');
		                        lBuf.append(lSName    );
		                        lBuf.append(']');
		                    }
		                    else
		                    {
		                    	//Fill in the matching SmartName
		                    	lBuf.append( lSN.getGUIString() );
		                    }
		                }
		                catch ( Exception e)
		                {
		                	e.printStackTrace();
		                }
					    lBuf.append("</font>");

		                // Find the next template begin
		                lTemplStart = lValue.indexOf("<", lTemplEnd);
		                // Set next start position
		                lStart = lTemplEnd + "/>".length();
		            }

		            // Also covers text after an unterminated "<", which is copied unchanged once
		            // the loop breaks.
		            if (lStart < lValue.length())
		            {
		            	// Append remaining string after last template end
		            	lBuf.append(lValue.substring(lStart, lValue.length()));
		            }

		            lBuf.append("</html>");

			        String lTxt= lBuf.toString();
				    inStringBuffer.append(lTxt);
				    return inStringBuffer;
        		}
		    }

    		inStringBuffer.append(lValue);
		    return inStringBuffer;
    	}
    	return inStringBuffer;
     }

     public Object parseObject(String inString, ParsePosition inPos)
     {
         // Display only. Formatted HTML can never be parsed back.
         throw new UnsupportedOperationException();
     }
}
