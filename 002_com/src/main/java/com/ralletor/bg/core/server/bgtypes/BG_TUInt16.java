package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Unsigned 16-bit value kept in an int. Every setter masks it, so it stays within 0..65535.
 */
public class BG_TUInt16
extends Number
implements BG_IPackable
{
 public static final int sMinValue = 0;
 public static final int sMaxValue = 65535;// 2^16 -1
private static final String 
	sInflateException ="Inflate JBG_TUInt16:" 
	;
 private int iValue; // Hide internal variable for serialization.
 public BG_TUInt16()
 {
  iValue=sMinValue;
 }
 public BG_TUInt16(BG_TUInt16 other)
 {
  iValue=other.iValue;
 }
 /**
  * Only the low 16 bits are kept: -1 gives 65535 and 70000 gives 4464.
  */
 public BG_TUInt16(int val){iValue=val&sMaxValue;}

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
public short shortValue(){ return (short)iValue;}

 /**
 * Get the value of the Integer.
 * @return int
 */
 public int Value()
 {
  return iValue;
 }

/**
 * Set the value of the integer.
 * @param val Sets any int type to the Integer.
 */
public void setValue(int val)
{
  iValue=val&sMaxValue;
}
 
 /**
  * Get the string representation of this integer.
  * @return The string representation of the integer like 34
  */
 public String toString()
 {
  return Integer.toString(iValue);
 }
 /**
  * Does this object contain the same value as another JBG_TUInt16.
  * @param obj The other JBG_TUInt16 for comparison.
  * @return boolean TRUE: The same value, FALSE Different value.
  */
 public boolean equals(Object obj)
 {
  if(obj==null) return false;
  if(!(obj instanceof BG_TUInt16)) return false;
  // Only another BG_TUInt16 can be equal; an Integer of the same value is not.
  return(iValue==((BG_TUInt16)obj).Value());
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
  * Big-endian order: 4660 (0x1234) gives {0x12, 0x34}.
  */
 final byte[] Stream()
 {
  byte[] retval=new byte[2];
  retval[0]=(byte)((iValue>>>8)&255);
  retval[1]=(byte)(iValue&255);
  return retval;
 } 

 
  public final void BG_UnPack(BG_IInputStream BGIn)  throws IOException
 {
   byte[] bytes=new byte[2];
   BGIn.GetDataInputStream().readFully(bytes);
   Inflate(bytes);
 }
 
  final void Inflate(byte[] bytes)
 throws  IOException
 {
  if(bytes==null || bytes.length!=2)
   throw new BG_TStreamException(sInflateException);
  // Masking with 255 undoes Java's byte sign extension, so {0xFF, 0x01} gives 65281 rather than a
  // negative number.
  iValue = ((255&bytes[0])<<8) | (255&bytes[1]);
 }

 /**
  * No length check: fewer than 2 bytes throws ArrayIndexOutOfBoundsException, and extra bytes are
  * ignored.
  */
 public BG_TUInt16(byte[] bytes)
 {
	iValue = ((255&bytes[0])<<8) | (255&bytes[1]);
 }

 /************
  * Efficient packing
  * @param bytes
  * @throws IOException
  * @return int
  */
 public static final int BG_UnPackFast(byte bytes[]) 
 throws IOException 
 {
 	  // The fast form is one type byte followed by two value bytes, so the array needs at least 3
 	  // bytes.
 	  if( bytes[0] !=  BG_TBGTypes.sType_TUInt16 )
 	  	throw new BG_TStreamException("Unexpected value"+bytes[0]);
 	  return ((255&bytes[1])<<8) | (255&bytes[2]);
 }
 
 public static final void BG_PackFast(DataOutputStream out,int i)
 throws IOException 
 {
  // Writes 3 bytes. i is not range-checked; only its low 16 bits are written.
  out.writeByte(BG_TBGTypes.sType_TUInt16);
  out.write((i >>> 8) & 255);
  out.write(i & 255);
 }
 
}// BG_TTUInt16
