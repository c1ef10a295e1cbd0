/*
 * Turns a text notation into Java values by pulling tokens from one shared StreamTokenizer. Its
 * syntax makes letters, digits, '+', '-', '.', '_' and Latin-1 letters into words, and makes most
 * other characters into one-character tokens. ReadObject is the entry point: a word becomes a
 * keyword constant, a number (through NumberRead) or a typed value written as Name { ... }, and a
 * double or single quote starts a string or character literal. The typed readers call back into
 * ReadObject for nested keys and values, so dictionaries, arrays and other named types nest to any
 * depth over the same tokenizer position. ReadString briefly resets the tokenizer so every
 * character arrives alone, then reinstalls this syntax; a static fallback swapped by
 * SetIgnoreBG_IPackable stands in for packed values that fail to decode.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/* A Tokenizer for human readable IO
 * There is some subtle difference with java.io.StreamTokenizer
 * Number can also start with '+'
 **/
 
public class BG_THumanReadableInputStream 
{
 				/**
 				 * Static fallback shared by every instance; while it is null, a packed value that
 				 * fails to decode makes ReadBG_IPackable throw IOException.
 				 */
 				private static Object sIgnoreBG_IPackable;
 /**
  * All readers consume from this one tokenizer in sequence, so each method starts where the
  * previous one stopped.
  */
 private StreamTokenizer iTokenizer;
 
 /**
  * Scratch buffer for ReadString, created on the first string and reset at the start of each one;
  * it holds raw UTF-8 bytes until the closing quote.
  */
 private ByteArrayOutputStream iBytesStr;
 
 /**
  * InputStreamReader without a charset argument decodes the bytes with the platform default
  * charset.
  */
 public BG_THumanReadableInputStream(InputStream source)
 {
 this(new BufferedReader(new InputStreamReader(source)));
 }

 public BG_THumanReadableInputStream(Reader source)
 {
 this(new BufferedReader(source));
 }

 
 /**
  * Every reader-based constructor ends here, so the word syntax is installed before the first
  * token is read.
  */
 public BG_THumanReadableInputStream(BufferedReader source)
 {
  iTokenizer= new StreamTokenizer(source);
  InstallSyntax();
 }
 
	public void InstallSyntax()

		{
	  	InstallSyntax(iTokenizer);
	  }

 /**
  * resetSyntax also switches off number parsing and comment characters, so numbers arrive as words
  * for NumberRead to parse. Quotes are ordinary tokens, so the tokenizer's own quoted-string
  * handling is off and ReadString and ReadCharacter process escapes themselves.
  */
 public static void InstallSyntax(StreamTokenizer tokenizer)
 {
  
  
  tokenizer.resetSyntax();
  tokenizer.wordChars('a','z');
  tokenizer.wordChars('A','Z');
  
  // iso8859-1
  tokenizer.wordChars(0xa0,0xff);

  tokenizer.wordChars('-','-');
  tokenizer.wordChars('+','+');
  tokenizer.wordChars('.','.');
  tokenizer.wordChars('0','9');
  tokenizer.wordChars('_','_');
  
  // Every control character and the space are separators, which makes line breaks plain whitespace
  // between tokens.
  tokenizer.whitespaceChars(0,' ');
  
  tokenizer.ordinaryChar('\"');
  tokenizer.ordinaryChar('\'');
  
 }
 
 /**
  * Keeps the caller's syntax as given, but the first string read calls InstallSyntax and from then
  * on replaces that syntax on this tokenizer.
  */
 public BG_THumanReadableInputStream(StreamTokenizer source)
 {
  iTokenizer= source;
 }

					/**
					 * Returns the previous fallback so a caller can put it back later; the field
					 * is static, so the change affects every instance.
					 */
					public static final Object SetIgnoreBG_IPackable(Object dummy)

						{
							Object retval;
							retval= sIgnoreBG_IPackable;
							sIgnoreBG_IPackable= dummy;
							return retval;
					}
  
