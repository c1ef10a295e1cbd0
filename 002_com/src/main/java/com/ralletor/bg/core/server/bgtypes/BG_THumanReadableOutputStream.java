/*
 * Renders values as human-readable text: quoted and escaped strings and characters, numbers tagged
 * with type suffixes, dates, nested dictionaries and arrays, and objects that write their own
 * body. WriteObject dispatches on the runtime type, and the container writers call back into it
 * for each element. While a container is being written, iNL is cleared so nested values end with a
 * blank, not a line break. The indent depth is a static counter shared by every instance, and each
 * writer keeps it balanced with paired increment and decrement calls.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class BG_THumanReadableOutputStream {
	
	private PrintWriter	iOutput ;
	/**
	 * True only at top level; containers clear it so nested WriteObject calls do not end their
	 * value with a line break.
	 */
	private boolean 	iNL ;
	private boolean 	iAppendBlank = true ;
	private boolean 		iIndentEnabled = true ;
	
	/**
	 * Shared across instances; IndentString turns it into three spaces per level.
	 */
	private static int sIndent = 0 ;
	private static boolean sCharOct = false ;
	private static SimpleDateFormat sDateFormatter ;
	static {
		// Minutes and seconds use single-letter fields, so a minute of 5 prints as "5", not "05".
		sDateFormatter = new SimpleDateFormat("d/M/yyyy HH:m:s.SSS") ;
		sDateFormatter.setTimeZone(TimeZone.getDefault()) ;
		sCharOct = Integer.getInteger("bg.hr.charoct", 0).intValue() > 0 ;
	}
	
public BG_THumanReadableOutputStream (OutputStream s) {
	// The writer's autoflush does not act on print calls, so PrNL flushes explicitly after each
	// line break.
	this (new PrintWriter(new BufferedWriter(new OutputStreamWriter(s)), true)) ;
}
	
public BG_THumanReadableOutputStream (PrintWriter s) {
	iOutput = s ;
	iNL = true ;
}

public void SetAppendBlank(boolean v)  {
	iAppendBlank = v ;
}

public void SetIndentEnabled(boolean v)  {
	iIndentEnabled = v ;
}

public final void WriteObject (Object obj) throws IOException {
	WriteObject (obj, true) ;
}

/**
 * Numeric values carry a suffix naming their type, for example a Long 7 prints as "7X" and an
 * Integer has no suffix. The newl flag lets a caller suppress the closing line break at top level.
 */
public final synchronized void WriteObject (Object obj, boolean newl) throws IOException {
	if (obj == null) {
		iOutput.print("NULL") ;
	} else if (obj instanceof String) {
		WriteString ((String) obj) ;
	} else if (obj instanceof BG_TUInt8) {
		iOutput.print (((BG_TUInt8)obj).intValue() + "UB") ;
	} else if (obj instanceof BG_TUInt16) {
		iOutput.print (((BG_TUInt16)obj).intValue() + "US") ;
	} else if (obj instanceof BG_TUInt32) {
		iOutput.print (((BG_TUInt32)obj).longValue() + "UL") ;
	} else if (obj instanceof BG_TUInt64) {
		iOutput.print (((BG_TUInt64)obj).longValue() + "UX") ;
	} else if (obj instanceof Boolean) {
		if ((Boolean)obj) 
			iOutput.print("TRUE") ;
		else iOutput.print("FALSE") ;
		
	} else if (obj instanceof Character) {
		WriteCharacter ((Character) obj) ;
	} else if (obj instanceof Byte) {
		iOutput.print (((Byte)obj).intValue() + "B") ;
	} else if (obj instanceof Short) {
		iOutput.print (((Short)obj).intValue() + "S") ;
	} else if (obj instanceof Integer) {
		iOutput.print (((Integer)obj).intValue()) ;
	} else if (obj instanceof Long) {
		long l = ((Long)obj).longValue() ;
		iOutput.print (l + "X") ;
	} else if (obj instanceof Double) {
		iOutput.print(((Double)obj).doubleValue() + "L") ;
	} else if (obj instanceof Float) {
		iOutput.print(((Float)obj).floatValue() + "S") ;
	} else if (obj instanceof java.util.Date) {
		WriteDate((java.util.Date)obj);
	} else if (obj instanceof BG_IHumanReadable) {
		WriteHumanReadable((BG_IHumanReadable)obj) ; 
	} else if (obj instanceof Hashtable) {
		// Locks the container so it is not changed while its keys or elements are enumerated.
		synchronized(obj) {
			WriteHashtable((Hashtable)obj) ; 
		}
	} else if (obj instanceof Vector) {
		synchronized(obj) {
			WriteVector((Vector)obj) ; 
		}
	} else if (obj instanceof BG_TAnyNull) {
		iOutput.print("ILLEGAL") ;
	} else if (obj instanceof Throwable) {
		WriteHumanReadable(BG_EException.ThrowExc((Throwable)obj)) ;
	} else {
		String clNam = obj.getClass().getName() ;
		// Objects whose class name contains this marker print nothing; any other unsupported type
		// throws.
		if (clNam.indexOf("BGM_TClientHandler") < 0)
			throw new BG_TStreamException ("BG_THumanReadableOutputStream.WriteObject:Unsupported Object:" + clNam) ;
	}
	// A top-level value ends with CRLF and a flush; a nested one ends with a single blank when
	// iAppendBlank is set.
	if (iNL && newl) { 
		PrNL() ;
	}
	else if (iAppendBlank) iOutput.print(" ") ;
}

