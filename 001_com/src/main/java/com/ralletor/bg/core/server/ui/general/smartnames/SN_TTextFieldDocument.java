/*
 * Keeps a Swing styled document in step with an ordered list of pieces, each a plain String or a
 * SmartName. The visible text is the pieces joined, with each SmartName shown by its GUI string,
 * while getModelString writes each SmartName as template markup between the begin and end
 * delimiters. Text coming through insertString or setText is checked for illegal characters, then
 * parsed: markup whose name the SN_TModel resolves becomes a SmartName piece, and anything else
 * stays plain text. addSmartName, DoInsertString and remove each walk the list with a running
 * offset to find the piece at a document position, then update both the list and the document so
 * they stay aligned. The caret and selection helpers use the same walk to snap positions to whole
 * SmartName spans.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

public class SN_TTextFieldDocument extends DefaultStyledDocument{

	private String 						iTemplateBegin = "<";
	private String 						iTemplateEnd = "/>";
	private Vector<Character>			iIllegalCharacters = new Vector<Character>();
	/**
	 * Pieces in document order. A document offset is found by summing piece lengths, with each
	 * SmartName counted by the length of its GUI string.
	 */
	private Vector						iString;
	/**
	 * Template pieces get a green foreground. Plain pieces share the same font but get no colour.
	 */
	private SimpleAttributeSet			iAttrTemplate;
	private SimpleAttributeSet			iAttrString;
	/**
	 * When false, insertString also rejects input whose delimiters or square brackets are
	 * unbalanced.
	 */
	private boolean						iAllowTemplChars = true;
	private SN_TModel					iModel;

	SN_TTextFieldDocument(SN_TModel model, boolean allowtemplatecharacters)
	{
		iModel = model;
		iString = new Vector();
		iAttrTemplate = new SimpleAttributeSet();
		iAttrString = new SimpleAttributeSet();

		// The look and feel's label font is used for size and family, so the text matches labels
		// until setFont changes it.
		Font fnt = UIManager.getFont("Label.font");
		StyleConstants.setForeground(iAttrTemplate, new Color(0, 128, 0));
		StyleConstants.setFontSize(iAttrTemplate, fnt.getSize());
		StyleConstants.setFontFamily(iAttrTemplate, fnt.getFamily());
		StyleConstants.setFontSize(iAttrString, fnt.getSize());
		StyleConstants.setFontFamily(iAttrString, fnt.getFamily());


		iAllowTemplChars = allowtemplatecharacters;
	}


	public void setTemplateBegin(String inTemplateBegin)
	{
		iTemplateBegin = inTemplateBegin;
	}
	public void setTemplateEnd(String inTemplateEnd)
	{
		iTemplateEnd = inTemplateEnd;
	}



	public void DefineIllegalCharacters(char[] illegalchars)
	{
		iIllegalCharacters.removeAllElements();
		for (int i=0; i<illegalchars.length; i++)
			iIllegalCharacters.addElement(new Character(illegalchars[i]));
	}
	public char[] getIllegalCharacters()
	{
		char[] retval = new char [iIllegalCharacters.size()];
		for (int i=0; i<retval.length; i++)
			retval[i] = iIllegalCharacters.get(i).charValue();
		return retval;
	}

	/**
	 * The markup is captured before clear empties the list, and setText then parses it again, so
	 * each SmartName is looked up in the model afresh.
	 */
	void Recall()
	{
		String t = getModelString();
		clear();
		setText(t);
	}

	public void clear()
	{
		// The length comes from the piece list rather than getLength, and remove(0, len) clears
		// both the list and the document.
		int len = getText().length();
		if (len == 0)
			return;

		try
		{
			remove(0, len);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public String getModelString()
	{
		StringBuffer result = new StringBuffer();
		for (int i=0; i<iString.size(); i++)
		{
			Object obj = iString.elementAt(i);
			if (obj instanceof String)
			{
				result.append((String)obj);
			}
			else //assuming obj is SmartName
			{
				SmartName sn = (SmartName) obj;
				result.append(sn.getModelString(iTemplateBegin, iTemplateEnd));
			}
		}
		return result.toString();
	}

	public String getText()
	{
		StringBuffer result = new StringBuffer();
		for (int i=0; i<iString.size(); i++)
		{
			Object obj = iString.elementAt(i);
			if (obj instanceof String)
			{
				result.append((String)obj);
			}
			else //assuming obj is SmartName
			{
				SmartName sn = (SmartName) obj;
				result.append(sn.getGUIString());
			}
		}
		return result.toString();
	}


	/**
	 * Turns BadLocationException into an empty string, so callers need not handle it.
	 */
	public String getText(int beginpos, int len)
	{
		try
		{
			return super.getText(beginpos, len);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Maps a display range to model text. Any SmartName whose span contains the current position
	 * adds its whole model string, even when the range covers only part of it. Example: pieces
	 * "ab" and a SmartName shown as "XYZ", range (1,3): "ab" spans 0-1, so "b" is added and
	 * beginpos moves to 2; the SmartName spans 2-4, so its model string is added; endpos 3 is at
	 * most 4, so the loop stops.
	 */
	public String getModelText(int beginpos, int len)
	{
		int elembeginpos = 0;
		int elemendpos = 0;
		// endpos and elemendpos are inclusive, unlike the exclusive end of substring.
		int endpos = beginpos + len - 1;
		StringBuffer result = new StringBuffer("");
		for (int i=0; i<iString.size(); i++)
		{
			Object elem = iString.elementAt(i);
			if (elem instanceof String)
			{
				String str = (String)elem;
				elemendpos = elembeginpos + str.length() - 1;
				if (beginpos >= elembeginpos && beginpos <= elemendpos)
				{
					int start = beginpos - elembeginpos;
					if (endpos <= elemendpos)
					{
						int end = endpos - elembeginpos + 1;
						result.append(str.substring(start, end));
						break;
					}
					else		//Assuming endpos bigger than the endposition of this string
					{
						result.append(str.substring(start, str.length()));
						// Moving beginpos to the next piece's first offset lets that piece match
						// on its first character and continue the range.
						beginpos = elemendpos + 1;
					}
				}
				elembeginpos = elemendpos + 1;
			}
			else	//assuming elem is SmartName
			{
				SmartName templ = (SmartName)elem;
				elemendpos = elembeginpos + templ.getGUIString().length() - 1;

				if (beginpos >= elembeginpos && beginpos <= elemendpos)
				{
					result.append(templ.getModelString(iTemplateBegin, iTemplateEnd));
					if (endpos <= elemendpos)
					{
						break;
					}
					else		//Assuming endpos bigger than the endposition of this template
					{
						beginpos = elemendpos + 1;
					}
				}
				elembeginpos = elemendpos + 1;
			}
		}
	return result.toString();
	}

	/**
	 * Inserts the SmartName at display offset offs, splitting a string piece when offs falls
	 * inside it, and returns the caret offset just after the inserted GUI string. Example: pieces
	 * "hello", offs 2, GUI string "N": the list becomes "he", N, "llo" and 3 is returned.
	 */
	public int addSmartName(int offs, SmartName templ) throws BadLocationException
	{
		if (iString.isEmpty())
		{
			iString.addElement(templ);
			String temp = templ.getGUIString();
			super.insertString(0, temp, iAttrTemplate);
			return offs + temp.length();
		}
		int currentpos = 0;
		if (offs == 0)
		{
			iString.insertElementAt(templ, 0);
			String temp = templ.getGUIString();
			super.insertString(0, temp, iAttrTemplate);
			return offs + temp.length();
		}
		for (int i=0; i<iString.size(); i++)
		{
			if (iString.elementAt(i) instanceof String)
			{
				String str = (String)iString.elementAt(i);
				// offs lies inside this string piece or at its start. When it is at the start,
				// before is empty and the SmartName takes this slot.
				if (offs < currentpos + str.length())
				{
					String before = str.substring(0, offs - currentpos);
					String after = str.substring(offs - currentpos, str.length());
					if (!before.equals(""))
					{
						iString.setElementAt(before, i);
						iString.insertElementAt(templ, i+1);
						if (!after.equals(""))
							iString.insertElementAt(after, i+2);
					}
					else
					{
						iString.setElementAt(templ, i);
						if (!after.equals(""))
							iString.insertElementAt(after, i+1);

					}
					super.insertString(offs, templ.getGUIString(), iAttrTemplate);
					return offs + templ.getGUIString().length();

				}
				currentpos += str.length();
				// offs sits exactly at the end of this string, so the SmartName goes right after
				// it.
				if (currentpos == offs)
				{
					iString.insertElementAt(templ, i+1);
					super.insertString(currentpos, templ.getGUIString(), iAttrTemplate);
					return currentpos + templ.getGUIString().length();
				}
			}
			else
			{
				if (offs == currentpos) //place template between 2 templates
				{
					iString.insertElementAt(templ, i);
					super.insertString(currentpos, templ.getGUIString(), iAttrTemplate);
					return currentpos + templ.getGUIString().length();
				}

				SmartName obj = (SmartName)iString.elementAt(i);
				currentpos += obj.getGUIString().length();
				// The last piece is a SmartName and offs was not matched before it, so the new
				// SmartName is appended at currentpos.
				if (i == iString.size()-1)
				{
					iString.addElement(templ);
					super.insertString(currentpos, templ.getGUIString(), iAttrTemplate);
					return currentpos + templ.getGUIString().length();
				}
			}
		}
		if (iString.size() == 0)
		{
			iString.addElement(templ);
			super.insertString(0, templ.getGUIString(), iAttrTemplate);
			return templ.getGUIString().length();
		}
		// Reached when the list ends in a string and offs lies past its end. Nothing is inserted,
		// and offs is returned unchanged.
		return offs;
	}

	/**
	 * The selection is removed first, so addSmartName walks pieces that no longer hold the
	 * selected text.
	 */
	public int ReplaceWithSmartName(int selstart, int selend, SmartName sm) throws BadLocationException
	{
		remove(selstart, selend-selstart);
		return addSmartName(selstart, sm);
	}

	/**
	 * Typed or pasted text passes through here. Rejected input is dropped. Plain text is always
	 * inserted with iAttrString, so the attributes passed in as a are not applied.
	 */
	public void insertString(int offs, String newstr, AttributeSet a) throws BadLocationException
	{
		if (ScanForIllegalCharacters(newstr))
			return;
		if (SmartName.ContainsTemplates(newstr, iTemplateBegin, iTemplateEnd))
		{
			parseString(newstr, offs);
			return;
		}
		DoInsertString(offs, newstr, a);
	}

	/**
	 * Splices text into the string piece whose span includes offs, ends included. At a SmartName
	 * boundary it joins the string before it or becomes a new piece. Example: pieces "ab" and a
	 * SmartName, insert "c" at 2: "ab" spans 0-2 inclusive, so it becomes "abc".
	 */
	private void DoInsertString(int offs, String newstr, AttributeSet a) throws BadLocationException
	{
		if (newstr.equals(""))
			return;
		if (iString.isEmpty())
		{
			if (!newstr.equals(""))
				iString.addElement(newstr);
			super.insertString(offs, newstr, iAttrString);
			return;
		}
		int currentpos = 0;

		for (int i=0; i<iString.size(); i++)
		{
			if (iString.elementAt(i) instanceof String)
			{
				String str = (String)iString.elementAt(i);
				// The end is inclusive, so text typed at the end of a string extends that string
				// rather than creating a new piece.
				if (offs >= currentpos && offs <= currentpos + str.length())
				{
					StringBuffer result = new StringBuffer(str.substring(0, offs - currentpos));
					result.append(newstr);
					result.append(str.substring(offs - currentpos, str.length()));
					iString.setElementAt(result.toString(), i);
					break;
				}
				currentpos += str.length();
			}
			else
			{
				SmartName templ = (SmartName)iString.elementAt(i);
				if (currentpos == offs)
				{
					if (i != 0)
					{
						if (iString.elementAt(i-1) instanceof String)
						{
							StringBuffer str = new StringBuffer((String)iString.elementAt(i-1));
							str.append(newstr);
							iString.setElementAt(str.toString(), i-1);
						}
						else
							iString.insertElementAt(newstr, i);
					}
					else
						iString.insertElementAt(newstr, i);
					break;
				}
				currentpos += templ.getGUIString().length();
				// offs lies past the last piece, which is a SmartName, so the text becomes a new
				// last piece.
				if (i == iString.size() - 1)
				{
					if (!newstr.equals(""))
						iString.addElement(newstr);
					break;
				}
			}
		}
		// The document is updated after the list. offs referred to the text as it was before the
		// insert.
		super.insertString(offs, newstr, iAttrString);
	}


	/**
	 * Removes a display range. Any SmartName the range touches is removed whole, so the span taken
	 * from the document may be wider than requested. Example: pieces "ab", SmartName "XYZ", "cd",
	 * remove(3,1): "ab" spans [0,2) and is skipped; the SmartName spans [2,5) and holds 3, so it
	 * is dropped, superrembegin moves back to 2 and superremlen becomes 3; the range ends inside
	 * it, so the document loses offsets 2-4.
	 */
	public void remove(int offs, int len) throws BadLocationException
	{
		int tempoffs = offs;
		int templen = len;
		int superrembegin = offs;
		int superremlen = 0;
		if (iString.isEmpty() || len == 0)
			return;

		int currentpos = 0;
		int i = 0;
		while (i < iString.size())
		{
			Object obj = iString.elementAt(i);
			if (!(obj instanceof String))
			{
				SmartName templ = (SmartName)obj;
				int templlen = templ.getGUIString().length();
				int endpostempl = currentpos + templlen;
				if (tempoffs >= currentpos && tempoffs < endpostempl)
				{
					// Pulls the document removal start back to the SmartName's first character
					// when the range starts inside it.
					if (superrembegin > currentpos)
						superrembegin = currentpos;
					iString.removeElementAt(i);
					superremlen += templlen;
					// The range runs past this SmartName, so the remainder is carried forward from
					// its end. The same index i now holds the next piece.
					if (endpostempl < tempoffs + templen)
					{
						templen = tempoffs + templen - endpostempl;
						tempoffs = endpostempl;
					}
					else
					{
						//removal range ends within this template
						break;
					}
				}
				else
					i++;
				currentpos = endpostempl;

			}
			else
			{
				String str = (String)obj;
				int endposstring = currentpos + str.length();
				int beginposinstring = tempoffs - currentpos;
				if (tempoffs >= currentpos && tempoffs < endposstring)
				{
					// The range runs past this string, so only its prefix is kept and the rest of
					// the range moves on to the following pieces.
					if (tempoffs + templen > endposstring) //len too big
					{
						String newStr = str.substring(0, beginposinstring);
						if (newStr.equals(""))
							iString.removeElementAt(i);
						else
						{
							iString.setElementAt(newStr, i);
							i++;
						}
						superremlen += endposstring - tempoffs;
						currentpos = endposstring;
						templen = tempoffs + templen - endposstring;
						tempoffs = currentpos;
					}
					else
					{
						StringBuffer newStr = new StringBuffer(str.substring(0, beginposinstring));
						newStr.append(str.substring(beginposinstring + templen, str.length()));
						if (newStr.toString().equals(""))
							iString.removeElementAt(i);
						else
							iString.setElementAt(newStr.toString(), i);
						superremlen += templen;
						break;
					}
				}
				else
				{
					i++;
					currentpos = endposstring;
				}
			}
		}
		// One document removal covers every piece changed above, using the possibly widened span.
		super.remove(superrembegin, superremlen);
	}

	/**
	 * Only the stored attribute sets change, so text already in the document keeps its old font
	 * until it is inserted again.
	 */
	public void setFont(Font inFont)
	{
		StyleConstants.setFontSize(iAttrTemplate, inFont.getSize());
		StyleConstants.setFontFamily(iAttrTemplate, inFont.getFamily());
		StyleConstants.setFontSize(iAttrString, inFont.getSize());
		StyleConstants.setFontFamily(iAttrString, inFont.getFamily());
	}


	/**
	 * Builds stops every inSize points and stores them in both attribute sets. They are then
	 * applied to every paragraph, without replacing the other paragraph attributes.
	 */
	public void setTabSize(float inSize)
	{
		TabSet tabSet = createFixedTabSet(inSize);

		StyleConstants.setTabSet(iAttrString, tabSet);
		StyleConstants.setTabSet(iAttrTemplate, tabSet);

		int l = getLength();
		setParagraphAttributes(0, l, iAttrString, false);
	}


	void setTemplateForeground(Color c)
	{
		// null restores the default green used by the constructor.
		if (c == null)
			StyleConstants.setForeground(iAttrTemplate, new Color(0, 128, 0));
		else
			StyleConstants.setForeground(iAttrTemplate, c);
	}

	/**
	 * Appends to whatever the list already holds, so Recall clears first. Markup is turned into
	 * SmartName pieces only while the model's GetTName is not null; otherwise it stays literal
	 * text. Illegal-character checks are not applied here.
	 */
	void setText(String text)
	{
		if (text.equals(""))
			return;
		if (iModel.GetTName() != null)
		{
			if (SmartName.ContainsTemplates(text, iTemplateBegin, iTemplateEnd))
				parseString(text, 0);
			else
				addString(0, text);
		}
		else
			addString(0, text);
	}

	private int addString(int offset, String str)
	{
		if (str.equals(""))
			return offset;
		addString2(offset, str);
		try
		{
			super.insertString(offset, str, iAttrString);
		}
		catch (Exception ex)
		{ex.printStackTrace();}
		return offset + str.length();

	}
	/**
	 * Splices str into the first string piece whose span includes offset, ends included. Example:
	 * pieces "ab", offset 2, str "c": clen 0, nlen 2, offset equals nlen, so the piece becomes
	 * "abc". When no string piece covers the offset, str becomes a new last piece.
	 */
	private void addString2(int offset, String str)
	{
		boolean fnd = false;
		StringBuffer result = new StringBuffer(80);
		int clen = 0;
		for (int i=0; !fnd && i<iString.size(); i++)
		{
			clen = result.length();
			Object obj = iString.elementAt(i);
			if (obj instanceof String)
			{
				String s1 = (String)obj;
				result.append(s1);
				int nlen = result.length();
				if ((offset>=clen) && (offset<=nlen))
				{
					fnd = true;
					String s = s1;
					if (offset == clen) s=str + s1;
					else if (offset==nlen) s=s1 + str;
					else s = s1.substring(0, offset-clen) + str
						+ s1.substring(offset-clen);
					iString.setElementAt(s, i);
				}
			}
			else
			{
				SmartName sn = (SmartName)obj;
				result.append(sn.getGUIString());
			}
		}
		if (!fnd)
			iString.addElement(str);
	}

	/**
	 * Returns the half-open span of the SmartName that pos falls in, and selects it in the model.
	 * pos must be strictly after the SmartName's first character. Example: "ab" then "XYZ": pos 3
	 * gives {2,5}, while pos 2 (just before X) gives {-1,-1}, as does any position inside a
	 * string.
	 */
	int[] ConvertCaretPosToElementPos(int pos)
	{
		int begin = 0;
		int end = 0;
		int[] result = new int[2];
		for (int i=0; i<iString.size(); i++)
		{
			Object elem = iString.elementAt(i);
			if (elem instanceof String)
			{
				end = begin + ((String)elem).length() - 1;
				if (begin < pos && pos <=end)
				{
					result[0] = -1;
					result[1] = -1;
					return result;
				}
				begin  = end + 1;
			}
			else if (elem instanceof SmartName)
			{
				String str = ((SmartName)elem).getGUIString();
				end = begin + str.length() - 1;
				if (begin < pos && pos <=end)
				{
					iModel.SelectSN((SmartName)elem);
					result[0] = begin;
					result[1] = end + 1;
					return result;
				}
				begin  = end + 1;
			}
		}
		result[0] = -1;
		result[1] = -1;
		return result;
	}
	/**
	 * Widens each selection end that falls inside a SmartName out to that SmartName's edge.
	 * Example: "ab" then "XYZ", selection (3,5): begin 3 lies in 2-4, so it becomes 2; end 5 lies
	 * past 4, so it stays 5; the result is {2,5}.
	 */
	int[] ConvertSelectionToModelSelection(int begin, int end)
	{
		int elembegin = 0;
		int elemend;
		int resultbegin = begin;
		int resultend = end;
		for (int i=0; i<iString.size(); i++)
		{
			Object elem = iString.elementAt(i);
			if (elem instanceof String)
			{
				elemend = elembegin + ((String)elem).length() - 1;
				elembegin = elemend+ 1;
			}
			else if (elem instanceof SmartName)
			{
				String str = ((SmartName)elem).getGUIString();
				elemend = elembegin + str.length() - 1;
				if (elembegin < begin && begin <= elemend)
					resultbegin = elembegin;
				if (elembegin < end && end <= elemend)
					resultend = elemend  + 1;
				elembegin = elemend  + 1;
			}
		}

		int[] result = new int[2];
		result[0] = resultbegin;
		result[1] = resultend;
		return result;
	}

	/**
	 * Walks the text one markup at a time, writing plain runs with addString and unresolved markup
	 * verbatim with DoInsertString, and carrying the offset forward. Example with "<" and "/>":
	 * "a<N x/>b" gives "a", then the SmartName named "N" (the name stops at the first space), then
	 * "b".
	 */
	private void parseString(String text, int startoffset)
	{
		int index1 = text.indexOf(iTemplateBegin, 0);
		int index2 = -1;
		int currentpos = 0;
		int offset = startoffset;
		while (index1 >= 0)
		{
			index2 = text.indexOf(iTemplateEnd, index1);
			// An opening delimiter with no closing one stops the scan. The rest of the text, from
			// currentpos, is inserted as plain text below.
			if (index2 == -1)
				break;
			int index3 = text.indexOf(iTemplateBegin, index1+1);
			if (index3 != -1)
			{
				// Another opening delimiter comes before the closing one, so the scan restarts
				// there and the innermost markup is used.
				if (index3 < index2)
				{
					index1 = index3;
					continue;
				}
			}

			if (currentpos < index1)
				offset = addString(offset, text.substring(currentpos, index1));

			int endindex = text.indexOf(' ', index1);
			if (endindex < 0)
				endindex = index2;
			else if (endindex > index2)
				endindex = index2;


			String templateName = text.substring(index1 + iTemplateBegin.length(), endindex);
			SmartName templ = iModel.RetrieveSmartName(templateName);
			if (templ == null)
			{
				String str = text.substring(index1, index2 + iTemplateEnd.length());
				try
				{
					DoInsertString(offset, str, iAttrString);
					offset += str.length();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				try
				{
					offset = addSmartName(offset, templ);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			index1 = text.indexOf(iTemplateBegin, index2);
			// currentpos moves past the closing delimiter, so the next plain run starts after the
			// markup.
			currentpos = index2 + iTemplateEnd.length();
		}
		if (currentpos < text.length())
		{
			try
			{
				DoInsertString(offset, text.substring(currentpos, text.length()), iAttrString);
			}
			catch (Throwable t)
			{ t.printStackTrace();}
		}
	}

	/**
	 * Returns true when str must be dropped. An error message is shown for unbalanced markup and
	 * for illegal characters, but not for a lone newline or tab.
	 */
	private boolean ScanForIllegalCharacters(String str)
	{
		if (CheckTransferFocus(str))
			return true;
		if (!iAllowTemplChars)
		{
			if (ContainsSingleTemplateCharacters(str))
			{
				Msg.error((Component)null, Loc.translate("templates.error.illegalcharacters", GetIllegalCharsForMsg()));
				return true;
			}
		}
		Enumeration<Character> en = iIllegalCharacters.elements();
		while (en.hasMoreElements())
		{
			char ch = en.nextElement().charValue();
			if (str.indexOf(ch) != -1)
			{
				Msg.error((Component)null, Loc.translate("templates.error.illegalcharacters", GetIllegalCharsForMsg()));
				return true;
			}
		}
		return false;
	}
	/**
	 * Builds the character list for the error message. Newline is left out, and the delimiters and
	 * both square brackets are added when template characters are not allowed.
	 */
	private String GetIllegalCharsForMsg()
	{
		StringBuffer buf = new StringBuffer();
		Enumeration<Character> en = iIllegalCharacters.elements();
		while (en.hasMoreElements())
		{
			char ch = en.nextElement().charValue();
			if (ch != '\n')
			{
				buf.append(ch);
				if (en.hasMoreElements())
					buf.append(", ");
			}
		}
		if (!iAllowTemplChars)
		{
			if (iIllegalCharacters.size() != 0) buf.append(", ");
			buf.append(iTemplateBegin);
			buf.append(", ");
			buf.append(iTemplateEnd);
			buf.append(", ");
			buf.append('[');
			buf.append(", ");
			buf.append(']');
		}
		return buf.toString();
	}

	/**
	 * A lone newline or tab that is defined as illegal is rejected without a message. Longer
	 * strings containing them fall through to the checks that do show one.
	 */
	private boolean CheckTransferFocus(String str) //check for a lone newline or tab
	{
		if (iIllegalCharacters.contains(new Character('\n')))
		{
			if (str.equals("\n"))
				return true;
		}
		if (iIllegalCharacters.contains(new Character('\t')))
		{
			if (str.equals("\t"))
				return true;
		}
		return false;
	}

	/**
	 * Returns true when delimiters are unbalanced: an end before its begin, two begins before an
	 * end, or a leftover begin or end. Square brackets are checked the same way. Example: "a<b"
	 * has a begin but no end, so it returns true. "<x/><y/>" pairs up at 0 and 2, then at 4 and 6,
	 * so it returns false.
	 */
	private boolean ContainsSingleTemplateCharacters(String str)
	{
		int index1 = str.indexOf(iTemplateBegin);
		int index2 = str.indexOf(iTemplateEnd);
		int index1a;

		while ((index1 != -1) && (index2 != -1))
		{
			index1a = str.indexOf(iTemplateBegin, index1 + iTemplateBegin.length());
			if (index1a == -1)
				index1a = index2;
			if (index1 > index2) //error, template ender before template begin
				return true;
			if (index1a < index2) //2 template begin characters and then a template end character
			{

				return true;
			}

			index1 = str.indexOf(iTemplateBegin, index1 + iTemplateBegin.length());
			index2 = str.indexOf(iTemplateEnd, index2 + iTemplateEnd.length());
		}
		if (index1 != -1 && index2 == -1)
			return true;
		if (index1 == -1 && index2 != -1)
			return true;


		index1 = str.indexOf('[');
		index2 = str.indexOf(']');
		while ((index1 != -1) && (index2 != -1))
		{
			index1a = str.indexOf('[', index1 + 1);
			if (index1a == -1)
				index1a = index2;
			if (index1 > index2)
				return true;
			if (index1a < index2)
			{

				return true;
			}

			index1 = str.indexOf('[', index1 + 1);
			index2 = str.indexOf(']', index2 + 1);
		}
		if (index1 != -1 && index2 == -1)
			return true;
		if (index1 == -1 && index2 != -1)
			return true;

		return false;
	}

	private static TabSet createFixedTabSet(float tabSize)
	{
		// There are 60 stops at tabSize, 2×tabSize and so on, so no stop lies beyond 60×tabSize.
		int count = 60;
		TabStop[] stops = new TabStop[count];

		float pos = tabSize;
		for (int index = 0; index < stops.length; index++)
		{
			stops[index] = new TabStop(pos);
			pos += tabSize;
		}
		return new TabSet(stops);
	}

}
