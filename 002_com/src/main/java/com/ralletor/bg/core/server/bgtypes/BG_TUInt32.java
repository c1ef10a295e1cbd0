package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Unsigned 32-bit value kept in a long, because it does not fit in a signed int.
 */
public class BG_TUInt32
extends Number
implements BG_IPackable
{
 public static final long sMinValue = 0 ;
 public static final long sMaxValue = 4294967295L;// 2^32 -1, too big for a Java int
private static final String 
	sInflateException ="Inflate JBG_TUInt32:" 
	;
 private long iValue; // Hide internal variable for serialisation.
 public BG_TUInt32()
 {
  iValue=sMinValue;
 }
 public BG_TUInt32(BG_TUInt32 other)
 {
  iValue=other.iValue;
 }
 /**
  * The mask keeps only the low 32 bits, so -1 gives 4294967295.
  */
 public BG_TUInt32(long val){iValue=val&sMaxValue;}

// Number support
/**
* Return the value of the specified number as a byte.
 * This may involve rounding or truncation.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>byte</code>.
 */
public byte byteValue()
{return (byte) iValue;}

/**
 * Return the value of the specified number as a <code>double</code>.
 * This may involve rounding.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>double</code>.
 */
public double doubleValue(){return (double)iValue;}

/**
 * Return the value of the specified number as a <code>float</code>.
 * This may involve rounding.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>float</code>.
 */
public float floatValue(){return (float)iValue;}

/**
 * Return the value of the specified number as an <code>int</code>.
 * This may involve rounding or truncation.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>int</code>.
 */
public int intValue(){return (int)iValue;}

/**
 * Return the value of the specified number as a <code>long</code>.
 * This may involve rounding or truncation.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>long</code>.
 */
public long longValue(){return iValue;}

/**
 * Return the value of the specified number as a <code>short</code>.
 * This may involve rounding or truncation.
 *
 * @return  the numeric value represented by this object after conversion
 *          to type <code>short</code>.
 */
public short shortValue(){ return (short)iValue;}

 /**
 * Get the value of the Integer.
 * @return long
 */
 public long Value()
 {
  return iValue;
 }

/**
 * Set the value of the integer.
 * @param val Sets any int type to the Integer.
 */
public void setValue(long val)
{
  iValue=val&sMaxValue;
}
/**
 * A negative result is clamped to 0 instead of wrapping: a value of 3 incremented by -5 becomes 0.
 */
public final void increment(int v)
{
 iValue+=v;
 if(iValue<0) iValue=0;
}

/**
 * Get the string representation of this integer.
 * @return The string representation of the integer like 34
 */
 public final String toString()
 {
  return Long.toString(iValue);
 }
 /**
  * Does this object contain the same value as another TUInt32.
  * @param obj The other TUInt32 for comparison.
  * @return boolean TRUE: The same value, FALSE Different value.
  */
 public boolean equals(Object obj)
 {
  if(obj==null) return false;
  if(!(obj instanceof BG_TUInt32)) return false;
  return(iValue==((BG_TUInt32)obj).Value());
 }
 /**
  * Get a HashCodeValue for this object.
  * @return The hashcodevalue for storage in hashtables.
  */
 public int hashCode()
 {
  // This is the standard long hash. For values below 2^31 it equals the value itself.
  return (int)(iValue^(iValue>>>32));
 }

// Bin stream support

 public final void BG_Pack(BG_IOutputStream BGOut)
 throws IOException
 {
  BGOut.GetDataOutputStream().write( Stream() );
 }

 final byte[] Stream()
 {
  // Big-endian order: 16909060 (0x01020304) gives {1, 2, 3, 4}.
  byte[] retval=new byte[4];
  retval[0]=(byte)(((iValue>>>24))&255);
  retval[1]=(byte)(((iValue>>>16))&255);
  retval[2]=(byte)(((iValue>>>8))&255);
  retval[3]=(byte)(((iValue))&255);
  return retval;

 } 

 public final void BG_UnPack(BG_IInputStream BGIn)  throws IOException
 {
  byte[] bytes=new byte[4];
  BGIn.GetDataInputStream().readFully(bytes);
  Inflate(bytes);
 } 

 final void Inflate(byte[] bytes) throws IOException
 {
  if(bytes==null || bytes.length!=4)
   throw new BG_TStreamException(sInflateException);
  // The value is built from two 16-bit halves: 0x0102 shifted left by 16, OR 0x0304, gives
  // 0x01020304. val is a long, so the shift cannot turn the result negative.
  long val = ((255&bytes[0])<<8) | (255&bytes[1]);
  int val2 = ((255&bytes[2])<<8) | (255&bytes[3]);
  iValue= (0xFFFFFFFFL&(val<<16)) | (0xFFFFL&val2);
  return;
 }

 /**
  * No length check: fewer than 4 bytes throws ArrayIndexOutOfBoundsException, and extra bytes are
  * ignored.
  */
 public BG_TUInt32(byte[] bytes)
 {
	long val = ((255&bytes[0])<<8) | (255&bytes[1]);
	int val2 = ((255&bytes[2])<<8) | (255&bytes[3]);
	iValue= (0xFFFFFFFFL&(val<<16)) | (0xFFFFL&val2);
 }


 /************
  * Efficient packing
  * @param bytes
  * @throws IOException
  * @return long
  */
 public static final long BG_UnPackFast(byte bytes[]) 
 throws IOException 
 {
 	  // The fast form is one type byte followed by four big-endian value bytes, 5 bytes in all.
 	  if( bytes[0] !=  BG_TBGTypes.sType_TUInt32 )
 	  	throw new BG_TStreamException("Unexpected value"+bytes[0]);
 	  long val = ((255&bytes[1])<<8) | (255&bytes[2]);
 	  int val2 = ((255&bytes[3])<<8) | (255&bytes[4]);
 	  return (0xFFFFFFFFL&(val<<16)) | (0xFFFFL&val2);
 }
 
 public static final void BG_PackFast(DataOutputStream out,long l)
 throws IOException 
 {
  // Writes 5 bytes. Only the low 32 bits of l are written; higher bits are dropped.
  out.writeByte(BG_TBGTypes.sType_TUInt32);
  out.write((int)(l >>> 24)&255);
  out.write((int)(l >>> 16)&255);
  out.write((int)(l >>>  8)&255);
  out.write((int)(l >>>  0)&255);
 }
 
}// BG_TUInt32
