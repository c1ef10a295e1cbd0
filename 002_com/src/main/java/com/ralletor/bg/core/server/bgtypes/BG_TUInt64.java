package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * All 64 bits are kept in a signed long. Values of 2^63 and above read back as negative from
 * Value, longValue and toString.
 */
public class BG_TUInt64
extends Number
implements BG_IPackable
{
 public static final long sMinValue = 0 ;
 public static final long sMaxValue = 4294967295L;
private static final String 
	sInflateException ="Inflate JBG_TUInt64:" 
	;
 private long iValue; // Hide internal variable for serialisation.
 public BG_TUInt64()
 {
  iValue=sMinValue;
 }
 public BG_TUInt64(BG_TUInt64 other)
 {
  iValue=other.iValue;
 }
 /**
  * No masking: a negative long stands for a value of 2^63 or more. For example, -1 packs as eight
  * 0xFF bytes.
  */
 public BG_TUInt64(long val){iValue=val;}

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
  iValue=val;
}
/**
 * Get the string representation of this integer.
 * @return The string representation of the integer like 34
 */
 public String toString()
 {
  return Long.toString(iValue);
 }
 /**
  * Does this object contain the same value as another TUInt64.
  * @param obj The other TUInt64 for comparison.
  * @return boolean TRUE: The same value, FALSE Different value.
  */
 public boolean equals(Object obj)
 {
  if(obj==null) return false;
  if(!(obj instanceof BG_TUInt64)) return false;
  return(iValue==((BG_TUInt64)obj).Value());
 }
 /**
  * Get a HashCodeValue for this object.
  * @return The hashcodevalue for storage in hashtables.
  */
 public int hashCode()
 {
  // This is the standard long hash, folding the high 32 bits into the low 32.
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
  byte[] retval=new byte[8];
  // Big-endian order: 1 gives seven zero bytes followed by 0x01.
  retval[0]=(byte)(((iValue>>>56))&255);
  retval[1]=(byte)(((iValue>>>48))&255);
  retval[2]=(byte)(((iValue>>>40))&255);
  retval[3]=(byte)(((iValue>>>32))&255);
  retval[4]=(byte)(((iValue>>>24))&255);
  retval[5]=(byte)(((iValue>>>16))&255);
  retval[6]=(byte)(((iValue>>>8))&255);
  retval[7]=(byte)(((iValue))&255);
  return retval;

 } // Stream


 public final void BG_UnPack(BG_IInputStream BGIn)  throws IOException
 {
  byte[] bytes=new byte[8];
  BGIn.GetDataInputStream().readFully(bytes);
  Inflate(bytes);
 }

 final void Inflate(byte[] bytes)
 throws  IOException
 {
  if(bytes==null || bytes.length!=8)
   throw new BG_TStreamException(sInflateException);
  // Each byte is widened to long before shifting. An int shift uses only the low 5 bits of the
  // count, so a shift of 56 would act as a shift of 24.
  iValue = (((long)(bytes[0]&255))<<56) |
           (((long)(bytes[1]&255))<<48) |
           (((long)(bytes[2]&255))<<40) |
           (((long)(bytes[3]&255))<<32) |
		   (((long)(bytes[4]&255))<<24) |
		   (((long)(bytes[5]&255))<<16) |
		   (((long)(bytes[6]&255))<<8)  |
		   (((long)(bytes[7]&255)))
		   ;
 }

 /**
  * No length check: fewer than 8 bytes throws ArrayIndexOutOfBoundsException, and extra bytes are
  * ignored.
  */
 public BG_TUInt64(byte[] bytes)
 {
   iValue =(((long)(bytes[0]&255))<<56) |
            (((long)(bytes[1]&255))<<48) |
            (((long)(bytes[2]&255))<<40) |
            (((long)(bytes[3]&255))<<32) |
 		    (((long)(bytes[4]&255))<<24) |
 		    (((long)(bytes[5]&255))<<16) |
 		    (((long)(bytes[6]&255))<<8)  |
 		    (((long)(bytes[7]&255)))
 		    ;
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
 	  // The fast form is one type byte followed by eight big-endian value bytes, so the array
 	  // needs at least 9 bytes.
 	  if( bytes[0] !=  BG_TBGTypes.sType_TUInt64 )
 	  	throw new BG_TStreamException("Unexpected value"+bytes[0]);
      // The cast binds to the masked byte before the shift, so every shift is done on a long, the
      // same as in Inflate.
      return (long)(bytes[1]&255)<<56 |
             (long)(bytes[2]&255)<<48 |
             (long)(bytes[3]&255)<<40 |
             (long)(bytes[4]&255)<<32 |
 			 (long)(bytes[5]&255)<<24 |
 			 (long)(bytes[6]&255)<<16 |
			 (long)(bytes[7]&255)<<8 |
          (long)(bytes[8]&255)
 			  ;
 }
 
 // BG_PackFast
 public static final void BG_PackFast(DataOutputStream out,long l)
 throws IOException 
 {
  // Writes 9 bytes; all 64 bits of l are written.
  out.writeByte(BG_TBGTypes.sType_TUInt64);
  out.write((int)(l >>> 56) & 255);
  out.write((int)(l >>> 48) & 255);
  out.write((int)(l >>> 40) & 255);
  out.write((int)(l >>> 32) & 255);
  out.write((int)(l >>> 24) & 255);
  out.write((int)(l >>> 16) & 255);
  out.write((int)(l >>>  8) & 255);
  out.write((int)(l >>>  0) & 255);
 }
 
}// BG_TUInt64