 /**
  * Reads exactly one value, e.g. true gives Boolean.TRUE, 12 gives Integer 12 and 'x' gives
  * Character x. End of input throws EOFException rather than a syntax error. NumberFormatException
  * is unchecked and passes straight through for a word such as 12abc.
  */
 public final Object ReadObject() throws IOException, BG_EHRSyntaxError
									{
  int token;
   outer:
  while (true)
  {
  token= iTokenizer.nextToken();
  switch (token)
  {
   case StreamTokenizer.TT_EOF:
    throw(new EOFException());
   // Only a tokenizer that reports line ends produces this; such tokens are skipped.
   case StreamTokenizer.TT_EOL:
    continue outer;
   // Only an externally supplied tokenizer that parses numbers can produce this token type; it is
   // rejected.
   case StreamTokenizer.TT_NUMBER:
    throw(new BG_EHRSyntaxError("hoe kan dat nu?"));
   case StreamTokenizer.TT_WORD:
							 {
 						return WordRead(iTokenizer.sval);
    }
   case '\"':
					 {
					 return ReadString();
				  }
				 case '\'':
				 {
				 
						Object retval=ReadCharacter();
					return retval;
				}
	 default:
    throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadObject:UnExpected character <"+
				 String.valueOf(iTokenizer.ttype)+"> at line "+String.valueOf(iTokenizer.lineno())));
  }
 }
}

 /**
  * Keywords are compared case-insensitively, so True or null work too. NULL yields a real null and
  * ILLEGAL the shared BG_TAnyNull instance. Any other word is passed on with its original case.
  */
 private final Object WordRead(String word) throws IOException, NumberFormatException, BG_EHRSyntaxError
						{
					 String upC= word.toUpperCase();
					 if (upC.compareTo("TRUE")==0)
								{
								return Boolean.TRUE;
				}
				 if (upC.compareTo("FALSE")==0)
								{
								return Boolean.FALSE;
				}
    if (upC.compareTo("NULL")==0)
				{
				return null;
				}
			 if (upC.compareTo("ILLEGAL")==0)
							{
							return BG_TAnyNull.sInstance;
			}
				// A tokenizer word is never empty, so charAt(0) always exists. A leading digit or
				// sign selects a number, so -abc reaches NumberRead and fails there; any other
				// word is treated as a type name.
				char b= word.charAt(0);
				if ((b>='0' && b<='9') || b=='+' || b=='-')
						return NumberRead(word);
					else
					return ReadHumanReadable(word);
	
			}
/**
 * Called after the opening quote has been consumed. With the syntax reset, every character,
 * including spaces, newlines and digits, is its own token. The bytes are decoded as UTF-8 only
 * once, at the end, so consecutive octal escapes can spell one multi-byte character.
 */