public final void WriteRaw (String str) {
	iOutput.print(str) ;		
}
		
public final void WriteRawln (String str) {
	iOutput.print(str) ;		
	PrNL() ;
}
		


private final static String sNewLineSep  = "\r\n" ;

/**
 * Every line break flushes, so each completed line reaches the underlying stream at once.
 */
private void PrNL () {
	iOutput.print(sNewLineSep) ;
	iOutput.flush() ;
}

private final void WriteDate (java.util.Date d) {
	iOutput.print("BG_TTime   {  ") ;
	synchronized(sDateFormatter) {
		iOutput.print(sDateFormatter.format(d)) ;
	}
	iOutput.print("  }") ;
}

// Write the string to the output in a human readable form matching the client 
// syntax for strings.
private final void WriteString (String s) throws IOException {
	int len = s.length() ;
	char ch ;
	
	iOutput.print("\"") ;
	// Printable characters are copied in runs; the loop index has already moved past the character
	// that started the run.
	for (int i=0; i<len; ) {
		ch = s.charAt(i++) ;
		// A double quote is escaped here; backslash and single quote fall to WriteCharacter_,
		// which escapes them.
		if (ch == '"') {
			iOutput.print ("\\\"") ;
		}
		else if (ch >= ' ' && ch < 0x7f && ch != '\\' && ch != '\'' ) {
			// It's printable, just do it.
			int runStart = i-1 ;
			ch = 0 ;
			for (; i<len ; i++) {
				ch = s.charAt(i) ;
				// A run stops at any character that needs escaping, leaving i on it for the next
				// outer pass.
				if (ch < ' ' || ch >= 0x7f || ch == '"' || ch == '\\' || ch == '\'' ) {
					break ;
				}
			}
			iOutput.print (s.substring(runStart, i)) ;
		} else {
			WriteCharacter_ (ch) ;
		}
	}
	iOutput.print("\"") ;
}

private final void WriteCharacter (Character c) throws IOException {
	iOutput.print("'") ;
	WriteCharacter_((char) c) ;
	iOutput.print("'") ;
}

/**
 * One-element buffer reused to turn a single char into a String for UTF-8 encoding.
 */
