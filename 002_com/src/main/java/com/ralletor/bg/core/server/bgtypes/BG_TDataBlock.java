/*
 * Holds a raw byte array and converts it to and from two forms: a binary packed stream and a hex
 * text form. BG_Pack writes the length, then a Raw tag, the length again and the bytes, with the
 * Raw part present only when the block is non-empty. BG_UnPack reads the same layout back,
 * checking each tag byte. BG_WriteTo prints the bytes as four-digit hex words, eight per line, and
 * BG_ReadFrom parses such words until it meets a closing brace.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;

/**
 * Class for storing raw binary data.
 */
public class BG_TDataBlock implements Cloneable ,
                                      Serializable,
									  BG_IPackable ,
                                      BG_IHumanReadable {
  // Creator
  public BG_TDataBlock () { iData = sNoData; }


  public BG_TDataBlock (int s)
    { iData = new byte[s]; }

  /**
   * Creator (used by unpacking).
   * @param d array of data
   */
  public BG_TDataBlock (byte[] d)
    { iData = d;}

	/**
	 * One shared zero-length array for the no-argument constructor, so GetSize returns 0 instead
	 * of failing on null.
	 */
	private static final byte[] sNoData = new byte[0];
  private byte[] iData;

  /**
   * Access data block data.
   * @return the raw bytes
   */
  public byte[] GetData() { return(iData); }

  /**
   * Return size of the datablock.
   * @return block size (#bytes)
   */
  public int GetSize() { return(iData.length); }

  /**
   * Set data block data.
   */
  public void SetData(byte[] v) { iData = v; }

  /*
   * Zero padding for the hex words written by BG_WriteTo.
   */
  private static final String[] sPfx = new String[]{"0000","000","00","0",""};

  /**
   * Return readable description of this <i>DataBlock</i>.
   * @return The string representation
   * @see java.lang.Object#toString
   */
  public String toString() {
    return(BG_THumanReadableOutputStream.AsString(this));
  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  public Object clone() {
    Object o = null;
    // Object.clone copies only the reference, so the clone and the original share the same iData
    // array.
    try { o = super.clone(); } catch(CloneNotSupportedException e) {}
    return(o);
  }

/*
 * Routines for BG_IPackable.
 */
  /* (non-Javadoc)
 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
 */
public final void BG_Pack(BG_IOutputStream BGOut) throws IOException {
  	DataOutputStream o = BGOut.GetDataOutputStream();
    BGOut.PushBG_TUInt32(iData.length);
    // Empty blocks end after the length, which is why BG_UnPack reads the Raw part only when the
    // length is above zero.
    if(iData.length > 0) {
      o.writeByte(BG_TBGTypes.sType_Raw);
      o.writeInt(iData.length);
      o.write(iData);
    }
  }

   /* (non-Javadoc)
 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
 */
public final void BG_UnPack(BG_IInputStream BGIn) throws IOException {
  	DataInputStream istr = BGIn.GetDataInputStream();
    byte b;

    b=istr.readByte();
    if(b != BG_TBGTypes.sType_TUInt32) {
      throw(new BG_TStreamException("ReadBG_TDataBlock:1"));
    }
	int len=istr.readInt();
    // For a zero length, iData keeps whatever value it had before this call.
    if(len > 0) {
      b=istr.readByte();
      if(b!=BG_TBGTypes.sType_Raw) {
        throw(new BG_TStreamException("ReadBG_TDataBlock:2"));
      }
      len=istr.readInt();
      if(len < 0) {
        throw(new BG_TStreamException("ReadBG_TDataBlock:3"));
      }
      iData = readBytes(istr, len);
    }
  }

  /**
   * Read the given number of bytes, letting the buffer grow only as the
   * data actually arrives.
   */
  private static byte[] readBytes(DataInputStream in, int len) throws IOException {
    final int chunk = 65536;
    // Blocks up to 64 KiB are read into one exact-size array; larger ones are read in 64 KiB
    // pieces, so a large declared length grows the buffer only as bytes arrive, and a short stream
    // fails in readFully first.
    if(len <= chunk) {
      byte[] b = new byte[len];
      in.readFully(b);
      return b;
    }
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk);
    byte[] b = new byte[chunk];
    int remaining = len;
    while(remaining > 0) {
      int n = Math.min(chunk, remaining);
      in.readFully(b, 0, n);
      buf.write(b, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }

  /* (non-Javadoc)
 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.PrintWriter)
 */
public void BG_WriteTo(PrintWriter s) throws IOException {
    BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(s);
	String indent = BGOut.IndentString();

    int count=0;
    int value;
    int first,second;
    boolean last;
    String hx,pad;

    s.println();
    for(int i=0 ; i < iData.length ; ) {
		if(0 == count) {
		  s.print(indent);
		}
		else {
		  s.print(" ");
		}
		last = false;
		// Two bytes form one 16-bit word. sPfx is indexed by the hex length to pad it to four
		// digits: 0x0A05 gives "a05" of length 3, padded to "0a05".
		first = 0xff & iData[i++];
		if(i < iData.length) {
		  second = 0xff & iData[i++];
		}
		else {
		  second=0;
		  last=true;
		}
		value = (first<<8) | second;
		hx=Integer.toHexString(value);
		pad = sPfx[hx.length()]+hx;
		// An odd final byte is paired with zero and cut to two digits: 0x7f gives "7f00", printed
		// as "7f".
		if(last) {
		  pad = pad.substring(0,2);
		}
		s.print(pad);

		count++;
		if(8==count) {
		  s.println();
		  count=0;
		}
	  }
    s.println();
  }

  /* (non-Javadoc)
 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
 */
public void BG_ReadFrom(StreamTokenizer s)
  throws IOException, BG_EHRSyntaxError {
	ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
	boolean cont=true;
	while(cont) {
		int t = s.nextToken();
		switch (t) {
		case StreamTokenizer.TT_NUMBER:
			throw new BG_EHRSyntaxError("BG_TDataBlock:BG_ReadFrom:UnExpected character <"+String.valueOf(s.ttype)+"> at line "+String.valueOf(s.lineno()));
		case StreamTokenizer.TT_EOL:
			break;
		case StreamTokenizer.TT_WORD:
			int i=Integer.parseInt(s.sval,16);
			// Words of four or more digits give a high byte and then a low byte; shorter words
			// give one byte, so "7f" reads back as 127, matching BG_WriteTo's output.
			if(s.sval.length()>=4) {
				out.write(i/256);
			}
			out.write(i%256);
			break;
		case '}':
			// The brace is pushed back so the caller can consume the closing delimiter itself.
			s.pushBack();
			cont = false;
			break;
		case StreamTokenizer.TT_EOF:
			throw new EOFException();
		default:
			throw new BG_EHRSyntaxError("BG_TDataBlock:BG_ReadFrom:UnExpected character <"+String.valueOf(s.ttype)+"> at line "+String.valueOf(s.lineno()));
		}
	}
	iData=out.toByteArray();
  }

}
