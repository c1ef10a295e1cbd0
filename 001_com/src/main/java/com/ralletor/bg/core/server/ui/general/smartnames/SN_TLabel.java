/*
 * A JLabel that routes its text through an SN_THTMLFormat, so text with templates becomes colored
 * HTML once a model is set, while other text shows unchanged.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import java.awt.Color;

import javax.swing.JLabel;

public class SN_TLabel extends JLabel
{
   private SN_THTMLFormat iHTMLFormat;

   public SN_TLabel()
   {
       iHTMLFormat = new SN_THTMLFormat();
   }

   public SN_TLabel(SN_TModel inModel)
   {
       iHTMLFormat = new SN_THTMLFormat(inModel);
   }

   public void SetModel(SN_TModel inModel)
   {
       iHTMLFormat.setModel(inModel);
   }

   public void setText(String inTxt)
   {
       // The JLabel superconstructor calls setText before iHTMLFormat is assigned, so that early
       // text is set unformatted.
       if (iHTMLFormat == null)
       {
           super.setText(inTxt);
           return;
       }

       super.setText(iHTMLFormat.format(inTxt));
   }

   /**
    * Sets the template foreground color. The default is green(008000);
    * setting null restores that default.
    * @param inColor
    */
   public void setTemplateForeground(Color inColor)
   {
   	iHTMLFormat.setTemplateForeground(inColor);
   }
}