private char[]		iCharArr ;
private final void WriteCharacter_ (char ch) throws IOException {
	if (ch == '\\') {
		iOutput.print ("\\\\") ;
	} else if (ch == '\'') {
		iOutput.print ("\\'") ;
	} else if (ch >= ' ' && ch < 0x7f) {
		// It's printable, just do it.
		iOutput.print(ch) ;
	} else if (ch == '\n') {
		iOutput.print("\\n") ;
	} else if (ch == '\r') {
		iOutput.print("\\r") ;
	} else if (ch == '\b') {
		iOutput.print("\\b") ;
	} else if (ch == '\t') {
		iOutput.print("\\t") ;
	} else {
		// Each UTF-8 byte becomes a three-digit octal escape, for example U+00E9 encodes to bytes
		// 0xC3 0xA9 and prints as \303\251.
		if (sCharOct) {
			if (iCharArr == null) {
				iCharArr = new char[1] ;
			}
			iCharArr[0] = ch ;
			byte[] bytes = new String(iCharArr).getBytes("UTF8") ;
			for (int i=0; i<bytes.length; i++) {
				String oc = Integer.toOctalString (bytes[i] & 0xff) ;
				int len = oc.length() ;
				iOutput.print("\\") ;
				if (len == 1) iOutput.print("00") ;
				else if (len == 2 ) iOutput.print("0") ;
				iOutput.print(oc) ;
			}
		} else {
			String str = Integer.toHexString(ch) ;
			int len = str.length() ;
			iOutput.print("\\u") ;
			if (len == 1) iOutput.print("000") ;
			else if (len == 2) iOutput.print("00") ;
			else if (len == 3) iOutput.print("0") ;
			iOutput.print(str) ;
		}
	}
}

private final void WriteHashtable (Hashtable hT) throws IOException {
	iOutput.print("BG_TDict   {") ;
	PrNL() ;
	String indent = IncrementIndent () ;
	boolean sav = iNL ;
	// Each entry prints as "[ key ] = value" on its own indented line, with iNL cleared so the key
	// and value end with blanks.
	for (Enumeration e=hT.keys(); e.hasMoreElements(); ) {
		iNL = false ;
		Object key = e.nextElement() ;
		Object val = hT.get(key) ;
		iOutput.print(indent) ;
		iOutput.print("[ ") ;
		WriteObject(key) ;
		iOutput.print(" ] = ") ;
		WriteObject(val) ;
		PrNL() ;
		iNL = true ;
	}
	// Restores the caller's state so an enclosing container still sees iNL false.
	iNL = sav ;
	// The closing brace is indented one level less than the entries.
	iOutput.print(DecrementIndent () + "}") ;
}

private final void WriteVector (Vector v) throws IOException {
	iOutput.print("BG_TArray  {") ;
	PrNL() ;
	String indent = IncrementIndent () ;
	boolean sav = iNL ;
	// Elements print with their index, in order.
	for (int i=0; i<v.size(); i++) {
		Object val = v.elementAt(i) ;
		iOutput.print(indent) ;
		iOutput.print("[ " + i + " ] = ") ;
		iNL = false ;
		WriteObject (val) ;
		PrNL() ;
		iNL = true ;
	}
	iNL = sav ;
	iOutput.print(DecrementIndent () + "}") ;
}

private final void WriteHumanReadable (BG_IHumanReadable obj) throws IOException {
	String clName = obj.getClass().getName() ;
	int ind = clName.lastIndexOf('.') ;
	if (ind < 0) throw new BG_TStreamException ("BG_THumanReadableOutputStream.WriteHumanReadable:wrong package:" + clName) ;
	// The simple class name heads the block; the object writes its own body through BG_WriteTo
	// with the indent raised.
	iOutput.print(clName.substring(ind+1) + "   " + "{") ;
	IncrementIndent () ;
	obj.BG_WriteTo(iOutput) ;
	iOutput.print (DecrementIndent () + "}") ;
}


/**
 * Returns the indent for the new, deeper level, or a single blank when indenting is disabled.
 */
public final String IncrementIndent () {
	sIndent++ ;
	if (iIndentEnabled) return IndentString() ;
	else return " " ;
}

public final String DecrementIndent () {
	sIndent-- ;
	// Clamped so unbalanced decrements cannot make the byte array size negative.
	if (sIndent < 0) sIndent = 0 ;
	if (iIndentEnabled) return IndentString() ;
	else return " " ;
}

public final String IndentString () {
	byte[] indent = new byte[sIndent*3] ;
	for (int k=0; k<indent.length; k++) {
		indent[k] = ' ' ;
	}
	return new String(indent) ;
}

/**
 * Builds a fresh writer on a memory buffer, so the result is the text WriteObject produces,
 * including its trailing CRLF. Failures are printed and whatever was written before them is
 * returned.
 */
public static final String AsString (Object obj) {
	ByteArrayOutputStream out = new ByteArrayOutputStream (1024) ;
	BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream (out) ;
	try {
		BGOut.WriteObject (obj) ;
	} catch (Exception e) {
		e.printStackTrace() ;
	}
	return out.toString() ;
}

}