final String ReadString() throws IOException,BG_EHRSyntaxError
 {
  boolean cont= true;
  boolean slash= false;
  int oct;
  char [] bf= null;
  if (iBytesStr == null)
   iBytesStr= new ByteArrayOutputStream(300);
  iBytesStr.reset();
  iTokenizer.resetSyntax();
  while (cont)
  {
   int token= iTokenizer.nextToken();
   if (token == StreamTokenizer.TT_EOF)
    throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:missing end quote at line "+
    String.valueOf(iTokenizer.lineno())));
   // slash records a preceding backslash and applies to the next single token only.
   if (!slash)
   switch (token)
    {
    case '\\':
				slash= true;
    break;
    case '\"':
    cont= false;
    break;
    case StreamTokenizer.TT_WORD: // characters above 255 come as words
    iBytesStr.write(iTokenizer.sval.getBytes("UTF8"));
    break;
    default:
    // Characters from 0x80 to 0xff become two UTF-8 bytes here, which matches the single decode at
    // the end.
    iBytesStr.write(String.valueOf((char) token).getBytes("UTF8"));
    }
   else
   {
    slash= false;
				switch (token)
				{
				 
				     case '\"':
				  case '\\':
				     case '\'':
				     // These escaped characters are ASCII, so write(int) stores each as one byte.
				     iBytesStr.write(token);
				     break;
				     
				     case 'b':  // backspace
				     iBytesStr.write('\b');
				     break;
				     
				     case 't':  // tab
				     iBytesStr.write('\t');
				     break;
				     
				     case 'n':  // line feed
				     iBytesStr.write('\n');
				     break;
				     
				     case 'r':  // carriage return
				     iBytesStr.write('\r');
				     break;
            
				     case 'u': //unicode
				     oct=(ReadHexDigit()<<12);
				     oct+=(ReadHexDigit()<<8);
				     oct+=(ReadHexDigit()<<4);
				     oct+=(ReadHexDigit());
				     if (bf == null)
				     {
				      bf= new char[1];
				     }
				     bf[0]=(char) oct;
				     iBytesStr.write(new String(bf).getBytes("UTF8"));
				    break;
				     case '0':
				     case '1':
				     case '2':
				     case '3':
				     case '4':
				     case '5':
				     case '6':
				     case '7':
				     // Three octal digits make one raw byte, e.g. \101 gives 64*1 + 8*0 + 1 = 65.
				     // The value can reach 511, and write(int) keeps only its low 8 bits.
				     oct=64*(token-'0');
				     oct+=8*ReadOctDigit();
				     oct+=ReadOctDigit();
				     iBytesStr.write(oct);
				     break;
				     
				     // Any other escaped character is rejected; the message ends with its numeric
				     // token code.
				     default:
										throw(new BG_EHRSyntaxError(
										"BG_THumanReadableInputStream.ReadString:Special character at line "+
										String.valueOf(iTokenizer.lineno())+
										":"+token));
				    }
   }
  }
			// The word syntax must be back in place before the next token is read outside the
			// string.
			InstallSyntax();
			String retval= iBytesStr.toString("UTF8");
			return retval;
 }
  /**
   * Only meaningful inside ReadString, where each character arrives as its own token.
   */
  private final int ReadOctDigit() throws BG_EHRSyntaxError, IOException
  {
   int token= iTokenizer.nextToken();
   if (token == StreamTokenizer.TT_EOF)
    throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:bad octet11 "+
    String.valueOf(iTokenizer.lineno())));
   if (token < '0' || token > '7')
    throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:bad octet12 "+
    String.valueOf(iTokenizer.lineno())));
   return(token-'0');
  }
  private final int ReadHexDigit() throws BG_EHRSyntaxError, IOException
  {
   int token= iTokenizer.nextToken();
   if (token == StreamTokenizer.TT_EOF)
    throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:bad hex11 "+
    String.valueOf(iTokenizer.lineno())));
   if ((token < '0' || token > '9') &&
      (token < 'a' || token > 'f')	&&
      (token < 'A' || token > 'F')
      )
    throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:bad hex12 "+
    String.valueOf(iTokenizer.lineno())));
   // Both letter cases are accepted; Character.digit maps 'a' and 'A' alike to 10.
   return(Character.digit((char)token,16));
  }
  private final Character ReadCharacter() throws IOException,BG_EHRSyntaxError
  {
   String msg= "BG_THumanReadableInputStream.ReadCharacter:UnExpected character at line "+
    String.valueOf(iTokenizer.lineno());
    Character retval= null;
			 int token= iTokenizer.nextToken();
    switch (token)
    {
     case StreamTokenizer.TT_EOF:
     case StreamTokenizer.TT_EOL:
     case StreamTokenizer.TT_NUMBER:
     throw(new BG_EHRSyntaxError(msg));
     
   case StreamTokenizer.TT_WORD:
    {
    // A word longer than one character, such as 'ab', is rejected.
    if (iTokenizer.sval.length() == 1)
     retval= new Character(iTokenizer.sval.charAt(0));
    else
     throw(new BG_EHRSyntaxError(msg));
    }  
			  break;
				case '\\':
				{
				 token= iTokenizer.nextToken();
				 switch (token)
				 {
					case '\\': retval= new Character('\\');  break;
					case '\'': retval= new Character('\'');  break;
					case StreamTokenizer.TT_NUMBER: throw(new BG_EHRSyntaxError(msg));
					case StreamTokenizer.TT_WORD:
					{
					 // After a backslash, t, b, r and n arrive as one-letter words.
					 if (iTokenizer.sval.length() == 1)
					 {
						switch (iTokenizer.sval.charAt(0))
						{
						case 't': retval= new Character('\t');  break;
						case 'b': retval= new Character('\b');  break;
						case 'r': retval= new Character('\r');  break;
						case 'n': retval= new Character('\n');  break;
						default: throw(new BG_EHRSyntaxError(msg));
					 }
					}
					else if (iTokenizer.sval.charAt(0) >= '0' && 
									iTokenizer.sval.charAt(0) <= '7')
					{
						 // octal escapes, up to three UTF-8 bytes each written as \ooo
						 String s= iTokenizer.sval;
       // Digits are word characters, so an escape such as \101 arrives as the single word 101,
       // which must have exactly three digits. The token after it decides whether another byte
       // follows.
       int oct1= OctalCharacterRead(s);
       token= iTokenizer.nextToken();
       // The closing quote has already been consumed here, so this path returns without the
       // end-quote check below.
       if (token == '\'')
						return new Character((char)oct1);
       else if (token == '\\')
       {
        // The backslash before the next byte is its own token, and the next octal word follows it.
        token= iTokenizer.nextToken();
        s= iTokenizer.sval;
        int oct2= OctalCharacterRead(s);
        token= iTokenizer.nextToken();
        if (token == '\'')
        {
         byte[] bf= new byte[2];
         bf[0]= (byte) oct1;
         bf[1]= (byte) oct2;
         // For example, \303\251 gives bytes 0xC3 0xA9, which UTF-8 decodes to the single
         // character U+00E9.
         String decoded=new String(bf,"UTF8");
									return new Character(decoded.charAt(0));
        }
        else if (token == '\\')
        {
         token= iTokenizer.nextToken();
         s= iTokenizer.sval;
         int oct3= OctalCharacterRead(s);
         token= iTokenizer.nextToken();
         if (token == '\'')
									{
									 byte[] bf= new byte[3];
									 bf[0]= (byte) oct1;
									 bf[1]= (byte) oct2;
									 bf[2]= (byte) oct3;
									 String decoded=new String(bf,"UTF8");
									 return new Character(decoded.charAt(0));
								 }
        else
        throw(new BG_EHRSyntaxError(msg));
        }
        else
        throw(new BG_EHRSyntaxError(msg));
       }
       else
        throw(new BG_EHRSyntaxError(msg));
          
					}
					else if (iTokenizer.sval.charAt(0) == 'u') 
								{
									//hex
									 String s= iTokenizer.sval;
							// Letters and digits are word characters, so u0041 arrives as one word
							// and must be 'u' plus four hex digits.
							retval= new Character((char)HexCharacterRead(s));
							}
							else
							throw(new BG_EHRSyntaxError(msg));
    } 
    break;
					default: throw(new BG_EHRSyntaxError(msg));
   } 
   } 
   break;
   default:
    // Any other ordinary token stands for itself, e.g. '{' or '"'.
    retval= new Character((char)iTokenizer.ttype);
  }
				 // The single character must be followed directly by the closing quote.
				 token= iTokenizer.nextToken();
    if (token != '\'')
				throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadCharacter:missing end quote at line "+
				String.valueOf(iTokenizer.lineno())));
    return(retval);
  } 
   /**
    * The word's suffix chooses the Java type. Out-of-range or malformed digits throw
    * NumberFormatException from the parse calls.
    */
   private final Object NumberRead(String word) throws NumberFormatException, BG_EHRSyntaxError
   {
    String msg= new String("BG_THumanReadableInputStream.NumberRead:unexpected - "+ String.valueOf(iTokenizer.lineno()));
    boolean plus= false, min= false;
    if (word.charAt(0) == '+')
     plus= true;
    if (word.charAt(0) == '-')
     min= true;
    String numb;
    // Uppercasing lets suffixes and the exponent be lower case, e.g. 2e3 gives Double 2000.0.
    numb= word.toUpperCase();
    if (plus)
     numb= numb.substring(1);
    // A '.' or an 'E' makes the value floating point: suffix S gives Float, L gives Double, and no
    // suffix gives Double, e.g. -1.5L gives Double -1.5.
    if ((numb.indexOf('.') >= 0) || (numb.indexOf('E') >= 0) )
    {
				int len= numb.length();
				if (numb.endsWith("S"))
					return(Float.valueOf(numb.substring(0,len-1)));
				else if (numb.endsWith("L"))
					return(Double.valueOf(numb.substring(0,len-1)));
				else
     return(Double.valueOf(numb));
    }
    else
    {
				// Removing the minus and adding it back leaves numb unchanged; min is what
				// matters, because it rejects unsigned suffixes.
				if (min)
						numb= numb.substring(1);
				int base= 10;
				if (min)
						numb= "-"+numb;
				int len= numb.length();
				// The two-letter unsigned suffixes are tested before the single B, S, L, X and U
				// because a word like 200UB also ends in B; 200UB gives BG_TUInt8(200).
				if (numb.endsWith("UB"))
				{
						// A negative unsigned value such as -1U is a syntax error.
						if (min)
								throw(new BG_EHRSyntaxError(msg));
				return(new BG_TUInt8(Integer.parseInt(numb.substring(0,len-2),base)));
			  }
				if (numb.endsWith("US"))
				{
						if (min)
								throw(new BG_EHRSyntaxError(msg));
				return(new BG_TUInt16(Integer.parseInt(numb.substring(0,len-2),base)));
				}
				if (numb.endsWith("UL"))
    {
						if (min)
								throw(new BG_EHRSyntaxError(msg));
      return(new BG_TUInt32(Long.parseLong(numb.substring(0,len-2),base)));
				}
				if (numb.endsWith("UX"))
				{
						if (min)
								throw(new BG_EHRSyntaxError(msg));
				return(new BG_TUInt64(Long.parseLong(numb.substring(0,len-2),base)));
			  }
				if (numb.endsWith("U"))
				{
						if (min)
								throw(new BG_EHRSyntaxError(msg));
				return(new BG_TUInt32(Long.parseLong(numb.substring(0,len-1),base)));
				}
				// B gives Byte, S gives Short, L gives Integer, X gives Long and no suffix gives
				// Integer. For example, 7X gives Long 7, while 300B throws NumberFormatException
				// because 300 is outside the byte range.
				if (numb.endsWith("B"))
					return(new Byte(Byte.parseByte(numb.substring(0,len-1),base)));
				if (numb.endsWith("S"))
					return(new Short(Short.parseShort(numb.substring(0,len-1),base)));
				if (numb.endsWith("L"))
      return(new Integer(Integer.parseInt(numb.substring(0,len-1),base)));
				else if (numb.endsWith("X"))
					return(new Long(Long.parseLong(numb.substring(0,len-1),base)));
			 else
				return(new Integer(Integer.parseInt(numb,base)));
    }
   }
   /**
    * Requires exactly three characters; a word such as 128 passes the first-digit test in
    * ReadCharacter but fails here with NumberFormatException.
    */
   private final int OctalCharacterRead(String word) 
						throws BG_EHRSyntaxError, NumberFormatException
   {
    if (word.length() != 3)
				throw(new BG_EHRSyntaxError("Bad Octal Character Format at line "+
      String.valueOf(iTokenizer.lineno())));
    return(Integer.parseInt(word,8));
   }
				/**
				 * Expects 'u' plus four hex digits, e.g. u0041 gives 65.
				 */
				private final int HexCharacterRead(String word) throws BG_EHRSyntaxError, NumberFormatException
    {
      if (word.length() != 5)
								throw(new BG_EHRSyntaxError("Bad Hex Character Format at line "+ String.valueOf(iTokenizer.lineno())));
      return(Integer.parseInt(word.substring(1),16));
    }

  /**
   * The '{' must come right after the name. Dict, array and time bodies leave the '}' for the
   * check at the end, while ReadBG_IPackable consumes its own '}' and so returns early. Any other
   * name is resolved to a class whose BG_ReadFrom reads the body from this same tokenizer.
   */
  private final Object ReadHumanReadable(String classNam) throws IOException,BG_EHRSyntaxError
  {
   Object objBG = null;
   
   int token;
   
   token= iTokenizer.nextToken();
   if (token != '{')
    throw(new BG_EHRSyntaxError("ReadHumanReadable:Missing { at line "+ String.valueOf(iTokenizer.lineno())+" read <"+token+"> for class "+classNam));

   if (classNam.compareTo("BG_TDict") == 0)
    objBG= ReadHashtable();
   else if (classNam.compareTo("BG_TArray") == 0)
    objBG= ReadVector();
	  else if (classNam.compareTo("BG_TTime") == 0)
					objBG= ReadDate();
				else if (classNam.compareTo("BG_IPackable") == 0)
							return ReadBG_IPackable();
   else
   {
		Class c= null;
    try
    {
    c= BG_TBGTypes.GetBGClassFor(classNam);
    }
    catch (Exception e)
    {
     // Lookup failures are rethrown as syntax errors that carry the line and the type name.
     throw(new BG_EHRSyntaxError(BG_TStreamException.MessageFrom2(
      "ReadHumanReadable at line "+ String.valueOf(iTokenizer.lineno())+":" +classNam, e) ));
    }
    try
    {
    // A class that does not implement BG_IHumanReadable fails the cast, and that failure is
    // wrapped like any other exception.
    objBG= c.newInstance();
				((BG_IHumanReadable)objBG).BG_ReadFrom(iTokenizer);
			 }
    catch (Exception e)
    {
     throw(new BG_EHRSyntaxError(BG_TStreamException.MessageFrom2(
								"ReadHumanReadable at line "+ String.valueOf(iTokenizer.lineno())+":" +classNam, e) ));
    }
   }

   token= iTokenizer.nextToken();
   if (token != '}')
    throw(new BG_EHRSyntaxError("ReadHumanReadable:Missing } at line "+ String.valueOf(iTokenizer.lineno())));
   
   return(objBG);
  }

				/**
				 * Each word between the braces is read as hex pairs, and bytes from all words are
				 * joined, e.g. 0A1b gives 0x0A, 0x1B. After a bad word the loop still reads up to
				 * '}', so the tokenizer ends just past the value.
				 */
				private final Object ReadBG_IPackable() throws IOException
				{
						Object retval= null;
						ByteArrayOutputStream buf= new ByteArrayOutputStream(512);
						while (true)
						{
						 int token= iTokenizer.nextToken();
						 if (token == '}')
								break;
						 if (token == StreamTokenizer.TT_EOF)
								throw(new EOFException());
						 // Once buf is null, the remaining tokens are only consumed. An odd-length
						 // word, a non-hex pair or a non-word token (sval null) all end up in the
						 // catch.
						 if (buf != null)
						 try
				  {
								 final String text=iTokenizer.sval;
							  for (int i= 0; i<text.length(); i+=2)
												buf.write(Integer.parseInt(text.substring(i,i+2),16));
				  }
          catch (Throwable exc)
          {
           buf= null;
          }
						}
						if (buf != null)
						{
      // The joined bytes are decoded by BG_TInputStream as one stored object.
      BG_TInputStream bgIn= new BG_TInputStream(new ByteArrayInputStream(buf.toByteArray()));
						 try
						 {
       retval= bgIn.ReadObject();
						 }
      catch (Throwable exc)
      {
       buf= null;
      }
					}
     // A failed decode and a decoded null both leave retval null, so either one is replaced by the
     // static fallback or raises IOException.
     if (retval == null)
     {
      if (sIgnoreBG_IPackable == null)
       throw(new IOException("Problem parsing BG_IPackable"));
      else
												retval= sIgnoreBG_IPackable;
						 }
       
					return retval;
			}

 /**
  * Reads zero or more [key]=value entries up to the closing brace. Keys and values go through
  * ReadObject, so both can be nested values. A repeated key replaces the earlier value, and
  * Hashtable.put throws NullPointerException for a NULL key or value.
  */
 private final Hashtable ReadHashtable() throws IOException, BG_EHRSyntaxError
 {
  Hashtable retval= new Hashtable();
  int token;
  boolean cont= true;
  Object key, val;
  
  synchronized (retval)
  {
   while (cont)
   {
   token= iTokenizer.nextToken();
   switch (token)
   {
    case StreamTokenizer.TT_EOF:
    throw(new EOFException());
    case '[':
    case StreamTokenizer.TT_EOL:
    break;
    case  '}':
    {
     // The '}' is pushed back so that ReadHumanReadable can check it.
     iTokenizer.pushBack();
     cont= false;
    }
    break;
    case StreamTokenizer.TT_NUMBER:
    {
     throw(new BG_EHRSyntaxError("hoe kan dat nu?"));
    }
    default:
					throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadHashtable:UnExpected character <"+
					String.valueOf(iTokenizer.ttype)+"> at line "+
										String.valueOf(iTokenizer.lineno())));
   }
   if (!cont)
    break;
   key= ReadObject();
   token= iTokenizer.nextToken();
   if (token != ']')
    throw(new BG_EHRSyntaxError("ReadHashtable:Missing ] at line "+ String.valueOf(iTokenizer.lineno())));
   token= iTokenizer.nextToken();
   if (token != '=')
    throw(new BG_EHRSyntaxError("ReadHashtable:Missing = at line "+ String.valueOf(iTokenizer.lineno())));
   val= ReadObject();
   retval.put(key,val);
   }
   return(retval);
  }  
 }

 /**
  * Reads [index]=value entries; each index must parse to an Integer, or the cast throws. Gaps are
  * padded with null before the value is appended, so [0]=a [3]=b gives a at 0, nulls at 1 and 2,
  * and b at 3, for a size of 4.
  */
 private final Vector ReadVector() throws IOException, BG_EHRSyntaxError
 {
  Vector retval= new Vector(10);
  int token;
  boolean cont= true;
  Integer ind;
  Object val;
  int ind_;

  synchronized (retval)
  {
   while (cont)
   {
				 token= iTokenizer.nextToken();
				 switch (token)
				 {
				  case StreamTokenizer.TT_EOF:
				  throw(new EOFException());
				 case '[':
				  case StreamTokenizer.TT_EOL:
				  break;
				  case  '}':
				  {
				   iTokenizer.pushBack();
				   cont= false;
				 }
				 break;
				 case StreamTokenizer.TT_NUMBER:
				 {
					throw(new BG_EHRSyntaxError("hoe kan dat nu?"));
				 }
				 default:
    throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadVector:UnExpected character <"+
    String.valueOf(iTokenizer.ttype)+"> at line "+
    String.valueOf(iTokenizer.lineno())));
				}
				if (!cont)
				 break;
				ind= (Integer)ReadObject();
				token= iTokenizer.nextToken();
				if (token != ']')
						throw(new BG_EHRSyntaxError("ReadVector:Missing ] at line "+
						String.valueOf(iTokenizer.lineno())));
				token= iTokenizer.nextToken();
				if (token != '=')
						throw(new BG_EHRSyntaxError("ReadVector:Missing = at line "+
						String.valueOf(iTokenizer.lineno())));
				val= ReadObject();
				ind_= ind.intValue();
				// Preallocates room only; the size changes through the addElement calls below.
				retval.ensureCapacity(ind_+1);
  for (int i= retval.size(); i<ind_; i++)
    retval.addElement(null);
				retval.addElement(val);
			}
			return(retval);
		 }
	} 
 /**
  * Reads day/month/year hour:minute:second, with '/' and ':' as ordinary tokens and optional
  * fractional seconds. The month is 1-based in the text and made 0-based for GregorianCalendar,
  * which uses the default time zone.
  */
 private final Date ReadDate() throws IOException, BG_EHRSyntaxError
 {
  
  Integer dd_=(Integer)ReadNumberIgnore0();
  int token;
  token= iTokenizer.nextToken();
  if (token != '/')
   throw(new BG_EHRSyntaxError("ReadDate:d:Missing / at line "+ String.valueOf(iTokenizer.lineno())));
  Integer MM_=(Integer)ReadNumberIgnore0();
  token= iTokenizer.nextToken();
  if (token != '/')
   throw(new BG_EHRSyntaxError("ReadDate:m:Missing / at line "+ String.valueOf(iTokenizer.lineno())));
  // The year goes through ReadObject, so its leading zeros are not stripped, and any non-Integer
  // result fails the cast.
  Integer yy_=(Integer)ReadObject();
  Integer hh_=(Integer)ReadNumberIgnore0();
  token= iTokenizer.nextToken();
  if (token != ':')
   throw(new BG_EHRSyntaxError("ReadDate:h:Missing : at line "+ String.valueOf(iTokenizer.lineno())));
  Integer mm_=(Integer)ReadNumberIgnore0();
  token= iTokenizer.nextToken();
  if (token != ':')
   throw(new BG_EHRSyntaxError("ReadDate:m:Missing : at line "+ String.valueOf(iTokenizer.lineno())));
  double ss;
  Object sso=ReadNumberIgnore0();
  if (sso instanceof Integer)
   ss= ((Integer)sso).doubleValue();
  else if (sso instanceof Double)
   ss= ((Double)sso).doubleValue();
  else if (sso instanceof Float)
   ss= ((Float)sso).doubleValue();
  else
   throw(new BG_EHRSyntaxError("ReadDate:Bad seconds at line "+ String.valueOf(iTokenizer.lineno())));
  
  // Seconds 30.5 give ssi 30 and millis 500. Seconds 59.9996 round to millis 1000, and calendar
  // add carries that into the next minute.
  int ssi=(int)Math.floor(ss);
  int millis=(int)Math.round((ss-ssi)*1000);
  GregorianCalendar c= new GregorianCalendar(yy_.intValue(), MM_.intValue()-1, dd_.intValue(),
  hh_.intValue(), mm_.intValue(), ssi);
  c.add(GregorianCalendar.MILLISECOND,millis);
  return(c.getTime());
 }
 
	/**
	 * Strips leading zeros before NumberRead, e.g. 09 becomes 9, 00 becomes 0, and 00.5 becomes .5
	 * and then 0.5. A non-word token is a syntax error.
	 */
	final Object ReadNumberIgnore0() throws IOException, BG_EHRSyntaxError
 {
  String word;
  int token;
  token= iTokenizer.nextToken();
  switch (token)
  {
   case StreamTokenizer.TT_WORD:
   {
    word= iTokenizer.sval;   
    while (word.startsWith("0"))
     word= word.substring(1);
    if (word.length() <= 0)
     word= "0";
    else if (word.startsWith("."))
     word= "0"+word;
    return(NumberRead(word));
   }
   default:
    throw(new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadNumberIgnore0:UnExpected character <"+
     String.valueOf(iTokenizer.ttype)+"> at line "+String.valueOf(iTokenizer.lineno())));
  }
 }

}
