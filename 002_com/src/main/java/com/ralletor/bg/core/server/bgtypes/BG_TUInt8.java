package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Unsigned 8-bit value kept in a short. Every setter masks it, so it stays within 0..255.
 */
public class BG_TUInt8
extends Number
implements BG_IPackable
{
 public static final short sMinValue = 0; 
 public static final short sMaxValue = 255;// 2^8 -1
private static final String 
	sInflateException ="Inflate JBG_TUInt8:" 
	;
 private short iValue; // Hide internal variable for serialization.
 public BG_TUInt8()
 {
  iValue=sMinValue;
 }
 public BG_TUInt8(BG_TUInt8 other)
 {
  iValue=other.iValue;
 }
 /**
  * Only the low 8 bits are kept: 300 gives 44, 256 gives 0 and -1 gives 255.
  */
 public BG_TUInt8(int val){iValue=(short)(val&sMaxValue);}

// Number support
/**
* Returns the value of the specified number as a byte.
 * This may involve rounding or truncation.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>byte</code>.
 */
public byte byteValue()
{return (byte) iValue;}

/**
 * Returns the value of the specified number as a <code>double</code>.
 * This may involve rounding.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>double</code>.
 */
public double doubleValue(){return (double)iValue;}

/**
 * Returns the value of the specified number as a <code>float</code>.
 * This may involve rounding.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>float</code>.
 */
public float floatValue(){return (float)iValue;}

/**
 * Returns the value of the specified number as an <code>int</code>.
 * This may involve rounding or truncation.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>int</code>.
 */
public int intValue(){return iValue;}

/**
 * Returns the value of the specified number as a <code>long</code>.
 * This may involve rounding or truncation.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>long</code>.
 */
public long longValue(){return (long) iValue;}

/**
 * Returns the value of the specified number as a <code>short</code>.
 * This may involve rounding or truncation.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>short</code>.
 */
public short shortValue(){ return iValue;}

 /**
 * Get the value of the Integer.
 * @return short
 */
 public short Value()
 {
  return iValue;
 }

/**
 * Set the value of the integer.
 * @param val Sets any int type to the Integer.
 */
public void setValue(int val)
{
  iValue=(short)(val&sMaxValue);
}

/**
 * Get the string representation of this integer.
 * @return The string representation of the integer like 34
 */
 public String toString()
 {
  // The value is never negative, so the text is always "0" to "255".
  return Short.toString(iValue);
 }
 /**
  * Does this object contain the same value as another JBG_TUInt8.
  * @param obj The other JBG_TUInt8 for comparison.
  * @return boolean TRUE: The same value, FALSE Different value.
  */
 public boolean equals(Object obj)
 {
  if(obj==null) return false;
  if(!(obj instanceof BG_TUInt8)) return false;
  return(iValue==((BG_TUInt8)obj).Value());
 }
 /**
  * Get a HashCodeValue for this object.
  * @return The hashcodevalue for storage in hashtables.
  */
 public int hashCode()
 {
  return iValue;
 }

// Bin stream support
 public final void BG_Pack(BG_IOutputStream BGOut)
 throws IOException
 {
  BGOut.GetDataOutputStream().write( Stream() );
 }
 /**
  * One byte. Values 128..255 are stored as negative Java bytes and restored by the mask in
  * Inflate.
  */
 final byte[] Stream()
 {
  byte[] retval=new byte[1];
  retval[0]=(byte)(iValue&255);
  return retval;
 } 

 
  public final void BG_UnPack(BG_IInputStream BGIn)  throws IOException
 {
   byte[] bytes=new byte[1];
   BGIn.GetDataInputStream().readFully(bytes);
   Inflate(bytes);
 }
 
  final void Inflate(byte[] bytes)
 throws  IOException
 {
  if(bytes==null || bytes.length!=1)
   throw new BG_TStreamException(sInflateException);
  // Masking with 255 turns the byte 0xFF into 255 instead of -1.
  iValue = ((short)(255&bytes[0]));
 }

 /**
  * No length check: an empty array throws ArrayIndexOutOfBoundsException, and extra bytes are
  * ignored.
  */
 public BG_TUInt8(byte[] bytes)
 {
	iValue = ((short)(255&bytes[0]));
 }

 /************
  * Efficient packing
  * @param bytes
  * @throws IOException
  * @return short
  */
 public static final short BG_UnPackFast(byte bytes[]) 
 throws IOException 
 {
 	  // The fast form is one type byte followed by one value byte, so the array needs at least 2
 	  // bytes.
 	  if( bytes[0] !=  BG_TBGTypes.sType_TUInt8 )
 	  	throw new BG_TStreamException("Unexpected value"+bytes[0]);
 	  return (short)((255&bytes[1]));
 }
 
 public static final void BG_PackFast(DataOutputStream out,short sh)
 throws IOException 
 {
  // Writes 2 bytes. Only the low 8 bits of sh are written, so 256 writes 0.
  out.writeByte(BG_TBGTypes.sType_TUInt8);
  out.write(sh & 255);
 }
 

 
}// BG_TTUInt8
