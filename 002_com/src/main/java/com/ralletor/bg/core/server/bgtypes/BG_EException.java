/*
 * Carries an exception between the packing streams and readable text, together with its message,
 * extra data and a list of stack entries. BG_Pack writes the entry list, message and data in that
 * order, and BG_UnPack reads them back in the same order. BG_UnPack then takes the sub-class name
 * out of a special stack entry and puts the received entries ahead of the local Java stack frames,
 * under the class "Server". ThrowExc wraps any other Throwable, and PrintInfo writes text ending
 * in an end tag that BG_ReadFrom reads up to.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Enumeration;

public class BG_EException extends java.lang.Exception implements BG_IPackable, BG_IHumanReadable
{
  /**
   * Holds BG_TStackEntry items. BG_Pack, SetStackTrace and AddSpecialUnderStackTrace each create
   * it when it is null.
   */
  private BG_TList	iStackTrace;
  private String	iMessage;
  private Object	iData;
  private String	iSubClassName;

  /**
   * Set while PrintInfo runs, so a nested call on the same object returns at once. It is
   * transient, so it is never serialized.
   */
  private transient boolean iAvoidEndlessLoop = false;

  /**
   * Function name of the stack entry whose file-name field carries the sub-class name.
   */
  private final static String sSubClassKey = "_SUBCLASSNAME_";

  private static String sLineSeparator;

  public BG_TList GetStackTrace() {return iStackTrace;}
  public String GetMessage() {return iMessage;}
  public String GetSubClassName() {return iSubClassName;}
  public Object GetData() {return iData;}

  /**
   * Reads the system line separator once and caches it. If reading the property throws, it uses
   * "\n" instead.
   */
  private String GetLineSeparator()
  {
	if (sLineSeparator == null)
	  {
		try
		{
		  sLineSeparator = System.getProperty("line.separator");
		}
		catch (Throwable e)
		  {
			sLineSeparator = "\n";
		  }
	  }

	return sLineSeparator;
  }

  /**
   * Joins the parts that are present with line separators, in this order: super message, sub-class
   * name, localized message, data. For example, a null super message, "IOException" and "x" give
   * "IOException", a separator, then the translation of "x".
   */
  public String getMessage()
  {
	String retval = super.getMessage();

	if ((retval == null) && !"Exception".equals(iSubClassName))
	  {
		retval = iSubClassName;
	  }
	else
	  if (iSubClassName != null)
		{
		  if (retval == null)
			{
			  retval = iSubClassName;
			}
		  else
			{
			  retval = retval + GetLineSeparator() + iSubClassName;
			}
		}

	if (retval == null)
	  {
		retval = GetLocalized(iMessage);
	  }
	else
	  if (iMessage != null)
		{
		  retval = retval + GetLineSeparator() + GetLocalized(iMessage);
		}

	if (iData != null)
	  {
		String ss = null;

		if (iData instanceof String)
		  {
			ss = (String) iData;
		  }
		else
		  {
			try
			{
			  ByteArrayOutputStream pout = new ByteArrayOutputStream(80);
			  BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(pout);

			  BGOut.WriteObject(iData, false);

			  ss = pout.toString();
			}
			catch (Exception e)
			  {
			  }
			finally
			{
			  if (ss == null)
				{
				  ss = "";
				}
			}
		  }

		if (retval == null)
		  {
			retval = ss;
		  }
		else
		  if ((ss != null) && (ss.length() > 0))
			{
			  retval = retval + GetLineSeparator() + ss;
			}
	  }

	if (retval == null)
	  {
		// Every part was absent.
		retval = "?";
	  }
	else // defensive: this stuff should not be visible
	  {
		// Removes package prefixes that printed traces bring in, for example through the
		// e.toString() message set by ThrowExc. The long names come first so that the shorter
		// patterns after them leave no fragments.
		retval = retval.replaceAll("java.lang.Exception", "");         // Kopfzeile
		retval = retval.replaceAll("com.ralletor.bg.core.server.bgtypes.BG_EException", ""); // StackTrace
		retval = retval.replaceAll("com.ralletor.bg.core", ""); // StackTrace
		retval = retval.replaceAll("java.lang", "");           // StackTrace
		retval = retval.replaceAll("java\\.", "");             // StackTrace
	  }

	return retval;
  }

  public void SetMessage(String v) {iMessage = v;}
  public void SetData(Object v) {iData = v;}

  /**
   * Null and the base name itself are ignored, so an earlier sub-class name is kept.
   */
  public void SetSubClassName(String v)
  {
	if ((v != null) && !v.equals("BG_EException"))
	  {
		iSubClassName = v;
	  }
  }

  /**
   * Also records the name as a special stack entry, so it goes out through BG_Pack and is restored
   * by ParseStackTraceForSpecialKeys on the receiving side.
   */
  public void OverruleSubClassName(String v)
  {
	iSubClassName = v;
	AddSpecialUnderStackTrace(sSubClassKey, v);
  }

  /** ***************************************************************************
   * methods for beeing derived from BG_IPackable
   * **************************************************************************
   */

  public void BG_Pack(BG_IOutputStream BGOut) throws IOException
  {
	// Null fields are replaced, on this object, by an empty list and an empty string, so the first
	// two slots are always a list and a string.
	if (iStackTrace == null)
	  {
		iStackTrace = new BG_TList();
	  }

	if (iMessage == null)
	  {
		iMessage = "";
	  }

	BGOut.WriteObject(iStackTrace);
	BGOut.WriteObject(iMessage);

	// Null data is written as the BG_TAnyNull tag. Any other non-marker value is framed by the
	// prefix and postfix.
	if (iData == null)
	  {
		BGOut.WriteObject(BG_TAnyNull.sInstance);
	  }
	else
	  if (iData instanceof BG_TAnyNull)
		{
		  BGOut.WriteObject(iData);  // this will write this tag
		}
	  else
		{
		  BGOut.WriteBG_TAnyPrefix(iData);
		  BGOut.WriteObject(iData);
		  BGOut.WriteBG_TAnyPostfix();
		}
  }

  /**
   * The read order must match BG_Pack. If reading the data fails, the error is printed and iData
   * keeps its previous value. Special keys are removed before merging, so they never show up as
   * frames.
   */
  public void BG_UnPack(BG_IInputStream BGIn) throws java.io.IOException
  {
	iStackTrace = (BG_TList) BGIn.ReadObject();
	iMessage = (String) BGIn.ReadObject();

	try
	{
	  iData = BGIn.ReadObject();
	}
	catch (Exception e)
	  {
		e.printStackTrace();
	  }

	ParseStackTraceForSpecialKeys();

	TakeOverStackTrace();
  }

  /**
   * For example, 2 server entries and 5 local frames give a 7-element trace with the server
   * entries first. On any failure the local trace stays as it is.
   */
  private void TakeOverStackTrace()
  {
	try
	{
	  StackTraceElement[] st = getStackTrace();
	  java.util.ArrayList serverST = new java.util.ArrayList(iStackTrace.size() + 1);
	  java.util.Enumeration en = iStackTrace.elements();

	  while (en.hasMoreElements())
		{
		  BG_TStackEntry entry = (BG_TStackEntry) en.nextElement();

		  serverST.add(new StackTraceElement("Server", entry.GetFunction(), entry.GetFileName(), entry.GetLineNr().intValue()));
		}

	  StackTraceElement[] retval = new StackTraceElement[st.length + serverST.size()];

	  int j = 0;

	  for (j = 0; j < serverST.size(); j++)
		{
		  retval[j] = (StackTraceElement) serverST.get(j);
		}

	  System.arraycopy(st, 0, retval, j, st.length);

	  setStackTrace(retval);
	}
	catch (Throwable t)
	  {
		// let's just write the client side stack trace
	  }
  }

  /**
   * methods for beeing derived from BG_IHumanReadable
   */

  public void BG_WriteTo(java.io.PrintWriter s) throws IOException
  {
	PrintInfo(s);
  }

  /**
   * Letters, '=' and space are made word characters, so the end tag, which uses only those,
   * arrives as one word token. Every other character comes back as itself.
   */
  public void BG_ReadFrom(java.io.StreamTokenizer s) throws IOException, BG_EHRSyntaxError
  {
	// the written text is not parsed; everything up to the end tag is kept as data

	s.resetSyntax();
	s.wordChars('a', 'z');
	s.wordChars('A', 'Z');

	s.wordChars('=', '=');
	s.wordChars(' ', ' ');

	boolean cont = true;

	java.io.ByteArrayOutputStream bytesStr = new java.io.ByteArrayOutputStream(400);

	while (cont)
	  {
		int token = s.nextToken();

		switch (s.ttype)
		{
		case java.io.StreamTokenizer.TT_EOF:
		  // Input ended before the end tag.
		  throw new BG_EHRSyntaxError("missing end tag after line " + String.valueOf(s.lineno()));
		case java.io.StreamTokenizer.TT_WORD:
		  bytesStr.write(s.sval.getBytes("UTF-8"));
		  cont = !sHREndTag.equals(s.sval);
		  break;
		default:
		  // For ordinary characters the token is the character code, which is written as one byte.
		  bytesStr.write(token);
		  break;
		}
	  }

	iData = bytesStr.toString("UTF8");

	// Puts back the normal syntax for the stream's next reader.
	BG_THumanReadableInputStream.InstallSyntax(s);
  }

  /**
   * helping functions to throw up a BG_EException.
   */

  public static BG_EException ThrowExc(Throwable e)
  {
	if (e instanceof BG_EException)
	  {
		return (BG_EException) e;
	  }

	String sT = "";

	try
	{
	  java.io.ByteArrayOutputStream bA = new java.io.ByteArrayOutputStream();
	  java.io.PrintWriter pW = new java.io.PrintWriter(new java.io.OutputStreamWriter(bA));

	  if (e instanceof BG_EException)
		{
		  ((BG_EException) e).printStackTrace(pW);
		}
	  else
		{
		  e.printStackTrace(pW);
		}

	  pW.flush();
	  pW.close();
	  bA.close();

	  sT = bA.toString();
	}
	catch (java.lang.Exception ee)
	  {
		ee.printStackTrace();
	  }

	BG_EException retval = new BG_EException();

	retval.SetMessage(e.toString());
	retval.SetStackTrace(sT);

	String excNam = BaseClassName(e);

	if (!"Exception".equals(excNam))
	  {
		retval.AddSpecialUnderStackTrace(sSubClassKey, BaseClassName(e));
	  }

	return retval;
  }

  private void SetStackTrace(String t)
  {
	if (iStackTrace == null)
	  {
		iStackTrace = new BG_TList();
	  }

	try
	{
	  iStackTrace.addElement(new BG_TStackEntry(t, " on thread " + Thread.currentThread().getName(), 1));
	}
	catch (Throwable e)
	  {
	  }
  }

  /**
   * The key goes in the function field and the value in the file-name field, which is where
   * ParseStackTraceForSpecialKeys looks for them.
   */
  private void AddSpecialUnderStackTrace(String specKey, String val)
  {
	if (iStackTrace == null)
	  {
		iStackTrace = new BG_TList();
	  }

	iStackTrace.addElement(new BG_TStackEntry(specKey, val, 1));
  }

  /**
   * Rebuilds the list without special entries. When there are several, the last one accepted by
   * SetSubClassName wins.
   */
  private void ParseStackTraceForSpecialKeys()
  {
	if (iStackTrace == null)
	  {
		return;
	  }

	java.util.Vector v = new java.util.Vector(1 + iStackTrace.size());
	java.util.Enumeration en = iStackTrace.elements();

	while (en.hasMoreElements())
	  {
		BG_TStackEntry entry = (BG_TStackEntry) en.nextElement();

		if (sSubClassKey.equals(entry.GetFunction()))
		  {
			SetSubClassName(entry.GetFileName());
		  }
		else
		  {
			v.addElement(entry);
		  }
	  }

	iStackTrace = new BG_TList(v);
  }

  public String AsString()
  {
	java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(1024);

	PrintInfo(out);

	return out.toString();
  }

  /**
   * methods for debugging to stderr or where ever needed
   */

  public void printStackTrace()
  {
	PrintInfo(System.err);
  }

  public void printStackTrace(java.io.PrintWriter s)
  {
	PrintInfo(s);
  }

  /**
   * PrintInfo flushes the wrapper at the end, so the output reaches the stream.
   */
  public void printStackTrace(java.io.PrintStream s)
  {
	PrintInfo(new PrintWriter(s));
  }

  /**
   * print the content
   */

  public void PrintInfo()
  {
	PrintInfo(System.err);
  }

  public void PrintInfo(OutputStream s)
  {
	PrintInfo(new PrintWriter(s));
  }

  /**
   * Writes the class, message, data, server entries and caller trace, then the end tag that
   * BG_ReadFrom stops at.
   */
  public void PrintInfo(Writer s)
  {
	if (iAvoidEndlessLoop)
	  {
		return;
	  }

	iAvoidEndlessLoop = true;

	PrintWriter pout;

	if (s instanceof PrintWriter)
	  {
		pout = (PrintWriter) s;
	  }
	else
	  {
		pout = new PrintWriter(s);
	  }

	if ((iSubClassName != null) && (iSubClassName.length() > 0))
	  {
		pout.print("Exception of class ");
		pout.println(iSubClassName);
	  }

	if ((iMessage != null) && (iMessage.length() > 0))
	  {
		pout.println("Additional message:");
		pout.print("  ");
		pout.println(iMessage);
	  }

	// The null marker is not printed as data.
	if ((iData != null) && !BG_TAnyNull.sInstance.equals(iData))
	  {
		BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(pout);

		try
		{
		  pout.println("Additional data:");
		  pout.print("  ");
		  BGOut.WriteObject(iData);
		  pout.println();
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		}
	  }

	if ((iStackTrace != null) && (iStackTrace.size() > 0))
	  {
		pout.println("==Server==========");

		Enumeration en = iStackTrace.elements();

		while (en.hasMoreElements())
		  {
			pout.println(en.nextElement());
		  }

		pout.println("=Server End ======");
	  }

	pout.println("==Caller==========");
	// Calls super because the overridden printStackTrace would re-enter PrintInfo, which the guard
	// would stop, so the Java trace would be lost.
	super.printStackTrace(pout);
	pout.println(sHREndTag);
	pout.flush();

	iAvoidEndlessLoop = false;
  }

  private static final String sHREndTag = "==Caller end======";

  /**
   * Strips the package. For example, "java.io.IOException" gives "IOException", and a name with no
   * dot is returned whole.
   */
  private static final String BaseClassName(Object obj)
  {
	String str = obj.getClass().getName(), retval;
	int ind = str.lastIndexOf('.');

	if (ind < 0)
	  {
		ind = 0;
	  }
	else
	  {
		ind++;
	  }

	retval = str.substring(ind);
	return retval;
  }

  /**
   * Calls the static translate(String) of the Loc class by reflection. Null input, or any failure
   * such as the class being absent, returns s unchanged.
   */
  private static final String GetLocalized(String s)
  {
	String retval = s;

	if (s != null)
	  {
		try
		{
		  Class[] sign =
		  {
			String.class
		  };

		  Class cl = Class.forName("com.ralletor.bg.core.server.Localization.Loc");
		  Method m = cl.getMethod("translate", sign);

		  Object[] args =
		  {
			s
		  };

		  retval = (String) m.invoke(null, args);
		}
		catch (Throwable t)
		  {
		  }
	  }

	return retval;
  }
}
